/*
 * Thin static wrappers that pass a tagged message to the Android debug or error log.
 */
package com.lorvinor.lite;

import android.util.Log;

public class AppLogger {

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}

/*
 * Sends an exception and its message to the Android error log under the fixed tag ErrorLogger.
 */
package com.lorvinor.common.logging;

import android.util.Log;

public class ErrorLogger {

    public static void logException(Throwable throwable, String message) {
        Log.e("ErrorLogger", message, throwable);
    }
}

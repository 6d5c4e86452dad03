/*
 * Static getters and setters over one private SharedPreferences file named lite_prefs, fetched
 * from the application context on every call. Writes use apply, so the in-memory value changes at
 * once and the disk write happens asynchronously. A setter's result is therefore visible to the
 * next getter even before it is saved.
 */
package com.lorvinor.lite;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own shared preferences.
 */
public class PreferencesManager {

    private static SharedPreferences getPreferences() {
        return OlaLiteApplication.getAppContext().getSharedPreferences("lite_prefs", Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * Stores the whole cookie string under the key cookies, replacing any earlier value.
     */
    public static void updateCookies(String cookies) {
        setString("cookies", cookies);
    }
}

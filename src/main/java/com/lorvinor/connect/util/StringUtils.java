/*
 * Returns true only for a non-null, non-empty string.
 */
package com.lorvinor.connect.util;

import android.text.TextUtils;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }
}

/*
 * Returns a non-null argument and otherwise throws NullPointerException; e.g. "%s cannot be null"
 * with "url" gives "url cannot be null".
 */
package com.lorvinor.batcher;

public class Preconditions {
    public static <T> T checkNotNull(T reference, String errorMessageTemplate, Object... errorMessageArgs) {
        if (reference != null) {
            return reference;
        }
        throw new NullPointerException(String.format(errorMessageTemplate, errorMessageArgs));
    }
}

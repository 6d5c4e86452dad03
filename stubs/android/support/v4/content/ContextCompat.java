package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat (the library is not served here), handing on
 * to the framework's resources.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Unthemed, unlike the library on API 23+.
        return context.getResources().getColor(id);
    }
}

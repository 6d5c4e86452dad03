package android.support.v4.a;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat under its shortened name (the library is not
 * served here), handing on to the framework's resources.
 */
public class a {

    /** The colour a colour resource holds. */
    public static int a(Context context, int id) {
        return context.getResources().getColor(id);
    }
}

package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

/**
 * Stand-in for the support library's ActivityCompat under its shortened name (the library is not
 * served here), handing on to the framework's Activity.
 */
public class a {

    /** Whether to show the rationale for a permission. */
    public static boolean a(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Requests permissions. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /** Finishes the activity and those below it in its task. */
    public static void a(Activity activity) {
        activity.finishAffinity();
    }
}

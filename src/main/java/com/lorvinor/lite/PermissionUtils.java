/*
 * Static checks of the app's runtime permission state through the application context, plus the
 * list that SplashActivity requests at launch. Location counts as granted only if both fine and
 * coarse location are granted. hasAllPermissions also needs phone state.
 */
package com.lorvinor.lite;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * Package-private array passed to requestPermissions. It holds exactly the permissions the
     * location and phone checks below test.
     */
    static final String[] ALL_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    public static boolean hasLocationPermissions() {
        return hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasPhonePermissions() {
        return hasPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasAllPermissions() {
        return hasLocationPermissions() && hasPhonePermissions();
    }

    /**
     * Starts the app again from its launcher, which asks for the missing permissions.
     */
    public static void restartApp(Activity activity) {
        RestartActivity.restartApp(activity, null);
    }

    /**
     * Returns false at the first permission not granted. Called with no arguments, it returns
     * true.
     */
    private static boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (OlaLiteApplication.getAppContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

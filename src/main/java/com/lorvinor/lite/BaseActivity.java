/*
 * Activity base that looks up the device's last known location and hands the outcome to the
 * onLocationFetched hook that subclasses override. Both entry points lead to fetchLocation, which
 * checks permission, then polls the LocationManager. If no fix is found yet, it retries on a
 * main-looper Handler. The caller's callbackName travels through every retry unchanged and comes
 * back with an error code: 0 on success, or ERROR_NO_PERMISSION or ERROR_NO_LOCATION.
 */
package com.lorvinor.lite;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Serves the last known location to its subclass through onLocationFetched.
 */
public class BaseActivity extends Activity {

    public static final int ERROR_NO_PERMISSION = 1;
    public static final int ERROR_NO_LOCATION = 2;
    /**
     * With 3 retries 1000 ms apart, a missing location takes four lookups in all. It is reported
     * about three seconds after the first one.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 1000;

    /**
     * Tied to the main looper, so every retry, and the callback it leads to, runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected void getLastKnownLocationWithRetries(String callbackName) {
        fetchLocation(callbackName, MAX_RETRIES);
    }

    /**
     * Without retries, a missing location is reported at once.
     */
    protected void fetchLastLocation(String callbackName, boolean withRetries) {
        fetchLocation(callbackName, withRetries ? MAX_RETRIES : 0);
    }

    private void fetchLocation(final String callbackName, final int retriesLeft) {
        // Checked again on each retry, so a permission revoked during the wait ends the loop with
        // ERROR_NO_PERMISSION.
        if (!PermissionUtils.hasLocationPermissions()) {
            onLocationFetched(null, callbackName, ERROR_NO_PERMISSION);
            return;
        }
        Location location = getLastKnownLocation();
        if (location != null) {
            onLocationFetched(location, callbackName, 0);
        } else if (retriesLeft > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each retry lowers the budget by one. At 0 the final branch reports
                    // ERROR_NO_LOCATION instead of scheduling again.
                    fetchLocation(callbackName, retriesLeft - 1);
                }
            }, RETRY_DELAY_MS);
        } else {
            onLocationFetched(null, callbackName, ERROR_NO_LOCATION);
        }
    }

    /**
     * The newest of the providers' last known locations, or null.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers, so a disabled provider's cached fix is
        // ignored.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the largest timestamp, whatever its accuracy. For example, a fix
            // at t=500 beats one at t=300.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * No-op hook for subclasses. The location is null whenever errorCode is not 0.
     */
    protected void onLocationFetched(Location location, String callbackName, int errorCode) {
    }
}

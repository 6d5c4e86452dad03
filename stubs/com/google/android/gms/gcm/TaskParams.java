package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' task parameters (not served here).
 */
public class TaskParams {
    private final Bundle extras;

    public TaskParams(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}

/*
 * Launcher activity. It first handles a push tap by marking the push opened and cancelling its
 * notification. It then waits for all runtime permissions before forwarding to MainActivity with
 * the target URL and device info. The permission check runs in onStart, so each return to this
 * activity after a denial asks again. launchMain finishes this activity so it leaves the back
 * stack.
 */
package com.lorvinor.lite;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.lorvinor.connect.push.PushManager;

import java.util.HashMap;

/**
 * The launcher: asks for the permissions until they are granted, then opens the web app in
 * MainActivity.
 */
public class SplashActivity extends Activity {

    private static final int PERMISSIONS_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // PUSH_MESSAGE, requestId and notificationId are the extras set by
        // PushActionImpl.createActionPendingIntent.
        if (intent.getBooleanExtra("PUSH_MESSAGE", false)) {
            PushManager.getInstance().markOpened(intent.getStringExtra("requestId"));
            int notificationId = intent.getIntExtra("notificationId", 0);
            // 0 is the default when no id was sent, which happens when the action was not
            // autoCancel.
            if (notificationId != 0) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (PermissionUtils.hasAllPermissions()) {
            launchMain();
        } else {
            ActivityCompat.requestPermissions(this, PermissionUtils.ALL_PERMISSIONS, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the real grant state rather than grantResults, so a partial grant does not launch.
        if (requestCode == PERMISSIONS_REQUEST && PermissionUtils.hasAllPermissions()) {
            launchMain();
        }
    }

    private void launchMain() {
        // A deep link carried by the push intent takes precedence over the web_url string
        // resource.
        Uri link = getIntent().getData();
        Uri url = AppUtils.addDefaultQueryParams(link != null ? link : Uri.parse(getString(R.string.web_url)));
        HashMap<String, String> deviceInfo = new HashMap<>();
        AppUtils.fillDeviceInfo(deviceInfo);

        HashMap<String, String> launchUrl = new HashMap<>();
        launchUrl.put("url", url.toString());
        // Device info travels as a separate query string beside the URL, not appended to it.
        launchUrl.put("params", AppUtils.toQueryString(deviceInfo));
        // HashMap is Serializable, so the whole map fits in one intent extra.
        startActivity(new Intent(this, MainActivity.class).putExtra("launch_url", launchUrl));
        finish();
    }
}

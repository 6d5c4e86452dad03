/*
 * Restarts the app in a fresh process. restartApp launches this activity in a new task with the
 * target intent as an extra, finishes the caller's task affinity when it is an Activity, and exits
 * the process. onCreate then starts that intent, or SplashActivity in a cleared new task when none
 * was given, and finishes and exits again.
 */
package com.lorvinor.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public final class RestartActivity extends Activity {

    /**
     * starts and new task and re starts the app with the provided intent
     */
    public static void restartApp(Context context, Intent intent){
        Intent restartActivityIntent = new Intent(context, RestartActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        restartActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        restartActivityIntent.putExtra("restart_intent", intent);
        context.startActivity(restartActivityIntent);

        if (context instanceof Activity) {
            ActivityCompat.finishAffinity((Activity) context);
        }
        // exit(0) ends the process at once, so nothing after the call runs in the caller.
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent().getParcelableExtra("restart_intent");
        if(intent == null){
            //launching home screen
            intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
        finish();
        // Exiting right after startActivity ends this process as well.
        Runtime.getRuntime().exit(0);
    }
}

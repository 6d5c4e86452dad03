/*
 * The int returned by onRunTask is dropped, so a task asking to be rescheduled never runs again,
 * unlike Play services, which reschedules it.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' task service (not served here): runs onRunTask off the main
 * thread for each task the scheduler hands it, and onInitializeTasks for the initialize action.
 */
public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && SERVICE_ACTION_INITIALIZE.equals(intent.getAction())) {
            onInitializeTasks();
            stopSelf(startId);
        } else if (intent != null && SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            final Bundle extras = intent.getBundleExtra("extras");
            final String tag = intent.getStringExtra("tag");
            new Thread(tag) {
                @Override
                public void run() {
                    onRunTask(new TaskParams(extras));
                    GcmNetworkManager.pendingTags.remove(tag);
                    stopSelf(startId);
                }
            }.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play services' task scheduler (a service on the device, not served here): a
 * scheduled task is handed straight to the service it names, with its tag and extras. It keeps
 * one task per tag: a task is not scheduled again while one with its tag waits or runs.
 */
public class GcmNetworkManager {
    /** Tags of the tasks handed to their service and not yet run to the end. */
    static final Set<String> pendingTags = Collections.synchronizedSet(new HashSet<String>());
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(OneoffTask task) {
        if (!pendingTags.add(task.tag)) {
            return;
        }
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClass(context, task.service)
                .putExtra("tag", task.tag)
                .putExtra("extras", task.extras);
        context.startService(intent);
    }
}

/*
 * Counts started activities to tell when the app enters and leaves the foreground. The first start
 * asks Batcher to retry failed requests, and the last stop asks it to flush pending ones. For
 * starts A and B followed by stops A and B, the retry fires on A's start and the flush on B's
 * stop. Batcher.init must have run before the first activity starts.
 */
package com.lorvinor.batcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private int startedActivityCount;

    public ForegroundTracker(Context context) {
        this.startedActivityCount = 0;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
        this.startedActivityCount++;
        if (this.startedActivityCount == 1) {
            Batcher.INSTANCE.scheduleFailedRetry();
        }
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        this.startedActivityCount--;
        if (this.startedActivityCount == 0) {
            Batcher.INSTANCE.flushPending();
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}

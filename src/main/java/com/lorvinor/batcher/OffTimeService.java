/*
 * Runs the one-off GCM tasks that Batcher schedules. It reads the request from the task extras,
 * sends it synchronously and reports the outcome back to Batcher, so the store is updated on the
 * handler thread. When GCM re-initializes its tasks, it asks Batcher to reset and resend
 * everything.
 */
package com.lorvinor.batcher;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.lorvinor.logging.core.AppLog;
import com.lorvinor.network.RequestResult;

public class OffTimeService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        // Returns 1, GcmNetworkManager's reschedule code, when there is nothing to read; success
        // returns 0 and failure returns 2.
        if (taskParams == null || taskParams.getExtras() == null || taskParams.getExtras().isEmpty()) {
            AppLog.debugCompat("taskParams is null");
            return 1;
        } else {
            String requestId = taskParams.getExtras().getString("request_id");
            String method = taskParams.getExtras().getString("method");
            String url = taskParams.getExtras().getString("url");
            boolean isCompressed = taskParams.getExtras().getBoolean("is_compressed");
            byte[] data = taskParams.getExtras().getByteArray("data");
            if (!Batcher.INSTANCE.isReady()) {
                return 1;
            }
            RequestResult requestResult = Batcher.INSTANCE.sendSyncRequest(method, url, data, requestId, isCompressed);
            // A result without an id is a failure of this task's batch, so its rows are marked failed.
            if (requestResult.getRequestId() == null || !requestResult.isSuccessful()) {
                Batcher.INSTANCE.reportRequestResult(requestId, false);
                return 2;
            } else {
                Batcher.INSTANCE.reportRequestResult(requestResult.getRequestId(), true);
                return 0;
            }
        }
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        // GCM calls this after its scheduled tasks have been cleared, so the stored rows are reset
        // and scheduled again.
        Batcher.INSTANCE.onServiceStopped();
    }
}

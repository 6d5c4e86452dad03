/*
 * Runs each batcher state change on the looper it is given, by turning a message code into one
 * Batcher call. Batcher posts codes 1 to 6, and a single HandlerThread sits behind the looper, so
 * store updates reached this way run one at a time in posting order.
 */
package com.lorvinor.batcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvinor.batcher.model.PendingRequest;

public class BatchHandler extends Handler {
    private Batcher batcher;

    public BatchHandler(Looper looper, Batcher batcher) {
        super(looper);
        this.batcher = batcher;
    }

    public void handleMessage(Message msg) {
        String id;
        super.handleMessage(msg);
        // Code 1 carries a PendingRequest in obj and codes 4 and 5 carry a request id there; any
        // other code is dropped.
        switch (msg.what) {
            case 1:
                this.batcher.storeRequest((PendingRequest) msg.obj);
                return;
            case 2:
                this.batcher.retryFailedRequests();
                return;
            case 3:
                this.batcher.sendAllPending();
                return;
            case 4:
                id = (String) msg.obj;
                this.batcher.markSent(id);
                return;
            case 5:
                id = (String) msg.obj;
                this.batcher.markFailed(id);
                return;
            case 6:
                this.batcher.resetSendingRequests();
                this.batcher.sendAllPending();
                return;
            default:
                return;
        }
    }
}

/*
 * Keeps outgoing HTTP requests in a local database and sends them either at once or through
 * one-off GCM tasks, retrying failed ones later. RequestBuilder posts each request to a
 * BatchHandler, and the handler thread stores it; for immediate requests it also dispatches the
 * stored batches straight to the NetworkService. Results from the async callback or from
 * OffTimeService come back through reportRequestResult as more handler messages, which delete sent
 * rows or mark them FAILED. init must run before any method that touches the handler or the store.
 */
package com.lorvinor.batcher;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.lorvinor.logging.core.AppLog;
import com.lorvinor.network.NetworkService;
import com.lorvinor.network.RequestResult;
import com.lorvinor.network.ResponseCallback;
import com.lorvinor.batcher.db.RequestDatabase;
import com.lorvinor.batcher.model.PendingRequest;
import com.lorvinor.batcher.model.StoredRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public enum Batcher {
    INSTANCE;

    RequestDatabase store;
    Map<String, String> tagMap;
    private NetworkService network;
    private BatchHandler handler;
    private GcmNetworkManager gcmScheduler;
    /**
     * Held strongly here because NetworkService only gets a WeakReference to it, so the callback
     * stays reachable for as long as INSTANCE exists.
     */
    ResponseCallback responseCallback;

    public static final class RequestBuilder {
        private String method;
        private boolean compressed;
        private Map<String, String> mapData;
        private String data;
        private String url;
        private boolean immediate;

        public RequestBuilder() {
            this.immediate = false;
            this.compressed = false;
        }

        public RequestBuilder setMapData(Map<String, String> mapData) {
            Preconditions.checkNotNull(mapData, "%s cannot be null", "mapData");
            this.mapData = mapData;
            return this;
        }

        public RequestBuilder setData(String data) {
            Preconditions.checkNotNull(data, "%s cannot be null", "data");
            this.data = data;
            return this;
        }

        public RequestBuilder setMethod(HttpMethod method) {
            Preconditions.checkNotNull(method, "%s cannot be null", "method");
            this.method = method.toString();
            return this;
        }

        public RequestBuilder setUrl(String url) {
            Preconditions.checkNotNull(url, "%s cannot be null", "url");
            this.url = url;
            return this;
        }

        public RequestBuilder setImmediate() {
            this.immediate = true;
            return this;
        }

        /**
         * At most one of mapData and data may be set. Setting both throws; mapData alone becomes a
         * JSON object string, e.g. {a=1} gives {"a":"1"}; setting neither leaves data null. method
         * and url are only null-checked in their setters, so unset ones reach submitRequest as
         * null.
         */
        public void send() {
            if (!(this.mapData == null || this.data == null)) {
                throw new IllegalArgumentException("Cannot hava both mapData and data");
            } else if (this.mapData != null) {
                this.data = new JSONObject(this.mapData).toString();
            }
            Batcher.INSTANCE.submitRequest(this.method, this.url, this.data, this.immediate, this.compressed);
        }
    }

    public enum HttpMethod {
        POST("POST"),
        GET("GET"),
        PUT("PUT");
        
        private String value;

        private HttpMethod(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }
    }

    /**
     * Statuses a stored row can have; markFailed writes FAILED, and retryFailedRequests picks
     * those rows up.
     */
    public enum RequestStatus {
        NEW(0),
        SENDING(1),
        SENT(2),
        FAILED(3);
        
        private int code;

        private RequestStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Execution windows in seconds for OneoffTask.setExecutionWindow: the short one for failed
     * retries and fresh batches, the long one for sendAllPending.
     */
    public enum RetryWindow {
        WINDOW_SHORT(60L, 120L),
        WINDOW_LONG(120L, 180L);
        
        private long minDelay;
        private long maxDelay;

        private RetryWindow(long minDelay, long maxDelay) {
            this.minDelay = minDelay;
            this.maxDelay = maxDelay;
        }

        public long getMinDelay() {
            return this.minDelay;
        }

        public long getMaxDelay() {
            return this.maxDelay;
        }
    }

    /**
     * Runs once for INSTANCE; the callback only forwards to reportRequestResult, so results are
     * applied on the handler thread rather than on the thread that reports them.
     */
    private Batcher() {
        this.responseCallback = new ResponseCallback() {
            public void onFailure(Throwable failure, String requestId) {
                Batcher.this.reportRequestResult(requestId, false);
            }

            public void onSuccess(Object success, String requestId) {
                Batcher.this.reportRequestResult(requestId, true);
            }
        };
        this.tagMap = new HashMap<>();
    }

    /**
     * handler is null until this runs, so it must come before any call that posts messages. Each
     * call starts another HandlerThread, opens another RequestDatabase and replaces the earlier
     * references.
     */
    public void init(Context context, NetworkService network) {
        this.network = network;
        this.store = new RequestDatabase(context);
        this.store.open();
        this.gcmScheduler = GcmNetworkManager.getInstance(context);
        HandlerThread handlerThread = new HandlerThread(BatchHandler.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        this.handler = new BatchHandler(handlerThread.getLooper(), this);
    }

    public void scheduleFailedRetry() {
        // With zero delay this acts as an immediate post; the retry itself runs later on the
        // handler thread.
        Message message = this.handler.obtainMessage(2);
        this.handler.sendMessageDelayed(message, 0);
    }

    public void flushPending() {
        this.handler.sendMessage(this.handler.obtainMessage(3));
    }

    /**
     * True only after init has set both fields; while it is false, OffTimeService asks for its
     * task to be rescheduled instead of sending.
     */
    public boolean isReady() {
        return (this.network == null || this.handler == null) ? false : true;
    }

    /**
     * Runs on the caller's thread and hands the PendingRequest to the handler, so the database
     * write happens on the handler thread. The url comes first here, unlike in submitRequest.
     */
    private void enqueueRequest(String urlString, String method, String data, boolean immediate, boolean isCompressed) {
        Message message = this.handler.obtainMessage(1, new PendingRequest(urlString, method, data, immediate, isCompressed));
        this.handler.sendMessage(message);
    }

    /**
     * Reached through message 1. An immediate request triggers sending of every batch returned by
     * getUrlRequestIds, not only this request.
     */
    public void storeRequest(PendingRequest pendingRequest) {
        this.store.insertRequest(pendingRequest);
        if (pendingRequest.isImmediate()) {
            sendNewRequests();
        }
    }

    /**
     * Reached through messages 3 and 6. Each id from createBatches is scheduled as a GCM task in
     * the long window, so nothing is sent on this thread.
     */
    public void sendAllPending() {
        for (String id : this.store.createBatches()) {
            dispatch(id, false, RetryWindow.WINDOW_LONG);
        }
    }

    private void sendNewRequests() {
        dispatchBatch(this.store.getUrlRequestIds(), true);
    }

    /**
     * Reached through message 2 when the first activity starts. Each FAILED id is rescheduled in
     * the short window and keeps its existing id.
     */
    public void retryFailedRequests() {
        for (String id : this.store.getRequestIdsByStatus(RequestStatus.FAILED)) {
            dispatch(id, false, RetryWindow.WINDOW_SHORT);
        }
    }

    /**
     * Each entry gets a fresh random UUID. markBatchSending receives the entry's value together
     * with that UUID, and dispatch then loads the stored request by the UUID, so the store has to
     * tie the rows to it first. The map keys are not read.
     */
    private void dispatchBatch(HashMap<String, String> ids, boolean isImmediate) {
        for (Map.Entry<String, String> entry : ids.entrySet()) {
            String requestId = UUID.randomUUID().toString();
            this.store.markBatchSending(entry.getValue(), requestId);
            dispatch(requestId, isImmediate, RetryWindow.WINDOW_SHORT);
        }
    }

    // Immediate requests go out right away; the rest are scheduled as one-off GCM tasks.
    private void dispatch(String requestId, boolean isImmediate, RetryWindow window) {
        // A null result, for example an id with no rows left, means nothing is sent or scheduled.
        StoredRequest storedRequest = this.store.getStoredRequest(requestId);
        if (storedRequest != null) {
            // These keys must match the ones OffTimeService reads back from the task extras.
            Bundle bundle = new Bundle();
            bundle.putString("request_id", requestId);
            bundle.putString("method", storedRequest.getMethod());
            bundle.putString("url", storedRequest.getUrl());
            bundle.putBoolean("is_compressed", storedRequest.isCompressed());
            bundle.putByteArray("data", storedRequest.getData());
            if (isImmediate) {
                sendServerRequest(storedRequest.getMethod(), storedRequest.getUrl(), storedRequest.getData(), requestId, storedRequest.isCompressed());
                return;
            }
            try {
                // The request id also serves as the task tag. A rejected task is only logged, and
                // its rows stay in the store with the status they already had.
                this.gcmScheduler.schedule(new OneoffTask.Builder().setService(OffTimeService.class).setTag(requestId).setRequiredNetwork(0).setExecutionWindow(window.getMinDelay(), window.getMaxDelay()).setExtras(bundle).build());
            } catch (IllegalArgumentException e) {
                AppLog.warn(e, "batcher schedule error");
            }
        }
    }

    public void submitRequest(String method, String urlString, String data, boolean immediate, boolean isCompressed) {
        enqueueRequest(urlString, method, data, immediate, isCompressed);
    }

    /**
     * Called from network callbacks and from OffTimeService on their own threads. Posting 4 for
     * success or 5 for failure moves the store update onto the handler thread.
     */
    public void reportRequestResult(String requestId, boolean result) {
        Message message = this.handler.obtainMessage(result ? 4 : 5);
        message.obj = requestId;
        this.handler.sendMessage(message);
    }

    private void sendServerRequest(String method, String urlString, byte[] data, String requestId, boolean isCompressed) {
        this.network.createServerRequest(new WeakReference<>(this.responseCallback), method, urlString, data, requestId, isCompressed);
    }

    /**
     * Blocks the calling thread; OffTimeService calls it from its task, which runs off the main
     * thread.
     */
    public RequestResult sendSyncRequest(String method, String urlString, byte[] data, String requestId, boolean isCompressed) {
        return this.network.createSYNCServerRequest(method, urlString, data, requestId, isCompressed);
    }

    public void resetSendingRequests() {
        this.store.resetAllToNew();
    }

    /**
     * Success deletes the rows, so a sent request is not retried.
     */
    public void markSent(String requestId) {
        this.store.deleteByRequestId(requestId);
    }

    /**
     * FAILED rows wait for retryFailedRequests, which runs when ForegroundTracker sees the first
     * activity start.
     */
    public void markFailed(String requestId) {
        this.store.setStatusByRequestId(requestId, RequestStatus.FAILED);
    }

    /**
     * Posts message 6, which resets the rows and then flushes them through sendAllPending.
     */
    public void onServiceStopped() {
        this.handler.sendMessage(this.handler.obtainMessage(6));
    }

    public static RequestBuilder builder() {
        return new RequestBuilder();
    }
}

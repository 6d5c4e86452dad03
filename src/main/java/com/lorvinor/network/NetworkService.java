/*
 * The transport Batcher sends through. The async createServerRequest reports back through a weakly
 * held ResponseCallback, while createSYNCServerRequest blocks and returns a RequestResult. Batcher
 * uses only the overloads that take the gzip flag; the image and push-status calls take their own
 * callback or value types.
 */
package com.lorvinor.network;

import com.lorvinor.network.push.NotificationStatus;

import java.lang.ref.WeakReference;

public interface NetworkService {
    void cancelRequest(String tag);

    void createServerRequest(WeakReference<ResponseCallback> callbackRef, String method, String url, byte[] body, String requestId);

    void createServerRequest(WeakReference<ResponseCallback> callbackRef, String method, String url, byte[] body, String requestId, boolean gzipEnabled);

    RequestResult createSYNCServerRequest(String method, String url, byte[] body, String requestId);

    RequestResult createSYNCServerRequest(String method, String url, byte[] body, String requestId, boolean gzipEnabled);

    void getInAppImage(WeakReference<ResultCallback> callbackRef, int width, int height, String url, String token);

    void notifyPushStatus(NotificationStatus notificationStatus);
}

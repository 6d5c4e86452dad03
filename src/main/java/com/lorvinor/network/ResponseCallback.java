/*
 * Async result callback; both outcomes carry the request id used for store updates.
 */
package com.lorvinor.network;

public interface ResponseCallback {
    void onFailure(Throwable failure, String requestId);

    void onSuccess(Object response, String requestId);
}

package com.lorvinor.network;

/**
 * Callback whose second argument carries the request id of the reply.
 */
public interface ResponseCallback {
    void onFailure(Throwable th, String str);

    void onSuccess(Object obj, String str);
}

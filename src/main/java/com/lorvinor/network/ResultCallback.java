/*
 * Callback without a request id, as taken by getInAppImage.
 */
package com.lorvinor.network;

public interface ResultCallback {
    void onSuccess(Object result);

    void onFailure(Throwable failure);
}

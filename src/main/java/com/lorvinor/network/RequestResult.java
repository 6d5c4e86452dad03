/*
 * Outcome of a synchronous send: the request id and whether it succeeded. OffTimeService treats a
 * null id as a failure.
 */
package com.lorvinor.network;

public class RequestResult {
    String requestId;
    boolean isSuccessful;

    public RequestResult(String requestId, boolean isSuccessful) {
        this.requestId = requestId;
        this.isSuccessful = isSuccessful;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public boolean isSuccessful() {
        return this.isSuccessful;
    }
}

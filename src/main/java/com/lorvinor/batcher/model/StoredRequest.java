/*
 * Carries one batch read back by RequestDatabase.getStoredRequest: the batch UUID, the URL and
 * method shared by its rows, and the data of all its rows as one UTF-8 JSON array.
 */
package com.lorvinor.batcher.model;

public class StoredRequest {

    String requestId;
    String url;
    String method;
    boolean isCompressed;
    byte[] data;

    public StoredRequest(String requestId, String url, String method, byte[] data, boolean isCompressed) {
        this.requestId = requestId;
        this.url = url;
        this.method = method;
        this.data = data;
        this.isCompressed = isCompressed;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isCompressed() {
        return isCompressed;
    }
}

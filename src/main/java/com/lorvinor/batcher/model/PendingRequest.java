/*
 * Holds one request's URL, method, JSON data and flags until RequestDatabase.insertRequest turns
 * them into a row. The status starts as the NEW code and this class has no setter for it.
 */
package com.lorvinor.batcher.model;

import com.lorvinor.batcher.Batcher;

public class PendingRequest {

    String url;
    String method;
    String data;
    boolean isImmediate;
    /**
     * The int code is stored as it is in the status column, which the batch queries compare with
     * NEW and FAILED codes.
     */
    int status = Batcher.RequestStatus.NEW.getCode();
    boolean isCompressed;

    public PendingRequest(String url, String method, String data, boolean isImmediate, boolean isCompressed) {
        this.url = url;
        this.method = method;
        this.data = data;
        this.isImmediate = isImmediate;
        this.isCompressed = isCompressed;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getData() {
        return data;
    }

    public boolean isImmediate() {
        return isImmediate;
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    public int getStatus() {
        return status;
    }
}

/*
 * Sends a raw byte body through a Volley JsonObjectRequest and can gzip that body and add
 * caller-supplied headers. The superclass gets a null JSON body, so the bytes reach the wire only
 * through the getBody override. getHeaders adds the gzip headers when gzipEnabled is set, and
 * getBody compresses the stored bytes on every call.
 */
package com.lorvinor.lite.network.ola;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvinor.logging.core.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class ByteArrayRequest extends JsonObjectRequest {

    private byte[] body;
    private boolean gzipEnabled;
    private Map<String, String> extraHeaders = null;


    public ByteArrayRequest(int method, String url, Request.Priority type, byte[] body,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            boolean gzipEnabled, HashMap<String, String> extraHeaders) {
        super(method, url, (JSONObject) null, listener, errorListener);
        this.body = body;
        this.gzipEnabled = gzipEnabled;
        this.extraHeaders = extraHeaders;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's default header map is empty and cannot be changed, which is why an empty result
        // is replaced with a new HashMap before anything is put into it.
        Map<String, String> headers = super.getHeaders();
        if (headers == null || headers.isEmpty()){
            headers = new HashMap<>();
        }
        if (gzipEnabled){
            headers.put("Content-Encoding", "gzip");
            headers.put("Accept-Encoding", "gzip");
        }

        // The extra headers are applied last, so any key they share with the gzip headers
        // overrides them.
        if (extraHeaders != null && !extraHeaders.isEmpty()){
            headers.putAll(extraHeaders);
        }
        return headers;
    }


    /**
     * A null or empty input still produces a gzip header and trailer with no data, not zero bytes.
     */
    public static ByteArrayOutputStream gzipCompress(byte[] uncompressedData) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOS = null;
        try {
            gzipOS = new GZIPOutputStream(bos);
            if (uncompressedData != null && uncompressedData.length > 0) {
                gzipOS.write(uncompressedData);
            }
        } catch (IOException e) {
            AppLog.error("Failed to compress", e.getMessage());
        } finally {
            // The gzip trailer is written only when the stream is finished or closed, so this
            // close must happen before the caller reads bos.
            StreamUtils.closeQuietly(gzipOS);
        }
        return bos;
    }

    @Override
    public byte[] getBody() {
        // Compression runs again on each call, so each read of the body repeats the work.
        return (gzipEnabled) ? gzipCompress(this.body).toByteArray() : this.body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}

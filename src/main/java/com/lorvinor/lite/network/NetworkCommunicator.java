/*
 * Lazily created, process-wide holder of one Volley RequestQueue built on a HurlStack. That stack
 * opens its HTTPS connections with TlsSocketFactory. NetworkImpl queues its asynchronous requests
 * here and reuses the same stack for blocking calls. Requests carry tags, so cancelRequests can
 * drop them by tag.
 */
package com.lorvinor.lite.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.lorvinor.lite.OlaLiteApplication;

import java.security.GeneralSecurityException;

/**
 * Holds the app's request queue; every connection it makes goes through TlsSocketFactory.
 */
public class NetworkCommunicator {

    private static NetworkCommunicator instance;

    private final HurlStack stack;
    private final RequestQueue requestQueue;

    private NetworkCommunicator() {
        try {
            stack = new HurlStack(null, new TlsSocketFactory());
        } catch (GeneralSecurityException e) {
            // Failure to build the socket factory surfaces as an unchecked error from getInstance,
            // so no queue is ever built without it.
            throw new IllegalStateException("TLS is not available", e);
        }
        requestQueue = Volley.newRequestQueue(OlaLiteApplication.getAppContext(), stack);
    }

    /**
     * synchronized so that concurrent first calls still create a single queue.
     */
    public static synchronized NetworkCommunicator getInstance() {
        if (instance == null) {
            instance = new NetworkCommunicator();
        }
        return instance;
    }

    public HurlStack getStack() {
        return stack;
    }

    public void addToRequestQueue(Request<?> request) {
        requestQueue.add(request);
    }

    public void cancelRequests(String tag) {
        // Cancels every queued or in-flight request whose tag equals the given one. NetworkImpl
        // tags its server requests with their requestId.
        requestQueue.cancelAll(tag);
    }

    /**
     * Reports an event to the events URL.
     */
    public void sendStringRequest(String event, String value, boolean unused) {
        addToRequestQueue(EventRequestCreator.createEventRequest(event, value));
    }
}

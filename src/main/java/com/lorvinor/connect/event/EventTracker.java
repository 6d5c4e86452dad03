/*
 * Posts named events as JSON to a backend through the shared Batcher, as a single Tracker
 * instance. configure reads the target URL from the host app's string resource connect_event_url
 * and keeps it in a static field. trackEvent lowercases the attribute keys, builds a payload of
 * name, timestamp and attrs, and sends it as a POST. A URL passed to trackEvent overrides the
 * configured one. attach does nothing here, so the tracker needs only configure before use.
 */
package com.lorvinor.connect.event;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lorvinor.logging.core.AppLog;
import com.lorvinor.network.NetworkService;
import com.lorvinor.batcher.Batcher;
import com.lorvinor.connect.tracker.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker extends Tracker {

    private static final String tag = EventTracker.class.getSimpleName();
    private static EventTracker instance;
    private static String eventUrl;

    private EventTracker() {
    }

    /**
     * Creates the single instance on first call; later calls return the same object.
     */
    public synchronized static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }


    @Override
    public void configure(Context context) {
        // Looks the resource up by name at runtime, so the host app must define connect_event_url;
        // getIdentifier returns 0 when it is absent, hence the <= 0 check.
        int xmlResourceId = context.getResources().getIdentifier("connect_event_url",
                "string", context.getPackageName());
        if (xmlResourceId <= 0)
            throw new Resources.NotFoundException("No resource found for connect_event_url");
        String url = context.getResources().getString(xmlResourceId);
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Connect urls cannot be empty");
        // Only the first configured URL is kept: once the static eventUrl is set, later configure
        // calls log it but never replace it.
        eventUrl = (eventUrl == null) ? url : eventUrl;
        AppLog.debug(tag, " connect_event_url " + eventUrl);
    }

    @Override
    public void attach(Context context, NetworkService requestClient) {

    }

    /**
     * Track an event, with attributes
     *<br>
     * param eventName name of the event to be tracked<br>
     * param attr list of attributes, can be null<br>
     */

    @Override
    public void trackEvent(String eventName, Map<String, String> attr, boolean isImmediate, String url) {
        // A null or empty name throws before any payload is built.
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("Event Name should not be null");
        }
        // Keys are lowercased into a new map, e.g. {"City":"Pune"} becomes {"city":"Pune"}; when
        // two keys differ only in case, the one iterated later overwrites the other.
        attr = normalizeAttributes(attr);

        try {
            JSONObject payload = new JSONObject();
            payload.put("name", eventName);
            // The timestamp is epoch milliseconds sent as a string, not a number.
            payload.put("timestamp", String.valueOf(System.currentTimeMillis()));
            // With no attributes the attrs key is left out, so the payload holds only name and
            // timestamp.
            if (attr != null && !attr.isEmpty())
                payload.put("attrs", new JSONObject(attr));

            Batcher.RequestBuilder batcherRequest;
            batcherRequest = Batcher.builder().setMethod(Batcher.HttpMethod.POST);
            // A null or empty per-call url falls back to eventUrl, which stays null until
            // configure has run.
            if (TextUtils.isEmpty(url))
                url = eventUrl;
            batcherRequest = batcherRequest.setUrl(url).setData(payload.toString());
            if (isImmediate) {
                batcherRequest.setImmediate();
            }
            batcherRequest.send();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a new, non-null map; a null input gives an empty map, a null key throws, and
     * null values are copied as they are.
     */
    private Map<String, String> normalizeAttributes(Map<String, String> attr) {
        Map<String, String> normalized = new HashMap<>();
        if (null != attr) {
            for (Map.Entry<String, String> entry : attr.entrySet()) {
                if (entry.getKey() == null) {
                    throw new IllegalArgumentException("Event Attribute Key should not be null");
                }
                normalized.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        return normalized;
    }
}

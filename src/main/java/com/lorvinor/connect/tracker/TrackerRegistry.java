/*
 * Keeps the registered trackers together with the context and client given to attach. register
 * configures and attaches each tracker with those stored values before adding it. trackEvent
 * passes each event to every tracker in registration order.
 */
package com.lorvinor.connect.tracker;

import android.content.Context;

import com.lorvinor.network.NetworkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registry to maintain trackers
 */
public class TrackerRegistry {

    private static TrackerRegistry instance;
    private List<Tracker> trackers;
    private Context context;
    private NetworkService client;

    public TrackerRegistry() {
        trackers = new ArrayList<>();
    }

    public static TrackerRegistry getInstance() {
        if (instance == null) {
            instance = new TrackerRegistry();
        }
        return instance;
    }

    public void attach(Context context, NetworkService requestClient) {
        this.context = context;
        client = requestClient;
    }

    public void trackEvent(String name, Map<String, String> attr, boolean isImmediate, String eventUrl) {
        for (Tracker tracker : trackers) {
            tracker.trackEvent(name, attr, isImmediate, eventUrl);
        }
    }

    public void register(Tracker tracker) {
        // Before attach the context is null, and a configure that reads resources from it throws.
        tracker.configure(context);
        tracker.attach(context, client);
        // The tracker is added only after configure and attach return, and registering it twice
        // makes it receive each event twice.
        trackers.add(tracker);
    }
}

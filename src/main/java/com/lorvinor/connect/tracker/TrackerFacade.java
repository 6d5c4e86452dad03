/*
 * Forwards static calls to the shared TrackerRegistry. The public trackEvent passes isImmediate
 * false and a null URL, so each tracker falls back to its configured URL.
 */
package com.lorvinor.connect.tracker;

import android.content.Context;

import com.lorvinor.network.NetworkService;

import java.util.Map;

/**
 * Endpoint for the trackers
 */
public class TrackerFacade {

    public static void attach(Context context, NetworkService requestClient) {
        TrackerRegistry.getInstance().attach(context, requestClient);
    }

    public static void trackEvent(String name, Map<String, String> attr) {
        trackEvent(name, attr, false);
    }

    private static void trackEvent(String name, Map<String, String> attr, boolean isImmediate) {
        trackEvent(name, attr, isImmediate, null);
    }

    private static void trackEvent(String name, Map<String, String> attr, boolean isImmediate, String eventUrl) {
        TrackerRegistry.getInstance().trackEvent(name, attr, isImmediate, eventUrl);
    }

    /**
     * Registering configures and attaches the tracker at once, so attach must be called first.
     */
    public static void register(Tracker tracker) {
        TrackerRegistry.getInstance().register(tracker);
    }
}

/*
 * Base type for trackers: configure reads settings, attach supplies context and client, and
 * trackEvent does nothing unless overridden.
 */
package com.lorvinor.connect.tracker;

import android.content.Context;

import com.lorvinor.network.NetworkService;

import java.util.Map;

public abstract class Tracker {
    public abstract void configure(Context context);

    public abstract void attach(Context context, NetworkService client);

    public void trackEvent(String name, Map<String, String> attr, boolean isImmediate, String eventUrl) {
        // do nothing
    }
}

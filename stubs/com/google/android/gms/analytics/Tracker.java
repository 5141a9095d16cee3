/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics), which is not served from Maven
 * Central. Written for this project: a hit is the tracker's own parameters plus the hit's, and it is
 * written to the log (tag "Analytics") instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Tracker {
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<>(params);
        all.putAll(hit);
        Log.i("Analytics", all.toString());
    }
}

/*
 * Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics), which is not served from
 * Maven Central; the service is not rebuilt. Written for this project: it hands out Trackers that
 * write their hits to the log instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance = null;

    private GoogleAnalytics() {
    }

    /**
     * Ignores the context, unlike Google Analytics, which binds its instance to the app.
     */
    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

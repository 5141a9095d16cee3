/*
 * Sends Google Analytics hits through one Tracker, created on the first getInstance call and
 * shared by every later hit. Events pass category, action and label as raw hit parameters, while
 * screen views take their name from a field set on the tracker itself.
 */
package com.lanlazo.kohlrabi.util;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanlazo.kohlrabi.main.MainApplication;

public final class AnalyticsTracker {
	// Singleton
	private static AnalyticsTracker instance = null;
	
	// Variables
	private Tracker tracker = null;
	
	// Constructor
	private AnalyticsTracker() {
		tracker = GoogleAnalytics.getInstance(MainApplication.getInstance()).newTracker("UA-XXXXXXXX-X");
	}
	
	// static method
	public static AnalyticsTracker getInstance() {
		if (instance == null)
			instance = new AnalyticsTracker();
        return instance;
	}
	
	// Methods
	public final void sendEvent(String eventCatrgory, String eventAction, String eventLabel) {
		Tracker t = tracker;
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.set("&ec", eventCatrgory);
		builder.set("&ea", eventAction);
		builder.set("&el", eventLabel);
		t.send(builder.build());
	}
	
	public final void sendScreenView(String screenName) {
		// Set on the tracker, not on the builder, so this name also rides on later hits from this
		// tracker, events included, until the next screen view replaces it.
		tracker.set("&cd", screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}

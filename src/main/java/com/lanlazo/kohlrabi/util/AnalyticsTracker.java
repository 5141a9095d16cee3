package com.lanlazo.kohlrabi.util;

import com.lanlazo.kohlrabi.main.MainApplication;

public final class AnalyticsTracker {
	// Singleton
	private static AnalyticsTracker instance = null;
	
	// Variables
	private com.google.android.gms.b.f tracker = null;
	
	// Constructor
	private AnalyticsTracker() {
		// The tracker is built once, when the singleton is first requested.
		tracker = com.google.android.gms.b.c_2.a(MainApplication.getInstance()).a("UA-XXXXXXXX-X");
	}
	
	// static method
	public static AnalyticsTracker getInstance() {
		if (instance == null)
			instance = new AnalyticsTracker();
        return instance;
	}
	
	// Methods
	public final void sendEvent(String eventCatrgory, String eventAction, String eventLabel) {
		com.google.android.gms.b.f t = tracker;
		com.google.android.gms.b.d.a_2 builder = new com.google.android.gms.b.d.a_2();
		builder.a("&ec", eventCatrgory);
		builder.a("&ea", eventAction);
		builder.a("&el", eventLabel);
		t.a(builder.a());
	}
	
	/**
	 * The screen name is set on the shared tracker itself rather than on the hit builder, unlike
	 * in sendEvent.
	 */
	public final void sendScreenView(String screenName) {
		tracker.a("&cd", screenName);
		tracker.a(new com.google.android.gms.b.d.c_2().a());
	}
}

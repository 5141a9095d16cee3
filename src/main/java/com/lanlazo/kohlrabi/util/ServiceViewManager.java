/*
 * A static instance field is set in onCreate and cleared in onDestroy, and other classes check it
 * for null before using the overlay. Adding, removing and moving windows all go through the
 * WindowManager taken in onCreate. The service is started rather than bound, so onBind returns
 * null. hidden and pinned are plain public flags that other classes read and write.
 */
package com.lanlazo.kohlrabi.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanlazo.android.flipbrowser.R;

/**
 * The service that owns the overlay windows (web page rack, tabs, coin scroller, floating coin).
 * CoinManager starts it and adds its windows once getInstance is no longer null; the overlay
 * views take this service as their Context. getInstance is null again after onDestroy.
 */
public final class ServiceViewManager extends Service {
	private static ServiceViewManager instance = null;

	private WindowManager windowManager;

	/**
	 * True while the overlay is hidden; showAll clears it.
	 */
	public boolean hidden = false;
	/**
	 * Busy lock held by a page capture (TitleBar.capture).
	 */
	public boolean pinned = false;

	public static ServiceViewManager getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The overlay views are inflated with this context and hold AppCompat and design widgets,
		// which need an AppCompat theme; a service gets none of its own.
		setTheme(R.style.AppTheme);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared before the parent teardown, so a late caller such as an ending coin animation
		// sees null and stops.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * WindowManager throws if this view has already been added as a window.
	 */
	public final void addView(View view, WindowManager.LayoutParams params) {
		windowManager.addView(view, params);
	}

	/**
	 * WindowManager throws if the view is not currently attached as a window.
	 */
	public final void removeView(View view) {
		windowManager.removeView(view);
	}

	/**
	 * A window removed with the overlay may still get a last move from a running animation (a coin
	 * dropped on the close tab); only windows still shown are moved.
	 */
	public final void updateView(View view, WindowManager.LayoutParams params) {
		if (view.getParent() != null)
			windowManager.updateViewLayout(view, params);
	}

	/**
	 * The window parameters of an overlay view, or null when the view is not one of the windows.
	 */
	public static WindowManager.LayoutParams getLayoutParams(View view) {
		// A view added through addView carries the WindowManager.LayoutParams given there; a view
		// never added has none or has other params.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		return params instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) params : null;
	}

	public final void showAll() {
		// Only clears the flag; the windows' own visibility is not changed here.
		hidden = false;
	}
}

/*
 * An application object that publishes itself through a static instance and initialises the
 * transfer SDK. It registers two broadcast receivers and an activity lifecycle callback, and
 * onTerminate undoes each of these steps. lastPausedAt holds the TimeUtil seconds of the most
 * recent activity pause and returns to -1 on any resume. A value other than -1 therefore means no
 * activity has resumed since that pause.
 */
package com.lanlazo.kohlrabi.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lanlazo.kohlrabi.util.SystemDialogReceiver;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.webpage.download.DownloadCompleteReceiver;
import com.lanlazo.sdk.transfer.TransferSdk;

public class MainApplication extends Application {
	/**
	 * This is null until the end of onCreate and again after onTerminate.
	 */
	private static MainApplication instance;

	private SystemDialogReceiver closeDialogReceiver = new SystemDialogReceiver();
	private DownloadCompleteReceiver downloadCompleteReceiver = new DownloadCompleteReceiver();
	private ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
	/**
	 * -1 means an activity resumed after the last pause, or none has paused yet.
	 */
	public long lastPausedAt = -1;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		TransferSdk.init(this, "YOUR_TRANSFER_SDK_KEY");

		// Each receiver stays registered for the process lifetime and is paired with an unregister
		// in onTerminate.
		registerReceiver(closeDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(downloadCompleteReceiver, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {

			@Override
			public final void onActivityCreated(Activity activity, Bundle bundle) {
			}

			@Override
			public final void onActivityStarted(Activity activity) {
			}

			@Override
			public final void onActivityResumed(Activity activity) {
				lastPausedAt = -1;
			}

			@Override
			public final void onActivityPaused(Activity activity) {
				// If activity A pauses and B then resumes, the value goes back to -1, so a
				// timestamp survives only between screens.
				lastPausedAt = TimeUtil.getInstance().getTimeSeconds();
			}

			@Override
			public final void onActivityStopped(Activity activity) {
			}

			@Override
			public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			}

			@Override
			public final void onActivityDestroyed(Activity activity) {
			}
		};
		registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

		// This is assigned last, so getInstance still returns null while the SDK and receivers
		// above are being set up.
		instance = this;
	}

	@Override
	public void onTerminate() {
		TransferSdk.release();
		unregisterReceiver(downloadCompleteReceiver);
		unregisterReceiver(closeDialogReceiver);

		if (activityLifecycleCallbacks != null)
			unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
		instance = null;

		super.onTerminate();
	}

}

package com.lanlazo.kohlrabi.util;

import android.content.Intent;
import android.net.Uri;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainApplication;

/**
 * Launches share targets.
 */
public final class ShareLauncher {
	private static ShareLauncher instance = null;
	public static ShareLauncher getInstance() {
		if (instance == null)
			instance = new ShareLauncher();
		return instance;
	}
	private ShareLauncher() { }


	/**
	 * Launches the given target with the URL unless it is the quick-link URL,
	 * then removes the coin for the given title.
	 * Does nothing when no matching target is found.
	 */
	public static void launchTarget(String packageName, String className, String urlStr, String title) {
		// The quick-link URL is never launched. A null urlStr does not match it and passes on.
		if (AppSettings.getQuickLinkUrl().equals(urlStr))
			return;

		int mode = ActivityResolver.resolveMode(packageName, className, urlStr);

		// NEW_TASK is required because startActivity is called on the application context rather
		// than an Activity. A NONE result launches nothing and leaves the coin in place.
		if (mode == ActivityResolver.ResolveMode.SEND_TARGET) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setClassName(packageName, className);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// In send mode the body is a fixed string resource, not urlStr.
			intent.putExtra(Intent.EXTRA_TEXT, StringResources.getString(R.string.shareapp_param_no_url));
			MainApplication.getInstance().startActivity(intent);
			// The title argument is what is passed as the coin key. The scroller is dismissed only
			// while a ServiceViewManager instance exists.
			CoinScroller.getInstance().removeCoinByUrl(title);
			if (ServiceViewManager.getInstance() != null)
				CoinScroller.getInstance().dismiss();
		}
		else if (mode == ActivityResolver.ResolveMode.VIEW_TARGET) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
			intent.setClassName(packageName, className);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainApplication.getInstance().startActivity(intent);
			CoinScroller.getInstance().removeCoinByUrl(title);
			if (ServiceViewManager.getInstance() != null)
				CoinScroller.getInstance().dismiss();
		}
	}

	/**
	 * Share a locally captured image to another app via content URI.
	 */
	public static void sendImageTo(String packageName, String className, Uri imageUri) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.setType("image/*");
		shareIntent.setClassName(packageName, className);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MainApplication.getInstance().startActivity(shareIntent);
	}

	/**
	 * Launch method with quick-link suppression.
	 * Does nothing when urlStr matches the quick-link URL or when urlStr is null.
	 * The title is used as the share-intent body text when available.
	 */
	public static void launchTargetIfNeeded(String packageName, String className, String urlStr, String title) {
		if (urlStr == null) return;
		if (AppSettings.getQuickLinkUrl().equals(urlStr))
			return;

		int mode = ActivityResolver.resolveMode(packageName, className, urlStr);

		if (mode == ActivityResolver.ResolveMode.SEND_TARGET) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setClassName(packageName, className);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (title != null)
				intent.putExtra(Intent.EXTRA_TEXT, title);
			else {
				intent.putExtra(Intent.EXTRA_TEXT, StringResources.getString(R.string.shareapp_param_no_url));
			}
			MainApplication.getInstance().startActivity(intent);
			if (ServiceViewManager.getInstance() != null)
				CoinScroller.getInstance().dismiss();
		}
		else if (mode == ActivityResolver.ResolveMode.VIEW_TARGET) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
			intent.setClassName(packageName, className);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainApplication.getInstance().startActivity(intent);
			if (ServiceViewManager.getInstance() != null)
				CoinScroller.getInstance().dismiss();
		}
	}
}

/*
 * Closes the app's floating views when the system asks to close dialogs because the user pressed
 * home or opened recent apps. Home closes them at once, while recents closes them 500 ms later on
 * a Handler. Nothing is dismissed when the service views are marked hidden.
 */
package com.lanlazo.kohlrabi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.util.base.BaseDialog;

public final class SystemDialogReceiver extends BroadcastReceiver {
	private static void dismissServiceViews() {
		// Everything is skipped when a ServiceViewManager exists and is hidden. When there is no
		// manager, only BaseDialog can be dismissed.
		if (!(ServiceViewManager.getInstance() != null && ServiceViewManager.getInstance().hidden)) {
			if (ServiceViewManager.getInstance() != null)
				CoinScroller.getInstance().dismiss();
			if (BaseDialog.getInstance() != null)
				BaseDialog.getInstance().dismiss();
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			// Any other reason, or a broadcast without a reason, is ignored.
			if ("homekey".equals(reason)) {
				// home key
				dismissServiceViews();
			} else if ("recentapps".equals(reason)) {
				// recent apps button
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dismissServiceViews();
					}
				}, 500);
			}
		}
	}
}

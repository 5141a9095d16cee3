/*
 * A routing activity that takes each incoming start, sends it to one destination and then closes
 * itself. onCreate requests the QuickLinkManager while the "addDefaultQuickLink" flag is unset.
 * When the intent carries a URI that is not the home URL and permissions are granted, it also
 * sends the configured broadcast. onStart then picks one outcome. It opens the permission screen,
 * shows a toast for the home URL, adds the URI as a unique coin, or opens RecordActivity when no
 * URI is present.
 */
package com.lanlazo.kohlrabi.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.record.RecordActivity;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.PermissionSettingLauncher;
import com.lanlazo.kohlrabi.util.PermissionUtil;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.webpage.quicklink.QuickLinkManager;

public class MainActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		// The flag defaults to false, so a fresh install reaches getInstance; the returned manager
		// is not kept here.
		if (!AppSettings.getInstance().getBoolean("addDefaultQuickLink", false)) //If it has not yet added default quicklinks
			QuickLinkManager.getInstance();

		Uri uri = getIntent().getData();
		if (uri != null) {
			// The home URL is excluded because onStart answers it with a toast instead.
			if (!uri.toString().equals(AppSettings.getInstance().getHomeUrl()) && PermissionUtil.getInstance().hasRequiredPermissions(this)) {
				Intent intent = new Intent(AppSettings.getInstance().getSendBroadcastAction());
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * needPermission chooses BOTH when the permission preference was never recorded, and NONE when
	 * it was recorded but permissions are still missing.
	 */
	private void openPermissionSetting(boolean needPermission) {
		Uri uri = getIntent().getData();
		PermissionSettingLauncher.getInstance().startActivityWithUri(this, uri,
				needPermission ? PermissionSettingActivity.PermissionMode.BOTH : PermissionSettingActivity.PermissionMode.NONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ScreenMetrics.getInstance().updateMetrics();

		// Below API 23 the preference counts as present, so only the runtime permission check
		// decides.
		boolean hasPermissionPref = Build.VERSION.SDK_INT < 23 || AppSettings.getInstance().getBoolean("permission", false);
		if (!hasPermissionPref) {
			openPermissionSetting(true);
		} else if (!PermissionUtil.getInstance().hasRequiredPermissions(this)) {
			openPermissionSetting(false);
		} else {
			Uri uri = getIntent().getData();
			if (uri != null) {
				if (uri.toString().equals(AppSettings.getInstance().getHomeUrl())) {
					Toast.makeText(this, StringResources.getInstance().getString(R.string.toast_default_browser_set), Toast.LENGTH_SHORT).show();
				} else {
					CoinManager.getInstance().addUniqueCoin(uri.toString(), false);
				}
			} else {
				Intent intent = new Intent(this, RecordActivity.class);
				// SINGLE_TOP reuses a RecordActivity already on top rather than stacking another.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
		// This runs after every branch, so the activity closes on each start, even after launching
		// another screen.
		finish();
	}
}

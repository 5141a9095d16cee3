/*
 * Control runs from onCreate to the allow button, then requestOverlay, then the system screen and
 * onActivityResult, then overlayGranted. In BOTH mode a runtime request follows and
 * onRequestPermissionsResult handles it; openUrl always finishes. STORAGE and LOCATION skip the
 * layout and go straight to the runtime request, which ends in finish. mode, uri and incognito are
 * read once from the intent in onCreate and shared by every later step.
 */
package com.lanlazo.kohlrabi.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.record.RecordActivity;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.PermissionUtil;
import com.lanlazo.kohlrabi.util.StringResources;

/**
 * Asks for what the browser needs, then opens the URL it was given. Extras: "type" (a
 * PermissionMode), "incognito", and the URL as data.
 * BOTH (first run) asks for drawing over other apps and then storage and location, and records
 * that the first run is done (pref "permission"). NONE asks for drawing over other apps only.
 * Both then open the URL as a coin (the home URL only shows the default-browser toast, as in
 * MainActivity), or the records screen without a URL. STORAGE and LOCATION ask
 * for that runtime permission alone and close; a permission refused for good is recorded as
 * "blockedStoragePermission" / "blockedLocationPermission", so the next request goes to the app's
 * system settings instead.
 */
public class PermissionSettingActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	public enum PermissionMode {
		NONE, STORAGE, LOCATION, BOTH
	}

	/**
	 * Separate codes keep the overlay-settings result apart from runtime-permission results.
	 */
	static final int REQUEST_OVERLAY = 1;
	static final int REQUEST_RUNTIME = 2;

	PermissionMode mode;
	Uri uri;
	boolean incognito;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing "type" extra falls back to NONE, which asks for the overlay permission alone.
		mode = (PermissionMode) getIntent().getSerializableExtra("type");
		if (mode == null)
			mode = PermissionMode.NONE;
		uri = getIntent().getData();
		incognito = getIntent().getBooleanExtra("incognito", false);

		// These modes set no content view; the system permission dialog is all the user sees
		// before finish.
		if (mode == PermissionMode.STORAGE) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_RUNTIME);
			return;
		}
		if (mode == PermissionMode.LOCATION) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_RUNTIME);
			return;
		}

		setContentView(R.layout.activity_permission_setting);
		((TextView) findViewById(R.id.tv_permission_message)).setText(StringResources.getString(
				mode == PermissionMode.BOTH ? R.string.permission_setting_message_both : R.string.permission_setting_message_overlay));
		findViewById(R.id.btn_permission_allow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestOverlay();
			}
		});
	}

	/**
	 * Goes on at once when drawing over other apps is already allowed; otherwise the system screen
	 * for it is opened and this screen stays until the user comes back with it allowed.
	 */
	final void requestOverlay() {
		if (PermissionUtil.isGranted(this)) {
			overlayGranted();
			return;
		}
		// The package: URI opens this app's own overlay setting directly, not the full list of
		// apps.
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, REQUEST_OVERLAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is judged by checking the permission again, not by resultCode. If the user
		// came back without allowing it, nothing happens and the allow button can be pressed
		// again.
		if (requestCode == REQUEST_OVERLAY && PermissionUtil.isGranted(this))
			overlayGranted();
	}

	private void overlayGranted() {
		if (mode == PermissionMode.BOTH) {
			// Both runtime permissions go in one request, so one onRequestPermissionsResult call
			// handles them together.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_RUNTIME);
		} else {
			openUrl();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_RUNTIME)
			return;
		// Bounded by both arrays, so an empty result records nothing and still goes on to the mode
		// check below.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			// Refused without a rationale to show: the user chose not to be asked again.
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]))
					AppSettings.putBoolean("blockedStoragePermission", true);
				else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]))
					AppSettings.putBoolean("blockedLocationPermission", true);
			}
		}
		// In BOTH mode the first run is marked done whatever was granted or refused.
		if (mode == PermissionMode.BOTH) {
			AppSettings.putBoolean("permission", true);
			openUrl();
		} else {
			finish();
		}
	}

	private void openUrl() {
		// Compared as whole strings, so only an exact match with the stored home URL shows the
		// toast instead of opening a coin.
		if (uri != null && uri.toString().equals(AppSettings.getInstance().getHomeUrl())) {
			Toast.makeText(this, StringResources.getString(R.string.toast_default_browser_set), Toast.LENGTH_SHORT).show();
		} else if (uri != null) {
			CoinManager.getInstance().addUniqueCoin(uri.toString(), incognito);
		} else {
			Intent intent = new Intent(this, RecordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		// Every branch reaches this finish, so this screen never stays behind the coin or the
		// records screen.
		finish();
	}
}

/*
 * Carries out work that needs an Activity, chosen by the intent's extras: starting another app for
 * a tel:, mailto:, intent: or market: url, or running a file chooser for a callback left in
 * FileCallbackHolder. onResume reads the extras, onActivityResult returns the chosen file to the
 * held callback, and onDestroy answers a still-waiting callback with null. Each extra is removed
 * once handled, so a later resume does not act on it again.
 */
package com.lanlazo.kohlrabi.webpage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.util.ServiceViewManager;

public class WebPageRackActivity extends Activity {
	private ValueCallback<Uri> singleCallback = null;
	private ValueCallback<Uri[]> multiCallback = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume reads getIntent, so the newest intent must replace the stored one.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String url = extras.getString("url");

			if (url != null) {
				// Only tel:, mailto:, intent: and market: urls are started. Any other url, or one
				// that no app takes, still clears the extra and sends the task to the back.
				if (url.startsWith("tel:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				} else if (url.startsWith("mailto:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				} else if (url.startsWith("intent:")) {
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing component and selector and adding BROWSABLE keeps the parsed
						// url from naming an exact target, so only apps that accept browsable
						// links can receive it.
						intent.setComponent(null);
						intent.setSelector(null);
						PackageManager pm = getPackageManager();
						Intent launchIntent = pm.getLaunchIntentForPackage(intent.getPackage());
						// The target package has no launchable app, so its store page is opened
						// instead.
						if (launchIntent == null) {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
							startActivity(marketIntent);
						} else {
							startActivity(intent);
						}
					} catch (Exception e) {
					}
				} else if (url.startsWith("market:")) {
					try {
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						if (intent != null) {
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							startActivity(intent);
						}
					} catch (Exception e) {
					}
				}
				if(ServiceViewManager.getInstance() != null) {
					CoinScroller.getInstance().dismiss();
				}
				getIntent().removeExtra("url");
				moveTaskToBack(true);
			} else {
				String fileChooser = extras.getString("fileChooser");
				if (fileChooser != null) {
					chooser: {
						if (fileChooser.equals("show")) {
							FileCallbackHolder h = FileCallbackHolder.getInstance();
							ValueCallback<Uri[]> cb = h.multiCallback;
							h.multiCallback = null;
							// The callback is taken from the holder and cleared there, so it is
							// delivered once; with none, the break skips the chooser and the
							// scroller dismiss, but the extra is still removed.
							if (cb == null) {
								break chooser;
							}
							multiCallback = cb;
							launchFileChooser();
						} else if (fileChooser.equals("open")) {
							FileCallbackHolder h = FileCallbackHolder.getInstance();
							ValueCallback<Uri> cb = h.singleCallback;
							h.singleCallback = null;
							if (cb == null) {
								break chooser;
							}
							singleCallback = cb;
							launchFileChooser();
						}
						if(ServiceViewManager.getInstance() != null) {
							CoinScroller.getInstance().dismiss();
						}
					}
					getIntent().removeExtra("fileChooser");
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Chooser result: only the data uri is used, and a cancel or missing data passes null.
		if (requestCode == 323469) {
			Uri uri = null;
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					uri = data.getData();
				}
			}
			// Only one callback is answered, single first, and both are then dropped.
			if (singleCallback != null) {
				singleCallback.onReceiveValue(uri == null ? null : uri);
			} else if (multiCallback != null) {
				multiCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
			}
			singleCallback = null;
			multiCallback = null;
		}
		// Runs for any request code.
		if(ServiceViewManager.getInstance() != null) {
			CoinScroller.getInstance().expand();
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Gives a still-waiting callback null so the page is not left waiting for an answer.
		if (singleCallback != null) {
			singleCallback.onReceiveValue(null);
		} else if (multiCallback != null) {
			multiCallback.onReceiveValue(null);
		}
		singleCallback = null;
		multiCallback = null;
		super.onDestroy();
	}
	
	private void launchFileChooser() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		// Any openable content of any type, picked through the system chooser.
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		startActivityForResult(Intent.createChooser(i, "File Chooser"), 323469);
	}
}

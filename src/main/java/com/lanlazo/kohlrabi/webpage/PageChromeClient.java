/*
 * Answers the WebView's browser-chrome requests for one page: new windows, load progress,
 * JavaScript alert, confirm and prompt dialogs, geolocation prompts and file choosers. A
 * new-window request with a readable link URL is handed to CoinManager by URL, and any other
 * request hands over the WebView's transport instead. For the transport path, CoinManager's static
 * overlayShown and transitioning flags choose between showing the overlay, adding directly, or
 * retrying after a delay. Each dialog path settles its JsResult or geolocation callback through a
 * button or the cancel listener. Progress goes to the listener field, which
 * PageWebView.setEventListener fills.
 */
package com.lanlazo.kohlrabi.webpage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.AttachTransport;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.coin.RetryTransportAdd;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.DialogHelper;
import com.lanlazo.kohlrabi.util.PermissionDialogHelper;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.StringResources;

public final class PageChromeClient extends WebChromeClient {
	/**
	 * Fixed at construction and passed with every page CoinManager is asked to create, so pop-ups
	 * opened from a private page are private too.
	 */
	private boolean privateMode;
	/**
	 * Set by PageWebView.setEventListener; while null, progress is not forwarded.
	 */
	WebPageCallback listener = null;

	public PageChromeClient(boolean privateMode) {
		this.privateMode = privateMode;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		// The message's data is read right after this call, so the URL under the focus must
		// already be in its bundle under the "url" key when requestFocusNodeHref returns.
		Message msg = view.getHandler().obtainMessage();
		view.requestFocusNodeHref(msg);
		Bundle bundle = msg.getData();
		String urlString = bundle.getString("url");
		boolean singleActionSuccess = false;
		// A real link URL opens as a new page by URL and resultMsg is never sent. A null href or a
		// javascript: link takes the transport path instead.
		if (urlString != null && !urlString.startsWith("javascript")) {
			// A URL already open declines the window: nothing is added and false is returned.
			if (!CoinScroller.getInstance().isLinkOpen(urlString)) {
				Context context = view.getContext();
				CoinManager.getInstance().addCoinLast(urlString,privateMode);
				Toast.makeText(context, StringResources.getInstance().getString(R.string.toast_multi_popup), Toast.LENGTH_SHORT).show();
				singleActionSuccess = true;
			}
		} else {
			Context context = view.getContext();
			// resultMsg carries the WebView.WebViewTransport, the slot WebView reads the new
			// window's view from.
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			CoinManager coinManager = CoinManager.getInstance();
			// Three cases: overlay hidden and idle means mark transitioning and show it with
			// AttachTransport; overlay shown and idle means add at once; transitioning means retry
			// after 1000 ms.
			if (!CoinManager.overlayShown && !CoinManager.transitioning) {
				// Set before show, so a second request arriving meanwhile takes the delayed retry
				// branch instead of starting another show.
				CoinManager.transitioning = true;
				coinManager.show(new AttachTransport(coinManager, transport, privateMode));
			} else if (!CoinManager.transitioning) {
				coinManager.addCoin(transport, privateMode);
			} else {
				// Still initializing: try again a bit later
				new Handler().postDelayed(new RetryTransportAdd(coinManager, transport, privateMode), 1000L);
			}
			Toast.makeText(context, StringResources.getInstance().getString(R.string.toast_multi_popup), Toast.LENGTH_SHORT).show();
			// Sent in all three branches, including the delayed retry one.
			resultMsg.sendToTarget();
			singleActionSuccess = true;
		}
		// True tells WebView a window was created; false only for an already open URL.
		return singleActionSuccess;
	}
	
	/**
	 * Progress runs 0 to 100. It is only forwarded, and the superclass only called, while
	 * ServiceViewManager has an instance.
	 */
	public void onProgressChanged(WebView view, int progress) {
		if (ServiceViewManager.getInstance() != null) {
			if (listener != null) {
				listener.onProgressChanged(progress);
			}
			super.onProgressChanged(view, progress);
		}
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Returning true makes this dialog the owner of the JsResult, so the page's script waits
		// until OK or cancel settles it.
		AlertDialog alertDialog = DialogHelper.getInstance().createAlertDialog(view.getContext(),
				StringResources.getInstance().getString(R.string.jsalert_popup_title), message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, StringResources.getInstance().getString(R.string.jsalert_popup_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
		// A dialog cancelled without OK must still settle the result, or the script would keep
		// waiting.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		alertDialog.show();
		return true;
	}
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		AlertDialog alertDialog = DialogHelper.getInstance().createAlertDialog(view.getContext(),
				StringResources.getInstance().getString(R.string.jsconfirm_popup_title), message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, StringResources.getInstance().getString(R.string.jsconfirm_popup_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
		// The Cancel button and the cancel listener both make the script's confirm() return false;
		// only OK makes it true.
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, StringResources.getInstance().getString(R.string.jsconfirm_popup_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		alertDialog.show();
		
		return true;
	}
	
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		final EditText input = new EditText(view.getContext());
		input.setText(defaultValue);
		input.setTextColor(Color.BLACK);
		input.setAlpha(0.26f);
		input.setBackgroundColor(Color.TRANSPARENT);
		input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		input.setIncludeFontPadding(false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		input.setLayoutParams(params);
		input.setPadding(0, ScreenMetrics.getInstance().dpToPx(10), 0, 0);
		// Puts the cursor after the default text; a null default leaves the field empty with the
		// cursor at 0.
		input.setSelection(input.getText().length());
		
		final AlertDialog alertDialog = DialogHelper.getInstance().createDialogWithView(view.getContext(),
				StringResources.getInstance().getString(R.string.jsprompt_popup_title), message, input);
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, StringResources.getInstance().getString(R.string.jsprompt_popup_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text as it stands at click time is what prompt() returns. Cancel and
						// a dismiss make prompt() return null.
						String result_text = input.getText().toString();
						result.confirm(result_text);
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, StringResources.getInstance().getString(R.string.jsprompt_popup_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		
		// Requested before show, so the keyboard comes up together with the dialog.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
		
		return true;
	}
		
	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		// Stays true below API 23, where location permission is granted at install, so only the
		// per-origin dialog is shown there.
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (MainApplication.getInstance().checkSelfPermission(
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// no permissions
				result = false;
				Toast.makeText(MainApplication.getInstance(), StringResources.getInstance().getString(R.string.toast_no_location_permission), Toast.LENGTH_SHORT).show();
			}
		}

		// Without the app permission, this path invokes no callback for the page; only the
		// permission dialog appears.
		if (!result) {
			PermissionDialogHelper.getInstance().showPermissionDialog(PermissionDialogHelper.DialogType.LOCATION);
		} else {
			// The user is asked for each origin; only Allow shares the location with it.
			AlertDialog alertDialog = DialogHelper.getInstance().createAlertDialog(MainApplication.getInstance(),
					origin, StringResources.getInstance().getString(R.string.location_perrmission_popup_subtitle));
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// One listener serves both buttons: which equals BUTTON_POSITIVE only for
					// Allow. Retain is false, so the answer is not remembered and the next request
					// from the origin asks again.
					callback.invoke(origin, which == AlertDialog.BUTTON_POSITIVE, false);
				}
			};
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, StringResources.getInstance().getString(R.string.location_perrmission_popup_ok), answer);
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, StringResources.getInstance().getString(R.string.location_perrmission_popup_cancel), answer);
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					callback.invoke(origin, false, false);
				}
			});
			alertDialog.show();
		}

	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
									 WebChromeClient.FileChooserParams fileChooserParams) {

		WebPageRack rack = WebPageRack.getInstance();
		// Parked in the FileCallbackHolder singleton for the activity to answer; a second chooser
		// opened before that replaces the first callback.
		FileCallbackHolder.getInstance().multiCallback = filePathCallback;
		Intent intent = new Intent(rack.context, WebPageRackActivity.class);
		// NEW_TASK allows starting from rack.context even when it is not an activity. SINGLE_TOP
		// reuses the activity if it is already on top, which then receives the extra through
		// onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("fileChooser", "show");
		rack.context.startActivity(intent);

		// True tells WebView the callback will be answered later, by the activity.
		return true;
	}
}

/*
 * Shows a transfer key with a ten-minute countdown. create() inflates the view, fills in the key,
 * wires the cancel button, and schedules a half-second tick and a ten-minute expiry on the
 * main-thread handler. Expiry replaces the countdown with an expired message. Both callbacks are
 * removed when the view is detached.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;

public class TransferKeyView extends LinearLayout {
	public static TransferKeyView create(LayoutInflater inflater, String key, OnClickListener onClick)
	{
		// Returns null for a null inflater or a null or empty key; SendDialog then cancels. The
		// keyView text is optional, but the cancel button and textKeyTime must exist in the
		// layout.
		if(inflater == null || key == null || key.isEmpty()) return null;
		TransferKeyView ret = (TransferKeyView) inflater.inflate(R.layout.ts_dialog_send, (ViewGroup) null);
		// Initialize Key
		TextView keyView = (TextView) ret.findViewById(R.id.keyView);
		if(keyView != null) keyView.setText(key);

		// Initialize Callback
		ret.findViewById(R.id.cancel).setOnClickListener(onClick);

		// Initialize timer
		ret.key = key;
		ret.keyTimeView = (TextView)ret.findViewById(R.id.textKeyTime);
        // Start time used to compute elapsed time on each tick.
        ret.startTime = System.currentTimeMillis();
        ret.handler.postDelayed(ret.tickTask, 500);
        // Expiry fires after 600000 ms, i.e. ten minutes.
        ret.handler.postDelayed(ret.expiryTask, 10 * 1000 * 60);
		// Shows "10:00" at once, before the first tick.
		ret.showRemaining(10 * 60);
		return ret;
	}
	private String key;
	private TextView keyTimeView;
	private long startTime;
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected Runnable tickTask = new Runnable() {
		@Override
		public final void run() {
			// Elapsed whole seconds; e.g. 125300 ms gives 125, so 475 remain and "07:55" is shown.
			// The tick reposts itself only while fewer than 600 seconds have passed.
			long e = (System.currentTimeMillis() - startTime) / 1000;
			showRemaining(10 * 60 - e);
			if (e < 10 * 60) {
				handler.postDelayed(this, 500);
			}
		}
	};
	protected Runnable expiryTask = new Runnable() {
		@Override
		public final void run() {
			// The expired message includes the key and replaces the countdown text.
			keyTimeView.setText(String.format(getResources().getString(R.string.message_key_expired), key));
			stopTimers();
		}
	};
	private void stopTimers() {
		handler.removeCallbacks(expiryTask);
		handler.removeCallbacks(tickTask);
	}
	private void showRemaining(long remaining)
	{
		// Clamps to zero so a late tick never shows negative time. The mm:ss value is wrapped in a
		// coloured font tag and inserted into message_key_time as HTML.
		remaining = Math.max(remaining, 0);
		String time = String.format("<font color=#FF2D55>%02d:%02d</font>", remaining / 60, remaining % 60);
		keyTimeView.setText(Html.fromHtml(String.format(getContext().getString(R.string.message_key_time), time)));
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops both callbacks so a detached view stops posting updates.
		stopTimers();
	}

	public TransferKeyView(Context context) {
		super(context);
	}

	public TransferKeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TransferKeyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

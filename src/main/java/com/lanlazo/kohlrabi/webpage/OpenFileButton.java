/*
 * Shows a tappable bar that opens the file in filePath with an app for mimeType, and when the last
 * scheduled hide run ends, animates it to translationY 0 and hides it. A tap does nothing until
 * both fields are set, and the hide clears them again.
 */
package com.lanlazo.kohlrabi.webpage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.StringResources;

import java.io.File;

public final class OpenFileButton {

	public OpenFileButton(Context context, FrameLayout containerView) {
		this.context = context;
		container = containerView;
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (filePath != null && mimeType != null) {
					try {
						Uri uri = Uri.parse(filePath);
						// From API 24 a file: uri may not be handed to another app, so the path
						// becomes a content uri from this package's FileProvider.
						if (Build.VERSION.SDK_INT >= 24) {
							uri = FileProvider.getUriForFile(OpenFileButton.this.context, OpenFileButton.this.context.getPackageName() + ".fileprovider", new File(uri.getPath()));
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, mimeType);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// Lets the receiving app read the content uri.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						OpenFileButton.this.context.startActivity(intent);
					} catch (Exception e) {
						// On failure the toast names the path and the scroller is left open.
						Toast.makeText(OpenFileButton.this.context, StringResources.getString(R.string.toast_open_file_failed, filePath), Toast.LENGTH_SHORT).show();
						return;
					}
					if(ServiceViewManager.getInstance() != null) {
						CoinScroller.getInstance().dismiss();
					}
				}
			}
		});
	}
	
	/**
	 * 55 dp in pixels, computed when the button is built.
	 */
	int slideDistance = ScreenMetrics.getInstance().dpToPx(55);
	/**
	 * Counts hide runs still scheduled; see HideRunnable.
	 */
	int pendingAnimations = 0;
	FrameLayout container;
	Context context;
	String filePath = null;
	String mimeType = null;

	static final class HideRunnable implements Runnable {

		HideRunnable(OpenFileButton button) {
			this.button = button;
		}
	
		@Override
		public void run() {
			button.pendingAnimations--;
			// Only the run that brings the count to zero animates: from 2, the first run leaves 1
			// and does nothing.
			if (button.pendingAnimations == 0) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(button.container, "translationY", 0f);
				anim.setDuration(2000);
				anim.addListener(new Animator.AnimatorListener(){
					@Override
					public void onAnimationCancel(Animator animation) { }
					@Override
					public void onAnimationEnd(Animator animation) {
						// Checked again because a new run may have been scheduled during the 2 s
						// animation; then the bar stays visible with its file.
						if (button.pendingAnimations == 0) {
							button.container.setVisibility(View.INVISIBLE);
							button.filePath = null;
							button.mimeType = null;
						}
					}
					@Override
					public void onAnimationRepeat(Animator animation) { }
					@Override
					public void onAnimationStart(Animator animation) { }
				});
				anim.start();
			}
		}
	
		final OpenFileButton button;
	
	}
}

package com.lanlazo.kohlrabi.webpage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Each run lowers the pending count. Only the last one animates the container back to translationY
 * 0 over 2000 ms.
 */
final class OpenFileButton$2 implements Runnable {

	OpenFileButton$2(OpenFileButton button) {
		this.button = button;
	}
	
	@Override
	public void run() {
		button.pendingAnimations--;
		if (button.pendingAnimations == 0) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(button.container, "translationY", 0f);
			anim.setDuration(2000);
			anim.addListener(new Animator.AnimatorListener(){
				@Override
				public void onAnimationCancel(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					// Checked again at the end because the count may have risen during the
					// animation. Only then is the button hidden and its file cleared.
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

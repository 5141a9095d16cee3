/*
 * Moves a window view from a start position to an end position over a set time, acting as a
 * FrameLoop listener. Each frame adds the capped time since the last frame and maps progress
 * through an overshoot curve, or a linear one when tension is not positive. It then writes the
 * position into the view's params through ServiceViewManager. The run ends when elapsed reaches
 * duration, when the manager or params are missing, or when onFinished has marked it cancelled.
 */
package com.lanlazo.kohlrabi.util;

import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public final class ViewMoveAnimator implements FrameLoop.FrameListener {
	public interface AnimationEndListener {
		public abstract void onEnd(View view, boolean cancelled);
	}
	
	// Variables
	private int startX, startY, endX, endY;
	private float duration;
	private float elapsed;
	private float tension;
	private long lastFrameTime = 0;
	private AnimationEndListener endListener = null;
	
	private boolean cancelled = false;
	
	// private method(s)
	private static float clamp(float x, float max) {
		return Math.max(0, Math.min(x, max));
	}
	
	// Constructor
	public ViewMoveAnimator(int startX, int startY, int endX, int endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.duration = 0.5f;
		elapsed = 0;
		tension = 1.5f;
		endListener = null;
		cancelled = false;
	}
	
	public ViewMoveAnimator(int startX, int startY, int endX, int endY, float duration, float tension,
			AnimationEndListener endListener) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.duration = duration;
		elapsed = 0;
		this.tension = tension;
		this.endListener = endListener;
		cancelled = false;
	}

	@Override
	public final void onFinished() {
		cancelled = true;
	}
	
	@Override
	public final boolean onFrame(FrameLoop.FrameInfo info) {
		long nanoTime = info.frameTimeNanos;
		float elapsedTime = 0;
		if (lastFrameTime == 0) {
			lastFrameTime = nanoTime;
		}
		else {
			// Frame gaps are capped at 0.05 s, so after a 200 ms stall the animation advances 0.05
			// s instead of jumping.
			elapsedTime = clamp((nanoTime / 1e9f - lastFrameTime / 1e9f), 0.05f);
			lastFrameTime = nanoTime;
		}
		
		boolean looping;
		if (elapsedTime == 0)
			looping = true;
		else {		
			View view = info.view;
			
			// access service view manager
			ServiceViewManager svm = ServiceViewManager.getInstance();
			if (svm == null)
				looping = false;
			else {
				// get current layout params(GUI Thread)
				final WindowManager.LayoutParams params = ServiceViewManager.getLayoutParams(view);
				if (params == null)
					looping = false;
				else {
					if (elapsed >= duration) {
						looping = false;
					}
					else {
						// Clamped to duration, so the last step lands exactly at progress 1. Both
						// curves map that to 1, placing the view at endX, endY; the next frame
						// then sees elapsed >= duration and stops.
						elapsed = clamp(elapsedTime + elapsed, duration);
						float value = 0;
						if (tension > 0) {
							OvershootInterpolator interpol = new OvershootInterpolator(tension);
							value = interpol.getInterpolation(elapsed / duration);
						}
						else {
							LinearInterpolator interpol = new LinearInterpolator();
							value = interpol.getInterpolation(elapsed / duration);
						}
						// With overshoot the value can pass 1 mid-run: a start of 0, an end of 100
						// and a value of 1.1 give x = 110 before the view settles.
						final int x = (int)(startX + (endX - startX) * value);
						final int y = (int)(startY + (endY - startY) * value);
						
						if (params.x == x && params.y == y) {
							looping = true;
						}
						else {
							params.x = x;
							params.y = y;
	
							// layout refresh(GUI Thread)
							svm.updateView(view, params);
							looping = true;
						}
					}
				}
			}
			
			if (!looping || cancelled) {
				looping = false;
			} else {
				looping = true;
			}
			
			if (!looping && endListener != null) {
				endListener.onEnd(info.view, cancelled);
			}
		}
		
		return looping;
	}
}

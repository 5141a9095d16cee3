/*
 * Moves a view along the x axis from where it is by a given pixel offset and reports each
 * intermediate x to a listener. initialize turns the stored from and to values into start and
 * target positions, and applyTransformation blends between them on every frame, so the positions
 * exist only after initialize has run.
 */
package com.lanlazo.kohlrabi.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class SlideAnimation extends Animation {
	private float currentX, targetX;
	private int fromXType = 0, toXType = 0;
	private float fromXValue = 0.0f, toXValue = 0.0f;

	private float currentY, targetY;
	private int fromYType = 0, toYType = 0;
	private float fromYValue = 0.0f, toYValue = 0.0f;

	public SlideAnimation(float toX, PositionListener l) {
		fromXValue = 0.0f; toXValue = toX;
		fromYValue = 0.0f; toYValue = 0.0f;
		// Type 0 is Animation.ABSOLUTE, so resolveSize returns the values unchanged as pixel
		// offsets.
		fromXType = 0; fromYType = 0;
		toXType = 0; toYType = 0;
		this.listener = l;
	}

	private PositionListener listener = null;
	@Override
	protected final void applyTransformation(float time, Transformation t) {
		float x = currentX, y = currentY;
		// This is a linear blend on the interpolated time. With currentX 0, targetX 200 and time
		// 0.25, x is 50. Y stays at 0 because both Y values are zero.
		if (currentX != targetX) x = currentX + (targetX - currentX) * time;
		if (currentY != targetY) y = currentY + (targetY - currentY) * time;
		t.getMatrix().setTranslate(x, y);
		// Only the x position reaches the listener.
		if (listener != null) listener.onPositionChanged(x);
	}

	@Override
	public final void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		currentX = resolveSize(fromXType, fromXValue, width, parentWidth);
		targetX = resolveSize(toXType, toXValue, width, parentWidth);
		currentY = resolveSize(fromYType, fromYValue, height, parentHeight);
		targetY = resolveSize(toYType, toYValue, height, parentHeight);
	}

	public interface PositionListener {
		public void onPositionChanged(float x);
	}
}

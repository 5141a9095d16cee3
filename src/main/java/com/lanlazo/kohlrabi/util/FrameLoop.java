/*
 * Drives a per-frame callback with Choreographer. start posts this object, and doFrame hands each
 * frame's view and time to the listener, posting again while onFrame returns true. Choreographer
 * callbacks fire once, so that repost is what keeps the loop going, and running tracks whether it
 * still is.
 */
package com.lanlazo.kohlrabi.util;

import android.view.Choreographer;
import android.view.View;

public final class FrameLoop implements Choreographer.FrameCallback {
	// inner classes
	public final class FrameInfo {
		long frameTimeNanos;
		View view;
		public FrameInfo(View view, long frameTimeNanos) {
			this.view = view;
			this.frameTimeNanos = frameTimeNanos;
		}
	}
	
	public interface FrameListener {
		public boolean onFrame(FrameInfo info);
		public void onFinished();
	}
	
	// variables
	private FrameListener listener = null;
	private View view;

    public boolean running = false;

	public FrameLoop(FrameListener listener, View view) {
		this.listener = listener;
		this.view = view;
	}

	public final void notifyFinished() {
		// Only forwards to the listener; the loop itself stops only when onFrame returns false.
		if (listener != null)
			listener.onFinished();
	}
	
	public final void start() {
        running = true;
		Choreographer.getInstance().postFrameCallback(this);
	}
	
	// public override
	@Override
	public final void doFrame(long frameTimeNanos) {
		// notify frame
		boolean result = listener.onFrame(new FrameInfo(view, frameTimeNanos));
        if (result) {
        	Choreographer.getInstance().postFrameCallback(this);
        }
		else {
		   running = false;
		}
	}
}

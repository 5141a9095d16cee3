/*
 * WebView that acts as a nested scrolling child: a vertical drag is first offered to its nested
 * scrolling parent and what is left scrolls the page. With the FullScreen setting off it handles
 * touches as a plain WebView. It keeps the gesture's last y, the page's last scroll position and
 * the distance the view has moved in its window, and feeds the WebView a shifted copy of each
 * event.
 */
package com.lanlazo.kohlrabi.webpage;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.lanlazo.kohlrabi.util.AppSettings;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	private NestedScrollingChildHelper childHelper;
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];

	private int lastY;
	private int totalOffset;
	private int lastScrollY;


	public NestedScrollWebView(Context context)
	{
		super(context, null, android.R.attr.webViewStyle);

		childHelper = new NestedScrollingChildHelper(this);
// Called after childHelper exists, since this override delegates to it.
setNestedScrollingEnabled(true);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean returnValue = false;

		if (!AppSettings.getBoolean("FullScreen", true)) return super.onTouchEvent(event);


		// Keeps ancestors from intercepting the rest of this gesture.
		getParent().requestDisallowInterceptTouchEvent(true);

		MotionEvent trackedEvent = MotionEvent.obtain(event);

		final int action = MotionEventCompat.getActionMasked(trackedEvent);
		if (action == MotionEvent.ACTION_DOWN)
		{
			totalOffset = 0;
		}

		int y = (int) trackedEvent.getY();

		// Shifts the copy by the distance the view has moved since the down event, so the
		// WebView's drag tracking is not thrown off by that movement.
		trackedEvent.offsetLocation(0, totalOffset);

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				
				returnValue = super.onTouchEvent(trackedEvent);

				lastY = y;

				lastScrollY = getScrollY();

				startNestedScroll(View.SCROLL_AXIS_VERTICAL);

				break;

			case MotionEvent.ACTION_UP:

			case MotionEvent.ACTION_CANCEL:

				returnValue = super.onTouchEvent(trackedEvent);

				stopNestedScroll();

				break;

			case MotionEvent.ACTION_MOVE:
				
				// Positive when the finger moves up; lastY 300 and y 280 give 20.
				int deltaY = lastY - y;

				// The parent may take part of the drag first; the rest stays in deltaY, and the
				// view's own movement updates lastY and totalOffset.
				if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset))
				{
					deltaY -= this.scrollConsumed[1];

					lastY = y - this.scrollOffset[1];

					trackedEvent.offsetLocation(0, -this.scrollOffset[1]);

					totalOffset += this.scrollOffset[1];
				}

				returnValue = super.onTouchEvent(trackedEvent);

				if (dispatchNestedScroll(0, this.scrollOffset[1], 0, deltaY, this.scrollOffset))
				{
					trackedEvent.offsetLocation(0, this.scrollOffset[1]);

					totalOffset += this.scrollOffset[1];

					lastY -= this.scrollOffset[1];
				}

				// When the parent took the whole drag, undo the page's own scroll of this move:
				// with 10 consumed and the page moved from 100 to 110, y_ 110 differs from
				// lastScrollY 100 and the page goes back to 100; had it stayed at 100, the two
				// scrollBy calls cancel.
				if (deltaY == 0)
				{
					int y_ = getScrollY();

					scrollBy(0, -scrollConsumed[1]);

					if (lastScrollY == y_)
						scrollBy(0, scrollConsumed[1]);

					lastScrollY = getScrollY();
				}

				break;

			default:

				break;
		}
		
		return returnValue;
	}


	// Nested Scrolling Child

	@Override
	public void setNestedScrollingEnabled(boolean enabled)
	{
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes)
	{
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll()
	{
		childHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
										int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
				dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
										   int[] offsetInWindow)
	{
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY,
									   boolean consumed)
	{
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

}

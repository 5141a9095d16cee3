/*
 * Drags a coin overlay window and decides what a release does. ACTION_DOWN records the point and
 * time; ACTION_MOVE shows the tabs and either animates the window onto a tab under the finger or
 * moves it with the finger; ACTION_UP expands the scroller, triggers a tab, animates to the stored
 * frontier position or sends the coin to the nearest side edge; ACTION_CANCEL sends it to the
 * edge. The fields carry state between events of one gesture, and any running FrameLoop is
 * finished before a new one starts. onTouch returns false on every path.
 */
package com.lanlazo.kohlrabi.coin;

import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.lanlazo.kohlrabi.util.FrameLoop;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.util.ViewMoveAnimator;
import com.lanlazo.kohlrabi.webpage.WebPageRack;

public final class CoinTouchListener implements View.OnTouchListener {
	
	/**
	 * True from the moment the coin starts sliding onto a tab until the finger leaves the tab or a
	 * release consumes it; it both triggers the return slide and gates the tab click on release.
	 */
	private boolean snapPending = false;
	private int downX;
	private int downY;
	private long downTime;
	/**
	 * True only between ACTION_DOWN and the first ACTION_MOVE, so on release it means a tap with
	 * no move events.
	 */
	private boolean pressed = false;
	/**
	 * When false, a release within 40 px of the press point on both axes also counts as a tap.
	 */
	private boolean flickEnabled;
	
	/**
	 * Keeps a tab snap from restarting on each move event while the coin is sliding onto the tab;
	 * cleared by that animation's end listener.
	 */
	boolean animating = false;
	
	FrameLoop animator = null;
	
	public CoinTouchListener(boolean flickEnabled) {
		super();
		this.flickEnabled = flickEnabled;
	}
	
	@Override
	public final boolean onTouch(final View v, MotionEvent event) {
		// While the web page rack is shown or the frontier coin is busy, every event is ignored.
		if(WebPageRack.getInstance().shown || FrontierCoinView.getInstance().busy) return false;
		
		int x = (int)event.getRawX();
		// Raw y minus the status bar height; moveToFrontier subtracts the same height when
		// bounding y.
		int y = (int)event.getRawY() - ScreenMetrics.getInstance().statusBarHeight;
		
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;
			pressed = true;
			downTime = TimeUtil.getInstance().getTimeMillis();
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			pressed = false;
			TabController.getInstance().showTabs();
			
			boolean selected = false;
			
			{
				LayoutParams lp = ServiceViewManager.getLayoutParams(v);
				
				if(lp != null) {
					Point p = toCenteredPoint(x, y);
					// The tab is looked up at the window's top-left for a coin centred on the
					// finger, not at the raw touch point.
					FloatingTab tab = TabController.getInstance().tabAt(p.x, p.y);
					Point tabPos = null;
					if(tab != null) {
						LayoutParams tabLp = ServiceViewManager.getLayoutParams(tab);
						if(tabLp != null) {
							tabPos = new Point(tabLp.x, tabLp.y);
						}
					}
					
					if(tabPos != null) {
						
						// A view already at the tab's position is marked selected but not animated
						// to.
						if(lp.x != tabPos.x || lp.y != tabPos.y) {
							if(!animating) {
								animating = true;
								if(animator != null) {
									animator.notifyFinished();
								}
								animator = new FrameLoop(new ViewMoveAnimator(lp.x, lp.y, tabPos.x, tabPos.y, 0.05f, 0.0f, new ViewMoveAnimator.AnimationEndListener() {
									@Override public final void onEnd(View v, boolean cancelled) {
										animator = null;
										animating = false;
									}
								}), v);
								animator.start();
								// Set once the snap starts; a later move off the tab sees it and
								// animates the coin back to the finger.
								snapPending = true;
							}
						}
						selected = true;
					}
				}
			}
						
			if(!selected) {			
				LayoutParams lp = ServiceViewManager.getLayoutParams(v);
				
				if(lp != null) {
					Point p = toCenteredPoint(x, y);
					
					boolean needIndicator = false;
					
					// Leaving a tab: the coin slides from its current spot to the finger, and this
					// event skips the direct move.
					if(snapPending) {
						if(animator != null) {
							animator.notifyFinished();
						}
						animator = new FrameLoop(new ViewMoveAnimator(lp.x, lp.y, p.x, p.y, 0.05f, 0.0f, new ViewMoveAnimator.AnimationEndListener() {
							@Override public final void onEnd(View v, boolean cancelled) {
								animator = null;
							}
						}), v);
						animator.start();
						snapPending = false;
						needIndicator = true;
					}
					
					// Direct tracking only happens with no animation running, so moves during the
					// return slide are dropped and the next move after it ends puts the coin under
					// the finger.
					if(!needIndicator && (animator == null || !animator.running)) {
						if(ServiceViewManager.getInstance() != null) {
							LayoutParams parms = ServiceViewManager.getLayoutParams(v);
							if(parms != null) {
								p = toCenteredPoint(x, y); 
								parms.x = p.x;
								parms.y = p.y;
								ServiceViewManager.getInstance().updateView(v, parms);
							}
						}
					}
					
				}
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			int screenCenterX = ScreenMetrics.getInstance().getScreenWidth()/2;
			int screenCenterY = CoinDimens.getInstance().getCoinHeight()/2;
			
			// The release counts as near when its squared distance from (half screen width, half
			// coin height) is at most 30000, a radius of about 173 px: with width 1080 and coin
			// height 150, a release at (640, 175) gives 100² + 100² = 20000, so it is near.
			boolean nearScreenCenter = (
					Math.abs(screenCenterX-x) * Math.abs(screenCenterX-x) +
					Math.abs(screenCenterY-y) * Math.abs(screenCenterY-y)
				) <= 30000;
			
			boolean handled = false;  

			if(nearScreenCenter) {
				
				// In COINS mode a release here expands the scroller; in CENTER mode the coin
				// slides to the position OverlayState holds.
				if(OverlayState.getInstance().mode == OverlayState.Mode.COINS) {
					CoinScroller.getInstance().expand();
				} else if(OverlayState.getInstance().mode == OverlayState.Mode.CENTER) {
					Point frontierPos = OverlayState.getInstance().getPosition();
					LayoutParams lp = ServiceViewManager.getLayoutParams(v);
					if(lp!=null) {
						if(animator != null) {
							animator.notifyFinished();
						}
						// busy blocks onTouch for the whole slide and stays set for 1000 ms after
						// it ends, while the frontier coin is hidden and the scroller shows its
						// centre.
						FrontierCoinView.getInstance().setBusy(true);
						animator = new FrameLoop(new ViewMoveAnimator(lp.x, lp.y, frontierPos.x, frontierPos.y, 0.5f, 1.5f, new ViewMoveAnimator.AnimationEndListener() {
							@Override public final void onEnd(View v, boolean cancelled) {
								animator = null;
								if(ServiceViewManager.getInstance() != null) {
									FrontierCoinView.getInstance().hide();
									CoinScroller.getInstance().showCenter();
									new Handler().postDelayed(new Runnable() {
										@Override public final void run() {
											if(ServiceViewManager.getInstance() != null) {
												FrontierCoinView.getInstance().setBusy(false); 
											}
										}
									}, 1000);
								}
							}
						}), v);
						animator.start();
					}
				}
				
			} else {
				// A tab fires only after a snap and when the press lasted over 600 ms or the
				// finger moved 60 px or more on either axis: down at (300, 400) and up at (300,
				// 470) 200 ms later passes on distance.
				if((TimeUtil.getInstance().getTimeMillis() - downTime>600 || Math.abs(x - downX)>=60 || Math.abs(y - downY)>=60) && snapPending) {
					snapPending = false;
					
					Point p = toCenteredPoint(x, y);
					
					FloatingTab tab = TabController.getInstance().tabAt(p.x, p.y);
					
					if(tab != null) {
						tab.onTabClick();
						handled = true;
					}
				}
				
				if(!handled) {
					// Otherwise a tap expands the scroller: with flicking off, down at (300, 400)
					// and up at (330, 420) is within 40 px and expands, while up at (400, 400)
					// sends the coin to the edge.
					if(pressed || (!flickEnabled && Math.abs(x - downX)<40 && Math.abs(y - downY)<40)) {
						CoinScroller.getInstance().expand();
					} else {
						moveToFrontier(v);
					}
				}
			}

			TabController.getInstance().hideTabs();
			
			pressed = false;
		} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture never expands or fires a tab; the coin is sent to the nearest
			// edge.
			moveToFrontier(v);
			TabController.getInstance().hideTabs();

			pressed = false;
		}
		
		return false;
	}
	
	/**
	 * Shifts the touch point by half a coin so the window's top-left puts the coin's centre under
	 * the finger: size 150 and touch (500, 800) give (425, 725).
	 */
	private static Point toCenteredPoint(int touchX, int touchY) {
		Point p = null;
		int size = CoinDimens.getInstance().getCoinHeight();
		int x = touchX - size/2;
		int y = touchY - size/2;
		p = new Point(x, y);
		return p;
	}

	private void moveToFrontier(final View v) {
		LayoutParams lp = ServiceViewManager.getLayoutParams(v);
		
		if(lp != null) {
			
			int x = lp.x;
			int y = lp.y;
			int size = CoinDimens.getInstance().getCoinHeight();
			int cx = x + (size/2);
			
			// y is clamped to the range 0 to screen height minus status bar minus coin height.
			int my = ScreenMetrics.getInstance().getScreenHeight() - ScreenMetrics.getInstance().statusBarHeight - size;
			if(y > my)
				y = my;
			else if(y<0)
				y = 0;
			
			int mx = ScreenMetrics.getInstance().getScreenWidth() / 2;
			int resultLeftOffset = CoinDimens.getInstance().getSpacing();
			
			int resultX = 0;
			
			// The side is chosen by the coin's centre: width 1080, size 150 and spacing 10 give
			// 540 as the split, -65 for the left edge and 1080 - 75 - 10 = 995 for the right, so a
			// coin at x 400 (centre 475) goes left.
			if(cx < mx) // left 
				resultX = ((size/2) * -1) + resultLeftOffset; 
			else // right
				resultX = ScreenMetrics.getInstance().getScreenWidth() - (size/2) - resultLeftOffset;
			
			Point p = new Point(resultX, y);
			// The target is stored in OverlayState before the slide starts; the CENTER-mode
			// release path reads a position back through getPosition.
			OverlayState.getInstance().setModeAndPosition(OverlayState.Mode.COINS, p.x, p.y);
			
			if(animator != null) {
				animator.notifyFinished();		
			}
			animator = new FrameLoop(new ViewMoveAnimator(lp.x, lp.y, p.x, p.y, 0.5f, 1.5f, new ViewMoveAnimator.AnimationEndListener() {
				@Override public final void onEnd(final View v, boolean cancelled) {
					animator = null;
					// 500 ms after the slide ends, the window is checked against the same bounds
					// used to pick the target, and restorePosition is called if it lies outside
					// them.
					new Handler().postDelayed(new Runnable() {
						@Override public final void run() {
							if(ServiceViewManager.getInstance() != null) {
								LayoutParams lp = ServiceViewManager.getLayoutParams(v);
								if(lp!=null) {
									int x = lp.x;
									int y = lp.y;
									int size = CoinDimens.getInstance().getCoinHeight();
							        int leftOffset = CoinDimens.getInstance().getSpacing();
									
									int screenWidth = ScreenMetrics.getInstance().getScreenWidth();
									int screenHeight = ScreenMetrics.getInstance().getScreenHeight();
									int minX = -(size/2) + leftOffset;
									int maxX = screenWidth - (size/2) - leftOffset;
									int minY = 0;
									int maxY = screenHeight - ScreenMetrics.getInstance().statusBarHeight - size;
									
									
									if(x < minX || x > maxX || y < minY || y > maxY) {
										new StringBuilder("adjust frontier pos - X/Y : ").append(x).append("/").append(y)
										.append(" , min X/Y : ").append(minX).append("/").append(minY)
										.append(" , max X/Y : ").append(maxX).append("/").append(maxY);
										FrontierCoinView.getInstance().restorePosition();
									}
								}
							}
						}
					}, 500);
					
					if(ServiceViewManager.getInstance() != null) {
						FrontierCoinView.getInstance().updateVisibility();
					}
				}
			}), v);
			animator.start();
			
			// The scroller animates toward the same point in parallel with the coin window.
			CoinScroller.getInstance().animateTo(p.x, p.y);
		}
	}
}

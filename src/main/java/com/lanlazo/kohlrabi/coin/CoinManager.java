/*
 * Shows the floating overlay windows and adds web coins to them. show starts the
 * ServiceViewManager service, and addOverlayViews waits for its instance, adds the web page rack,
 * dim layer, three tabs, coin scroller and frontier coin as windows, then calls the Callback. The
 * static flags overlayShown and transitioning steer the add methods: with neither set they set
 * transitioning, call show and insert from onReady; while transitioning they insert once after
 * 1000 ms; once shown they insert at once. removeOverlay removes each window addOverlayViews
 * added, nulls the singletons, resets OverlayState and stops the service.
 */
package com.lanlazo.kohlrabi.coin;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.webpage.WebPageRack;

public final class CoinManager {
	
	/**
	 * Created lazily on the first getInstance call; the field is private and no code here clears
	 * it.
	 */
	private static CoinManager instance = null;
	public static CoinManager getInstance() {
		if(instance == null) {
			instance = new CoinManager();
		}
		return instance;
	}
	
	/**
	 * Public and static, so it is read and written without an instance; it turns true just before
	 * the Callback runs and false at the end of removeOverlay.
	 */
	public static boolean overlayShown = false;
	public static boolean isOverlayShown() {
		return overlayShown;
	}
	
	/**
	 * Called once the overlay windows have been added and overlayShown is already true.
	 */
	public interface Callback {
		void onReady();
	}
	
	/**
	 * Set by each first-show path before show and cleared in its onReady after the coin is
	 * inserted; while it is true, add calls are deferred by 1000 ms instead of starting a second
	 * show.
	 */
	public static boolean transitioning = false;

	/**
	 * The service is started before the windows are added because addOverlayViews adds them
	 * through the service's instance, which it waits for.
	 */
	public final void show(final Callback callback) {
		MainApplication.getInstance().startService(new Intent(MainApplication.getInstance(), ServiceViewManager.class));
		addOverlayViews(callback);
	}
	
	/**
	 * Each attempt is posted with a 10 ms delay on a Handler bound to the calling thread's looper,
	 * so the window work runs later on that thread, not inside this call.
	 */
	private void addOverlayViews(final Callback callback) {
		new Handler().postDelayed(new Runnable() {
			@Override public final void run() {
				// Retries every 10 ms with no limit until the instance exists; the callback is not
				// called before then.
				if(ServiceViewManager.getInstance() == null) {
					addOverlayViews(callback);
					return;
				}
				
				{
					// web page rack
					WebPageRack webPageRack = WebPageRack.getInstance();
					// No width or height is set, so the default match-parent size of
					// WindowManager.LayoutParams applies to the rack window.
					LayoutParams lp = new LayoutParams();
					{
						lp.gravity = Gravity.TOP | Gravity.LEFT;
						lp.x = 0;
						lp.y = 0;
						lp.type = WindowManager.LayoutParams.TYPE_PHONE;
						// FLAG_NOT_TOUCHABLE lets touches pass through the rack window to whatever
						// lies below it.
						lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								 | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		                		 | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
						lp.format = PixelFormat.TRANSPARENT;
					}
					ServiceViewManager.getInstance().addView(webPageRack, lp);
					
					// The rack starts fully transparent once added.
					webPageRack.setAlpha(0);
					
					webPageRack.setTouchableAsync(7000);
				}
				
				{
					// tabs
					TabController tabController = TabController.getInstance();
					
					{
						// dim layer
						LayoutParams lp = TabController.createDefaultLayoutParams();
						// The dim layer is created fresh on each show and stored on the
						// TabController, which is where removeOverlay finds it to remove it.
						tabController.dimLayer = new CornerView();
						ServiceViewManager.getInstance().addView(tabController.dimLayer, lp);
					}
					
					{
						// bookmark tab
						int size = CoinDimens.getInstance().getCoinHeight();
						// The bookmark tab is a coin-sized square placed edgeMargin in from the
						// left and topOffset down.
						LayoutParams lp = TabController.createLayoutParams(tabController.edgeMargin, tabController.topOffset, size, size);
						tabController.bookmarkTab = new BookmarkTab();
						ServiceViewManager.getInstance().addView(tabController.bookmarkTab, lp);
					}
					
					{
						// share tab
						int size = CoinDimens.getInstance().getCoinHeight();
						// The share tab mirrors the bookmark tab at the right edge: with width
						// 1080, edgeMargin 20 and size 150, x = 1080 - 20 - 150 = 910.
						LayoutParams lp = TabController.createLayoutParams((ScreenMetrics.getInstance().getScreenWidth()-tabController.edgeMargin-size), tabController.topOffset, size, size);
						tabController.shareTab = new ShareTab();
						ServiceViewManager.getInstance().addView(tabController.shareTab, lp);
					}
				
					{
						// close tab
						int size = CoinDimens.getInstance().getCoinHeight();
						// Centred horizontally and lifted bottomOffset above the bottom: width
						// 1080 and size 150 give x = (1080 - 150) / 2 = 465.
						LayoutParams lp = TabController.createLayoutParams((ScreenMetrics.getInstance().getScreenWidth()-size)/2, ScreenMetrics.getInstance().getScreenHeight()-tabController.bottomOffset-size, size, size);
						tabController.closeTab = new CloseTab();
						ServiceViewManager.getInstance().addView(tabController.closeTab, lp);
					}

					tabController.hideTimestamp = TimeUtil.getInstance().getTimeMillis();
				}
				
				{
					// coins
					{
						// scroller
						CoinScroller coinScroller = CoinScroller.getInstance();
						
						int size = CoinDimens.getInstance().getCoinHeight();
						// The first and third terms cancel because size equals the coin height,
						// leaving spacing minus half the screen width: spacing 10 and width 1080
						// give x = 10 - 540 = -530, so the scroller window starts shifted left by
						// about half its width.
						int x = (size/2 * -1) + CoinDimens.getInstance().getSpacing() + (CoinDimens.getInstance().getCoinHeight()/2) - (ScreenMetrics.getInstance().getScreenWidth()/2); // firstX + width/2 + leftX
						int y = (ScreenMetrics.getInstance().getScreenHeight()-size)/2;
						LayoutParams lp = new LayoutParams();
						{
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							lp.x = x;
							lp.y = y;
							lp.width = ScreenMetrics.getInstance().getScreenWidth();
							// The window is 2 dp taller than a coin, and FLAG_LAYOUT_NO_LIMITS
							// lets it sit partly off screen at the negative x above.
							lp.height = CoinDimens.getInstance().getCoinHeight()+ScreenMetrics.getInstance().dpToPx(2);
							lp.type = WindowManager.LayoutParams.TYPE_PHONE;
							lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			                		 | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
			                		 | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
							lp.format = PixelFormat.TRANSPARENT;
						}
						ServiceViewManager.getInstance().addView(coinScroller, lp);
						coinScroller.setVisibility(View.INVISIBLE);
					}

					{
						// frontier location view
						FrontierCoinView frontierCoin = FrontierCoinView.getInstance();
						
						int size = CoinDimens.getInstance().getCoinHeight();
						int screenHeight = ScreenMetrics.getInstance().getScreenHeight();
						int spacing = CoinDimens.getInstance().getSpacing();
						
						LayoutParams lp = new LayoutParams();
						{
							lp.gravity = Gravity.TOP | Gravity.LEFT;
							// Half the coin hangs off the left edge, moved in by the spacing: size
							// 150 and spacing 10 give x = 10 - 75 = -65, the same left position
							// moveToFrontier in CoinTouchListener picks.
							lp.x = spacing + -size/2;
							lp.y = (screenHeight-size)/2;
							lp.height = size;
							lp.width = size;
							lp.type = WindowManager.LayoutParams.TYPE_PHONE;
							lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			                		 | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
			                		 | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
							lp.format = PixelFormat.TRANSPARENT;
						}
						ServiceViewManager.getInstance().addView(frontierCoin, lp);
						// Flicking is disabled for the frontier coin, so a release within 40 px of
						// the press point on both axes expands the scroller rather than sending
						// the coin to the edge.
						CoinTouchListener coinTouchListener = new CoinTouchListener(false);
						frontierCoin.setOnTouchListener(coinTouchListener);
						frontierCoin.setVisibility(View.INVISIBLE);
					}

				}

				// Set before onReady so code run from the callback sees the overlay as shown.
				overlayShown = true;
				callback.onReady();
			}
		}, 10);
	}

	/**
	 * Removes every overlay window and nulls each static instance field. The service is stopped
	 * last because every removeView goes through its instance.
	 */
	public static void removeOverlay() {
		{
			// tabs
			TabController tabController = TabController.getInstance();

			// Each tab is null-checked before removal, then all four fields and
			// TabController.instance are set to null.
			if(tabController.bookmarkTab != null)
				ServiceViewManager.getInstance().removeView(tabController.bookmarkTab);
			if(tabController.shareTab != null)
				ServiceViewManager.getInstance().removeView(tabController.shareTab);
			if(tabController.closeTab != null)
				ServiceViewManager.getInstance().removeView(tabController.closeTab);
			if(tabController.dimLayer != null)
				ServiceViewManager.getInstance().removeView(tabController.dimLayer);
			tabController.bookmarkTab = null;
			tabController.shareTab = null;
			tabController.closeTab = null;
			tabController.dimLayer = null;
			
			TabController.instance = null;
		}
		
		{
			// web page rack
			WebPageRack webPageRack = WebPageRack.getInstance();
			webPageRack.setVisibility(View.INVISIBLE);
			// The rack's frame and web page list are emptied before its window is removed, so no
			// page views stay attached to it.
			webPageRack.mainFrame.removeAllViews();
			webPageRack.webPages.clear();
			ServiceViewManager.getInstance().removeView(webPageRack);
			WebPageRack.instance = null;
		}
		
		{
			// coin scroller
			CoinScroller coinScroller = CoinScroller.getInstance();
			ServiceViewManager.getInstance().removeView(coinScroller);
			CoinScroller.instance = null;
		}
		
		{
			// frontier location view
			FrontierCoinView frontierCoin = FrontierCoinView.getInstance();
			ServiceViewManager.getInstance().removeView(frontierCoin);
			FrontierCoinView.instance = null;
		}
		
		{
			OverlayState.reset();
		}
		
		MainApplication.getInstance().stopService(new Intent(MainApplication.getInstance(), ServiceViewManager.class));
		// Only overlayShown is cleared here, after the service stop; transitioning is left
		// unchanged.
		overlayShown = false;	
	}
	
	/**
	 * Inserts the url as a new coin at the scroller's centre index, routed by overlayShown and
	 * transitioning.
	 */
	public final void addCoin(final String url, final boolean privateMode) {
		if(overlayShown || transitioning) {
			if(!transitioning) {
				insertCoin(url, privateMode);
			} else {
				// The delayed branch calls insertCoin once after 1000 ms without checking the
				// flags again.
				new Handler().postDelayed(new Runnable() {
					@Override public final void run() {
						insertCoin(url, privateMode);
					}
				}, 1000);
			}
		} else {
			transitioning = true;
			show(new Callback() {
				@Override public final void onReady() {
					insertCoin(url, privateMode);
					transitioning = false;
				}
			});
		}
	}
	/**
	 * Unlike the append paths, this insert is animated and also shows the centre web page and
	 * expands the scroller.
	 */
	private static void insertCoin(final String url, final boolean privateMode) {
		WebCoinView coinView = new WebCoinView(url, privateMode);
		CoinScroller sv = CoinScroller.getInstance();
		
		final int centerIdx_ = sv.getCenterIndex();
		// A centre index of -1 becomes 0; the animation then uses the position addCoinAt returns
		// rather than this index.
		int centerIdx = centerIdx_ == -1 ? 0 : centerIdx_;
		final int insertPos = sv.addCoinAt(coinView, centerIdx);
        sv.layoutCoins();
		sv.animateInsert(coinView, insertPos);
		sv.updateContainerWidth();
		
		FrontierCoinView frontierCoin = FrontierCoinView.getInstance();
		// The count is read after the add, so it includes the new coin.
		frontierCoin.setCount(sv.getCoinCount());
		
		WebPageRack.getInstance().showCenterWebPage();
		CoinScroller.getInstance().expand();
		// showAll is skipped when ServiceViewManager has no instance.
		if(ServiceViewManager.getInstance() != null) {
			ServiceViewManager.getInstance().showAll();
		}
	}
	
	/**
	 * Appends rather than inserting at the centre, then scrolls the new coin into the centre.
	 */
	public final void addUniqueCoin(final String url, final boolean privateMode) {
		if (overlayShown || transitioning) {
			if (!transitioning) {
				// The duplicate-url check applies here and on the delayed path. The first-show
				// path inserts without it.
				if (!CoinScroller.getInstance().isLinkOpen(url)) {
					insertCoinAndScroll(url, privateMode);
				}
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public final void run() {
						if (!CoinScroller.getInstance().isLinkOpen(url))
							insertCoinAndScroll(url, privateMode);
					}
				}, 1000);
			}
		} else {
			transitioning = true;
			show(new Callback() {
				@Override
				public final void onReady() {
					insertCoinAndScroll(url, privateMode);
					transitioning = false;
				}
			});
		}
	}
	
	/**
	 * The index is read right after addCoin, before the posted scroll runs.
	 */
	private void insertCoinAndScroll(final String url, final boolean privateMode) {
		WebCoinView coinView = new WebCoinView(url, privateMode);
		CoinScroller.getInstance().addCoin(coinView);
		
		// Only the first coin restores the frontier coin's position.
		if(CoinScroller.getInstance().getCoinCount() == 1) {
			FrontierCoinView.getInstance().restorePosition();
		}

		final int index = CoinScroller.getInstance().indexOf(coinView);
		
		if(ServiceViewManager.getInstance() != null) {
			android.os.Handler handler = new android.os.Handler();
			// The post runs after this method returns, so after the showAll call below, which
			// happens first on the same thread; the frontier coin is refreshed only in frontier
			// mode with OverlayState in COINS mode.
			handler.post(new Runnable() {
				@Override public final void run() {
					CoinScroller.getInstance().setScrollXCenter(index);
					
					if(CoinScroller.getInstance().getFrontierMode() && OverlayState.getInstance().mode == OverlayState.Mode.COINS)
						FrontierCoinView.getInstance().refresh();
				}
			});
			ServiceViewManager.getInstance().showAll();
		}
	}
	
	/**
	 * Like insertCoinAndScroll but for a WebView transport and with no scrolling; on the first
	 * coin the frontier view is refreshed before its position is restored.
	 */
	private static void insertTransportCoin(final WebView.WebViewTransport transport, boolean privateMode) {
		WebCoinView coinView = new WebCoinView(transport, privateMode);
		CoinScroller.getInstance().addCoin(coinView);
		
		if(CoinScroller.getInstance().getCoinCount() == 1) {
			FrontierCoinView.getInstance().refresh();
			FrontierCoinView.getInstance().restorePosition();
		}
		
		if(ServiceViewManager.getInstance() != null) {
			ServiceViewManager.getInstance().showAll();
		}
	}
	
	/**
	 * Adds the url after the centre coin when coins already exist; with none it hands over to
	 * addUniqueCoin.
	 */
	public final void addCoinLast(final String url, final boolean privateMode) {
		if (overlayShown || transitioning) {
			if (!transitioning) {
				appendCoin(url, privateMode);
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public final void run() {
						appendCoin(url, privateMode);
					}
				}, 1000);
			}
		} else {
			transitioning = true;
			show(new Callback() {
				@Override
				public final void onReady() {
					appendCoin(url, privateMode);
					transitioning = false;
				}
			});
		}
	}
	
	private void appendCoin(String url, boolean privateMode) {
		if (CoinScroller.getInstance().getCoinCount() == 0) {
			// On the first-show path this call runs inside onReady while transitioning is still
			// true, so addUniqueCoin takes its delayed branch: the coin appears about 1000 ms
			// later and is skipped if isLinkOpen reports the url open.
			addUniqueCoin(url, privateMode);
		} else {
			WebCoinView coinView = new WebCoinView(url, privateMode);
			CoinScroller.getInstance().insertCoinAfterCenter(coinView);
		}
		if (ServiceViewManager.getInstance() != null) {
			ServiceViewManager.getInstance().showAll();
		}
	}
	
	/**
	 * The coin count is checked first: with coins present the transport coin goes straight in
	 * after the centre coin, whatever the flags say; only an empty scroller goes through the show
	 * and transitioning routing.
	 */
	public final void addCoin(final WebView.WebViewTransport transport, final boolean privateMode) {
		if(CoinScroller.getInstance().getCoinCount() == 0) {
			if(overlayShown || transitioning) {
				if(!transitioning) {
					insertTransportCoin(transport, privateMode);
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override public final void run() {
							insertTransportCoin(transport, privateMode);
						}
					}, 1000);
				}
			} else {
				transitioning = true;
				show(new Callback() {
					@Override public final void onReady() {
						insertTransportCoin(transport, privateMode);
						transitioning = false;
					}
				});
			}
		} else {
			WebCoinView coinView = new WebCoinView(transport, privateMode);
			CoinScroller.getInstance().insertCoinAfterCenter(coinView);
		}
		// Runs for both branches, so on the immediate branch showAll runs twice, and on the
		// delayed or show paths it runs before the coin exists.
		if(ServiceViewManager.getInstance() != null) {
			ServiceViewManager.getInstance().showAll();
		}
	}

}

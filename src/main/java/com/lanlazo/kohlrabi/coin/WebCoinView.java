/*
 * A coin view that owns one browser page, created either from a WebViewTransport that receives the
 * new web view or from a starting URL. createWebPage builds a WebPageRoot and hooks its callbacks,
 * which drive the back arrow, the URL history and the icon and progress. When the coin is the
 * center of CoinScroller, the icon and progress are copied to FrontierCoinView as well. A
 * touch-down on the center coin enters frontier mode, while a tap on a side coin makes it the
 * center. Detaching resets the web view, unlinks the page from WebPageRack and ends a download
 * started from this page.
 */
package com.lanlazo.kohlrabi.coin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.AnalyticsTracker;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.webpage.PageWebView;
import com.lanlazo.kohlrabi.webpage.WebPageCallback;
import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.lanlazo.kohlrabi.webpage.download.DownloadHelper;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;

import java.util.ArrayList;

public final class WebCoinView extends CoinView {
    /**
     * Stays null until createWebPage runs, and is set back to null when the coin is detached, so
     * readers must check for null.
     */
    private WebPageRoot webPage = null;

    private FrameLayout backArrowContainer;
    private ImageView backArrow = null;

    /**
     * Set only by the transport constructor; each web view that createWebPage builds is handed out
     * through it.
     */
    private WebView.WebViewTransport webViewTransport = null;

    /**
     * Passed to every WebPageRoot this coin builds.
     */
    boolean privateMode;

    /**
     * The first URL of the current navigation run, which is reset whenever a URL change arrives
     * while no navigation is pending.
     */
    private String startUrl;
    private ArrayList<String> urlHistory;
    /**
     * True from a URL change until the next load start, so that redirects in between are added to
     * the same run.
     */
    private boolean pendingNavigation = false;

    /**
     * Replaced by the old page's last URL when createWebPage rebuilds the page, so the new page
     * carries on from where the old one was.
     */
    private String initialUrl = null;

    /**
     * Refuses a move only when both timestamps are recorded (not -1) and rotation was under 3000
     * ms ago and hiding under 4500 ms ago; rotated 1000 ms and hidden 2000 ms ago gives a toast
     * and false, while hidden 5000 ms ago passes.
     */
    static boolean checkMoveAllowed() {
        long lastRotatedTime = WebPageRack.getInstance().getLastRotateTime();
        long hiddenTime = TabController.getInstance().hideTimestamp;

        final boolean disallowed;
        if (lastRotatedTime != -1 && hiddenTime != -1) {
            long timeSinceRotation = TimeUtil.getInstance().getTimeMillis() - lastRotatedTime;
            long timeSinceHidden = TimeUtil.getInstance().getTimeMillis() - hiddenTime;

            disallowed = ( timeSinceRotation < 3000 && timeSinceHidden < 4500 );
        } else {
            disallowed = false;
        }

        if (disallowed) {
            Toast.makeText(MainApplication.getInstance(), StringResources.getInstance().getString(R.string.toast_move_coin_failed), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    // WebViewTransport를 넘겨주면서 생성된 코인.
    public WebCoinView(WebView.WebViewTransport transport, boolean privateMode) {
        // Both constructors share this setup and differ only in whether the transport or
        // initialUrl is set.
        super(ServiceViewManager.getInstance(), R.drawable.tab_bg_1);
        webViewTransport = transport;
        this.privateMode = privateMode;

        initArrowView();
        setupTouchListener();
        setupClickListener();

        AnalyticsTracker.getInstance().sendScreenView("browser");
    }

    // initialUrl로 생성된 코인.
    public WebCoinView(String initialUrl, boolean privateMode) {
        super(ServiceViewManager.getInstance(), R.drawable.tab_bg_1);
        this.initialUrl = initialUrl;
        this.privateMode = privateMode;

        initArrowView();
        setupTouchListener();
        setupClickListener();

        AnalyticsTracker.getInstance().sendScreenView("browser");
    }

    public final String getStartUrl() {
        return startUrl;
    }

    private void initArrowView() {
        // The arrow is inflated without a parent and then added as a child of this coin;
        // createWebPage hides it until a page load shows there is history to go back to.
        backArrowContainer = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.coin_back_arrow, null);
        backArrow = (ImageView) backArrowContainer.findViewById(R.id.iv_back_arrow);

        addView(backArrowContainer);
    }

    public final WebPageRoot createWebPage() {
        // The arrow stays hidden until the new page reports a load start.
        setBackArrowVisibility(INVISIBLE);

        if (webPage != null) {
            initialUrl = webPage.webView.getLastURL();
        }

        webPage = new WebPageRoot(getContext(), initialUrl, privateMode);

        webPage.webView.setEventListener(new WebPageCallback() {
            @Override
            public final void onLoadStart() {
                if (webPage == null) {
                    return;
                }
                PageWebView webView = webPage.webView;
                if (webView == null) {
                    return;
                }

                // Steps back past the redirects of the current load; with 2 redirects the offset
                // is -3, and the arrow shows only if history reaches 3 entries back.
                setBackArrowVisibility(webView.canGoBackOrForward(-(webView.getLastRedirectedCount() + 1)) ? VISIBLE : INVISIBLE);
                // Ends the pending run, so the next URL change starts a new history.
                pendingNavigation = false;
            }

            @Override
            public final void onUrlChanged(String newUrl) {
                // A URL already seen in this run, such as a redirect looping back, leaves the
                // history and startUrl as they are.
                if (urlHistory != null) {
                    for (String prevUrl : urlHistory) {
                        if (newUrl.equals(prevUrl)) {
                            return;
                        }
                    }
                }

                // With no navigation pending this URL begins a new run: for A redirecting to B, A
                // sets startUrl and B is only appended, until onLoadStart clears the pending flag.
                if (!pendingNavigation) {
                    urlHistory = new ArrayList<String>();
                    startUrl = newUrl;
                }

                // urlHistory cannot be null here, because pendingNavigation only becomes true
                // after a list has been created.
                urlHistory.add(newUrl);
                pendingNavigation = true;
            }

            @Override
            public final void onLoadFinish() {
                WebCoinView coin = WebCoinView.this;
                // FrontierCoinView mirrors the icon and progress of the center coin, so each update is
                // copied to it as well.
                if (CoinScroller.getInstance().isCenter((View) coin)) {
                    // A finished load puts back the default tab icon.
                    FrontierCoinView.getInstance().setIconResource(R.drawable.ic_tab_default);
                }

                WebCoinView.this.setIconResource(R.drawable.ic_tab_default);
            }

            @Override
            public final void onTitleChanged(String newTitle) {
                // The favicon is looked up in PageInfoCache using the title as the key.
                String faviconUrl = PageInfoCache.getInstance().getFavicon(newTitle);

                WebCoinView coin = WebCoinView.this;
                if (CoinScroller.getInstance().isCenter((View) coin)) {
                    FrontierCoinView.getInstance().setIconUrl(faviconUrl);
                }

                WebCoinView.this.setIconUrl(faviconUrl);
            }

            @Override
            public final void onProgressChanged(float progress) {
                WebCoinView coin = WebCoinView.this;
                if (CoinScroller.getInstance().isCenter((View) coin)) {
                    // Progress is mirrored the same way as the icon.
                    FrontierCoinView.getInstance().setProgress(progress);
                }

                WebCoinView.this.setProgress(progress);
            }
        });

        // getWebPageRoot returns the page just assigned, so its web view is the one handed out
        // through the transport.
        if (webViewTransport != null) {
            WebView webView = getWebPageRoot().webView;
            webViewTransport.setWebView(webView);
        }

        return webPage;
    }

    private void setBackArrowVisibility(final int visibility) {
        if (backArrow != null) {
            backArrow.setVisibility(visibility);
        }
    }

    public final WebPageRoot getWebPageRoot() {
        return webPage;
    }

    /**
     * Returns null when there is no page or no web view, for example after the coin has been
     * detached.
     */
    public final String getLastUrl() {
        if (webPage != null) {
            PageWebView webView = webPage.webView;
            if (webView != null) {
                return webView.getLastURL();
            }
        }

        return null;
    }

    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View view) {
                // Outside frontier mode, and while FrontierCoinView is not busy, tapping a side coin
                // makes it the center.
                if (!CoinScroller.getInstance().getFrontierMode()) {
                    if (!FrontierCoinView.getInstance().busy) {
                        if (!CoinScroller.getInstance().isCenter(view)) {
                            CoinScroller.getInstance().setCenter(view);
                        }
                    }
                }
            }
        });
    }

    private void setupTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacts only to touch-down on the center coin, outside frontier mode, while
                // FrontierCoinView is idle and a move is allowed.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (CoinScroller.getInstance().isCenter(view)) {
                        if (!CoinScroller.getInstance().getFrontierMode()) {
                            if (!FrontierCoinView.getInstance().busy) {
                                if (checkMoveAllowed()) {
                                    // The coin is hidden and the tab list is shown before frontier
                                    // mode takes over.
                                    setVisibility(INVISIBLE);
                                    TabController.getInstance().showTabs();

                                    CoinScroller scroller = CoinScroller.getInstance();
                                    // The flag is set only at the end of this block, so a second
                                    // touch-down does not redo the setup.
                                    if (!scroller.frontierMode) {
                                        FrontierCoinView.getInstance().refresh();

                                        // -1 in both coordinates means no touch-down point is
                                        // recorded. Otherwise FrontierCoinView is centered on that point:
                                        // a touch at (300, 800) with height 100 places it at (250,
                                        // 750).
                                        if (scroller.touchDownX != -1 || scroller.touchDownY != -1) {
                                            int coinHeight = CoinDimens.getInstance().getCoinHeight();

                                            int positionX = scroller.touchDownX - coinHeight / 2;
                                            int positionY = scroller.touchDownY - coinHeight / 2;

                                            FrontierCoinView.getInstance().setPosition(positionX, positionY);
                                        }

                                        // Running animations are cleared before the center coin is
                                        // hidden and the page rack is closed.
                                        scroller.clearAnimations();
                                        scroller.hideCenter();

                                        WebPageRack.getInstance().hideRack();

                                        scroller.frontierMode = true;
                                    }

                                    // The overlay is centered horizontally at the top: a 1080 px
                                    // screen with a 100 px coin puts it at x = 490.
                                    OverlayState.getInstance().setModeAndPosition(OverlayState.Mode.CENTER, (ScreenMetrics.getInstance().getScreenWidth() - CoinDimens.getInstance().getCoinHeight()) / 2, 0);
                                }
                            }
                        }
                    }
                }

                // The event is never consumed, so the view's own touch handling and the click
                // listener still receive it.
                return false;
            }
        });
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the superclass detach; the web view is reset before the page is unlinked from
        // the rack.
        if (webPage != null) {
            PageWebView webView = webPage.webView;
            if (webView != null) {
                // 이 시점에 웹페이지를 정리한다.
                webView.reset();
            }
        }

        // 이 시점에 WebPageRack와의 연결을 정리한다.
        if (ServiceViewManager.getInstance() != null) {
            WebPageRack rack = WebPageRack.getInstance();
            WebPageRoot webPageRoot = getWebPageRoot();
            // Views are removed from the rack only when it holds pages and this coin has one.
            if (rack.webPages.size() != 0 && webPageRoot != null) {
                // The page's title layout and root view are removed from the rack's frames before
                // the page leaves the rack's list.
                rack.titleFrame.removeView(webPageRoot.controller.layout);
                rack.mainFrame.removeView(webPageRoot.root);
                rack.webPages.remove(webPageRoot);
            }
        }

        // 이 문서가 다운로드 중인 상태에서 삭제되면 다운로드 상태를 해제한다.
        if (DownloadHelper.getInstance().downloading) {
            // This check compares against this.webPage, so it must run before the reference is
            // cleared below.
            if (DownloadHelper.getInstance().sendingPage.equals(this.webPage)) {
                DownloadHelper.getInstance().downloading = false;
            }
        }

        // WebPage와의 레퍼런스를 삭제한다.
        webPage = null;
    }
}

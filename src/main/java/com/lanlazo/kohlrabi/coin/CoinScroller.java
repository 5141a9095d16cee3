/*
 * Shows open pages as a horizontal strip of coin views, placed by left margins that begin at
 * sideMargin so the first and last coins can reach the screen center. The scroll position picks
 * the center coin and how far each coin shrinks, and once scrolling stops while expanded the
 * center coin's page is shown in WebPageRack. In frontier mode the strip is collapsed behind
 * FrontierCoinView and touches go to a CoinTouchListener; expand() and hide() switch modes by
 * animating the overlay window through the shared animator field. Removals slide neighbouring
 * coins over, guarded by the animating flag.
 */
package com.lanlazo.kohlrabi.coin;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.FrameLoop;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.SlideAnimation;
import com.lanlazo.kohlrabi.util.SnackbarOverlay;
import com.lanlazo.kohlrabi.util.SnackbarOverlayFrame;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.ViewMoveAnimator;
import com.lanlazo.kohlrabi.webpage.PageWebView;
import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfo;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;

import java.util.ArrayList;

public final class CoinScroller extends HorizontalScrollView {
    /**
     * Screen and coin sizes in pixels, cached by updateDimens() and refreshed by relayout() after
     * an orientation change; every margin, scroll target and scale below is computed from them.
     */
    private int screenWidth;
    private int coinWidth;
    private int coinHeight;
    /**
     * Gap before coin 0 so its center can sit at the screen center: with a 1080 px screen and 216
     * px coins it is (1080 - 216) / 2 = 432.
     */
    private int sideMargin;

    /**
     * Single shared strip, created on the first getInstance() call; the constructor uses
     * ServiceViewManager's instance as its context.
     */
    static CoinScroller instance = null;
    /**
     * True while the strip is collapsed into FrontierCoinView; expand(), showCenter() and
     * removeCenterDelayed() clear it, while dismiss() and clearAll() set it again.
     */
    boolean frontierMode = true;

    /**
     * Set by fling() and read and cleared by the runnable posted on ACTION_UP, so a fling is not
     * followed by a snap to the nearest coin.
     */
    private boolean         flinging        = false;
    /**
     * The window-move loop now running; animateTo() and spreadCoins() end the previous one with
     * notifyFinished() before replacing it, and their end listeners reset it to null.
     */
    private FrameLoop       animator        = null;
    int touchDownX = -1, touchDownY = -1;
    /**
     * Idle detection after scrolling: onScrollChanged() sets scrolled, and each timer tick clears
     * it until a tick finds it already clear.
     */
    CountDownTimer          scrollTimer     = null;
    boolean                 scrolled        = false;

    /**
     * Receives every intercepted touch while in frontier mode, with FrontierCoinView passed as the
     * touched view.
     */
    private CoinTouchListener touchListener = new CoinTouchListener(true);
    /**
     * Orientation at the last layout, compared in show() and onConfigurationChanged() to decide
     * whether relayout() is needed.
     */
    private int orientation;

    /**
     * Lazily creates the strip; later calls return the same object.
     */
    public static CoinScroller getInstance() {
        if (instance == null) {
            instance = new CoinScroller();
        }
        return instance;
    }

    /**
     * The scroll view's only child; its children are WebCoinView instances whose child index is
     * their position in the strip and the index passed to WebPageRack.
     */
    protected FrameLayout coinContainer;

    /**
     * The orientation is recorded here so that show() and onConfigurationChanged() call
     * relayout() only when it has actually changed.
     */
    public CoinScroller() {
        super(ServiceViewManager.getInstance());
        Configuration configuration = getResources().getConfiguration();
        orientation = configuration.orientation;
        // Sizes must be cached before any coin is added, since addCoinAt() reads coinWidth,
        // coinHeight and sideMargin.
        updateDimens();

        coinContainer = new FrameLayout(ServiceViewManager.getInstance());
        // Anchored bottom-left with wrap content; its width is later set explicitly by
        // updateContainerWidth().
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT);
        coinContainer.setLayoutParams(params);
        addView(coinContainer);

        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Puts the overlay window back at (0, 0) at full screen width, then recomputes sizes, margins
     * and container width in that order, since layoutCoins() and updateContainerWidth() read the
     * freshly cached sizes. Does nothing when there is no manager or no window params for this
     * view.
     */
    private void relayout() {
        ServiceViewManager manager = ServiceViewManager.getInstance();
        if (manager == null) return;

        WindowManager.LayoutParams layoutParams = ServiceViewManager.getLayoutParams(this);
        if (layoutParams == null) return;

        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = ScreenMetrics.getInstance().getScreenWidth();
        manager.updateView(this, layoutParams);

        updateDimens();
        layoutCoins();
        updateContainerWidth();
    }

    /**
     * Casts the child at index; callers keep index below getCoinCount().
     */
    private WebCoinView coinAt(int index) {
        return (WebCoinView) coinContainer.getChildAt(index);
    }

    /**
     * Returns true and shows a toast when any coin's start URL, or its web view's current or
     * original URL, equals url. A null url counts as open without a toast, and coins with no web
     * page root or web view are skipped even if their start URL matches.
     */
    public final boolean isLinkOpen(String url) {
        if (url == null) return true;
        boolean found = false;
        for (int i = 0; i < getCoinCount(); i++) {
            WebPageRoot root = coinAt(i).getWebPageRoot();
            PageWebView p = root == null ? null : root.webView;
            if (p == null) continue;
            if (url.equals(coinAt(i).getStartUrl()) ||
                url.equals(p.getUrl()) || url.equals(p.getOriginalUrl())) {
                found = true;
                break;
            }
        }
        if (found) {
            Context context = getContext();
            Toast.makeText(context, StringResources.getInstance().getString(R.string.toast_link_already_open),
                    Toast.LENGTH_SHORT).show();
        }
        return found;
    }

    /**
     * coinWidth and coinHeight come from CoinDimens and so follow the current density; sideMargin
     * is derived last because it needs both the new screen width and the new coin width.
     */
    private void updateDimens() {
        screenWidth = ScreenMetrics.getInstance().getScreenWidth();
        coinWidth = CoinDimens.getInstance().getCoinWidth();
        coinHeight = CoinDimens.getInstance().getCoinHeight();
        sideMargin = (screenWidth - coinWidth) / 2;
    }

    /**
     * Sets each coin's left margin to its slot (sideMargin + i * coinWidth) and gives only the
     * last coin a right margin of sideMargin, then rescales all coins for the current scroll. Call
     * it after any add, insert or removal, because child indices shift while old margins stay.
     */
    final void layoutCoins() {
        int count = coinContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) coinContainer.getChildAt(i).getLayoutParams();
            params.leftMargin = sideMargin + i * coinWidth;
            if (count - 1 == i) {
                params.rightMargin = sideMargin;
            } else {
                params.rightMargin = 0;
            }
        }
        updateScales(getScrollX());
    }

    final void updateContainerWidth() {
        ViewGroup.LayoutParams params = coinContainer.getLayoutParams();
        // One slot per coin, one extra slot and both side margins: 3 coins of 216 px with 432 px
        // margins give 648 + 216 + 864 = 1728.
        params.width = coinContainer.getChildCount() * coinWidth + coinWidth + sideMargin * 2;
        coinContainer.setLayoutParams(params);
    }

    /**
     * Scales each coin from its laid-out slot, not its animated position; screenCenter is the left
     * edge a centered coin would have. With a 1080 px screen, 216 px coins and scrollX 0 that is
     * 540 - 108 = 432, exactly coin 0's slot.
     */
    private void updateScales(int scrollX) {
        float screenCenter = (screenWidth / 2 + scrollX - (coinWidth / 2));
        int count = coinContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            applyScale(coinContainer.getChildAt(i), screenCenter, sideMargin + i * coinWidth);
        }
    }

    public final int getCoinCount() {
        return coinContainer.getChildCount();
    }

    public final WebCoinView getCoinAt(int index) {
        return (WebCoinView) coinContainer.getChildAt(index);
    }

    /**
     * Null when the strip has no coins.
     */
    public final WebCoinView getCenterCoin() {
        View center = getCenterView();
        return (center == null) ? null : (WebCoinView) center;
    }

    /**
     * Maps getCenterIndex() to its view, with -1 giving null.
     */
    private View getCenterView() {
        int centerIndex = getCenterIndex();
        return (centerIndex == -1) ? null : coinContainer.getChildAt(centerIndex);
    }

    public final boolean getFrontierMode() {
        return frontierMode;
    }

    /**
     * Only acts in frontier mode with the overlay shown. The strip window is first placed so its
     * middle lines up with the frontier coin, then the frontier coin is parked at the top center
     * and hidden, the coins are shown with leftover animations cleared, and a posted spreadCoins()
     * slides the window to (0, 0).
     */
    public final void expand() {
        if (!frontierMode || !CoinManager.isOverlayShown()) return;

        ServiceViewManager manager = ServiceViewManager.getInstance();
        if (manager != null) {
            WindowManager.LayoutParams layoutParams =
                    ServiceViewManager.getLayoutParams(this);
            if (layoutParams != null) {
                WindowManager.LayoutParams coinParams =
                        ServiceViewManager.getLayoutParams(FrontierCoinView.getInstance());
                if (coinParams != null) {
                    layoutParams.width = ScreenMetrics.getInstance().getScreenWidth();
                    layoutParams.y = coinParams.y;
                    // The frontier coin's size is taken as coinHeight: a coin at x 100 with
                    // coinHeight 192 and window width 1080 gives 100 + 96 - 540 = -344.
                    layoutParams.x = coinParams.x + CoinDimens.getInstance().getCoinHeight() / 2
                            - layoutParams.width / 2;
                    manager.updateView(this, layoutParams);
                }
            }
        }
        FrontierCoinView.getInstance().setPosition(
                (ScreenMetrics.getInstance().getScreenWidth() - CoinDimens.getInstance().getCoinHeight()) / 2, 0);
        FrontierCoinView.getInstance().hide();
        show();
        clearAnimations();
        final Handler h = new Handler();
        // Posted, so spreadCoins() starts after show() and clearAnimations() have taken effect.
        h.post(new Runnable() {
            @Override public void run() {
                spreadCoins();
            }
        });
        WebPageRack.getInstance().showCenterWebPage();
        // From here on, touches scroll the strip instead of going to touchListener, and the scroll
        // timer may show center pages.
        frontierMode = false;
    }

    /**
     * Collapses the strip back into the frontier coin. With coins present, the frontier coin
     * animates from its current window position to the saved last position, OverlayState records
     * COINS mode there, the center coin is hidden, and a posted animateTo() pulls the strip toward
     * the same point and makes it invisible when that move ends. With no coins the strip is just
     * made invisible. The rack is hidden either way.
     */
    final void hide() {
        if (CoinScroller.getInstance().getCoinCount() > 0) {
            // Final copies of the saved position for the posted runnable below.
            final int lastX = AppSettings.getInstance().getLastCoinX();
            final int lastY = AppSettings.getInstance().getLastCoinY();
            FrontierCoinView.getInstance().refresh();
            FrontierCoinView frontierView = FrontierCoinView.getInstance();

            WindowManager.LayoutParams layoutParams = ServiceViewManager.getLayoutParams(frontierView);
            if (layoutParams != null) {
                int targetX = AppSettings.getInstance().getLastCoinX();
                int targetY = AppSettings.getInstance().getLastCoinY();
                OverlayState.getInstance().setModeAndPosition(OverlayState.Mode.COINS, targetX, targetY);
                new FrameLoop(new ViewMoveAnimator(layoutParams.x, layoutParams.y,
                        targetX, targetY,
                        .5F, 1.5F,
                        new FrontierCoinView.FrontierToCoinListener(frontierView))
                        , frontierView).start();
            }
            hideCenter();
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override public void run() {
                    animateTo(lastX, lastY);
                }
            });
        }
        else {
            setVisibility(INVISIBLE);
        }
        WebPageRack.getInstance().hideRack();
    }

    /**
     * Only acts while expanded, collapsing the strip and returning to frontier mode.
     */
    public final void dismiss() {
        if (!frontierMode) {
            hide();
            frontierMode = true;
        }
    }

    /**
     * Drops fill-after translations left by earlier animations so every coin is drawn at its
     * laid-out slot again; a null container is tolerated.
     */
    final void clearAnimations() {
        if (coinContainer != null) {
            for (int i = 0; i < coinContainer.getChildCount(); i++) {
                coinContainer.getChildAt(i).clearAnimation();
            }
        }
    }

    /**
     * Does nothing without coins. If the strip is not visible it calls expand() first, which
     * itself only acts in frontier mode with the overlay shown; then the center coin is made
     * visible, its page shown and frontier mode cleared.
     */
    public final void showCenter() {
        View center = getCenterView();
        if (center != null) {
            if (getVisibility() != View.VISIBLE) {
                expand();
            }
            center.setVisibility(VISIBLE);
            WebPageRack.getInstance().showCenterWebPage();
            frontierMode = false;
        }
    }

    /**
     * Hides only the center coin's view; show() makes all coins visible again.
     */
    public final void hideCenter() {
        View center = getCenterView();
        if (center != null) {
            center.setVisibility(INVISIBLE);
        }
    }

    /**
     * Moves the strip window so its middle lands on a frontier coin whose left edge is at (x, y),
     * and makes the strip invisible once that move ends uncanceled. Meanwhile every other coin
     * translates onto the center coin's x over 366 ms and stays there, so the strip visibly folds
     * into one coin.
     */
    public final void animateTo(int x, int y) {
        WindowManager.LayoutParams layoutParams =
                ServiceViewManager.getLayoutParams(this);
        if (layoutParams != null) {
            // Same conversion as expand(): x 100, coinHeight 192 and screen width 1080 give 100 +
            // 96 - 540 = -344.
            x = CoinDimens.getInstance().getCoinHeight() / 2 + x - ScreenMetrics.getInstance().getScreenWidth() / 2;

            if (animator != null) {
                // A move still running is ended before it is replaced.
                animator.notifyFinished();
            }

            animator = new FrameLoop(new ViewMoveAnimator(
                    layoutParams.x, layoutParams.y,
                        x, y,
                        0.4F, 1.5F,
                        new ViewMoveAnimator.AnimationEndListener() {
                            @Override
                            public void onEnd(View self, boolean canceled) {
                                animator = null;
                                // A canceled move leaves the strip's visibility as it is.
                                if (!canceled) {
                                    setVisibility(INVISIBLE);
                                }
                            }
                        }), this);

            View centerCoin = getCenterView();

            if (centerCoin != null) {
                for (int i = 0; i < coinContainer.getChildCount(); i++) {
                    View v = coinContainer.getChildAt(i);
                    // Each other coin's offset is the center coin's x minus its own slot: with no
                    // translation on the center coin, a coin two slots to its left moves right by
                    // 2 * coinWidth.
                    if (v != centerCoin) {
                        // animate and then keep the result.
                        TranslateAnimation a = new TranslateAnimation(0,
                                (int) (centerCoin.getX() - (sideMargin + i * coinWidth)),
                                0, 0);
                        a.setDuration(366);
                        a.setFillAfter(true);
                        v.startAnimation(a);
                    }
                }
            }
            animator.start();
        }
    }

    /**
     * Reverse of animateTo(): the window moves from wherever it is to (0, 0), and each other coin
     * starts at the center coin's x and translates back to its own slot over 366 ms. When the move
     * ends uncanceled, relayout() resets window, sizes and margins and the strip is made visible.
     */
    public final void spreadCoins() {
        ServiceViewManager manager = ServiceViewManager.getInstance();
        if (manager == null) return;

        WindowManager.LayoutParams layoutParams =
                ServiceViewManager.getLayoutParams(this);
        if (layoutParams == null) return;

        final int x;
        final int y;

        final int orgX = layoutParams.x;
        final int orgY = layoutParams.y;

        // The expanded strip sits at the top-left corner, matching the position relayout() sets.
        x = 0;
        y = 0;

        if (animator != null) {
            animator.notifyFinished();
        }

        animator = new FrameLoop(new ViewMoveAnimator(
                orgX, orgY,
                x, y,
                0.4F, 1.5F,
                new ViewMoveAnimator.AnimationEndListener() {
                    @Override
                    public void onEnd(View v, boolean canceled) {
                        animator = null;
                        if (!canceled) {
                            ServiceViewManager manager = ServiceViewManager.getInstance();
                            if (manager == null) return;

                            int coords[] = new int[2];
                            CoinScroller scroller = CoinScroller.getInstance();
                            scroller.getLocationOnScreen(coords);

                            getCenterCoin().getWebPageRoot();
                            relayout();
                            setVisibility(VISIBLE);
                        }
                    }
                }), this);

        animator.start();

        View centerCoin = getCenterView();

        if (centerCoin != null) {
            for (int i = 0, l = coinContainer.getChildCount(); i < l; i++) {
                View v = coinContainer.getChildAt(i);
                // Start offset mirrors animateTo(), so a coin folded onto the center coin unfolds
                // from there.
                if (v != centerCoin) {
                    // animate and then keep the result.
                    TranslateAnimation a = new TranslateAnimation(
                            (int) (centerCoin.getX() - (sideMargin + i * coinWidth)), 0,
                            0, 0);
                    a.setDuration(366);
                    a.setFillAfter(true);
                    v.startAnimation(a);
                }
            }
        }
    }

    /**
     * Inserts at index with a fixed coinWidth by coinHeight frame and a left margin for that slot;
     * later children shift up one index but keep their old margins until layoutCoins() runs.
     * Returns index unchanged.
     */
    final int addCoinAt(WebCoinView coin, int index) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(coinWidth, coinHeight,
                Gravity.LEFT | Gravity.TOP);
        params.leftMargin = sideMargin + index * coinWidth;
        coinContainer.addView(coin, index, params);
        coinContainer.invalidate();
        return index;
    }

    /**
     * Appends at the end, then resets margins and container width; the rack gets a page at the
     * same index, which is the old count.
     */
    public final void addCoin(WebCoinView coin) {
        int count = coinContainer.getChildCount();
        addCoinAt(coin, count);
        layoutCoins();
        updateContainerWidth();
        FrontierCoinView.getInstance().setCount(getCoinCount());
        WebPageRack.getInstance().addWebPage(count);
    }

    /**
     * Inserts a coin right after the center coin.
     * Center coin doesn't change.
     */
    public final void insertCoinAfterCenter(WebCoinView coin) {
        int centerIndex = getCenterIndex();

        // With no coins there is no center (-1), and the coin goes in at index 0.
        int insertPos = addCoinAt(coin, centerIndex + 1);

        // Margins are reset before animateInsert() so the coins after the new one already sit in
        // their new slots and their -coinWidth start offset draws them in the old ones: with the
        // center at 2, the new coin lands at 3 and coins from 4 on slide one slot right.
        layoutCoins();
        animateInsert(coin, insertPos);
        updateContainerWidth();
        FrontierCoinView.getInstance().setCount(getCoinCount());
        WebPageRack.getInstance().addWebPage(insertPos);
    }

    /**
     * The new coin drops in from one coin height above and every later coin slides in from one
     * slot to the left, both over 333 ms and kept at their end.
     */
    final void animateInsert(WebCoinView coin, int index) {
        TranslateAnimation a = new TranslateAnimation(0, 0,
                -coinHeight, 0);
        a.setDuration(333);
        a.setFillAfter(true);
        coin.startAnimation(a);

        for (int i = index + 1, count = coinContainer.getChildCount(); i < count; i++) {
            View v = coinContainer.getChildAt(i);
            a = new TranslateAnimation(-coinWidth, 0, 0, 0);
            a.setDuration(333);
            a.setFillAfter(true);
            v.startAnimation(a);
        }
    }

    /**
     * Snapshot of the children, so removal animations keep working on fixed views while
     * coinContainer changes.
     */
    private ArrayList<View> getCoinViews() {
        ArrayList<View> coins = new ArrayList<>();
        for (int i = 0, count = coinContainer.getChildCount(); i < count; i++) {
            coins.add(coinContainer.getChildAt(i));
        }
        return coins;
    }

    /**
     * True while a removal animation runs; closeCenterCoin() and removeCenterDelayed() return at
     * once while it is set.
     */
    boolean animating = false;

    /**
     * Empties the strip, returns to frontier mode and asks CoinManager to remove the overlay.
     */
    public final void clearAll() {
        coinContainer.removeAllViews();
        frontierMode = true;
        CoinManager.getInstance().removeOverlay();
    }

    /**
     * Removes the center coin. If the strip is not on screen it is removed at once, and the center
     * page is shown only when OverlayState is in CENTER mode. If it is shown, the center coin
     * slides up by one coin height in 111 ms while its neighbours slide over, and the removal
     * happens when that animation ends.
     */
    public final void closeCenterCoin() {
        if (!isShown()) {
            final View center = getCenterView();
            if (center != null) {
                coinContainer.removeView(center);
                if (coinContainer.getChildCount() == 0) {
                    clearAll();
                } else {
                    if (OverlayState.getInstance().mode == OverlayState.Mode.CENTER) {
                        WebPageRack.getInstance().showCenterWebPage();
                    }
                    FrontierCoinView.getInstance().setCount(getCoinCount());
                    layoutCoins();
                }
            }
        } else {
            // Ignores the call while an earlier removal is still animating.
            if (animating) return;
            final View center = getCenterView();
            final int centerIndex = indexOfView(center);
            // No coins means no center and nothing to remove.
            if (centerIndex == -1) return;

            final ArrayList<View> coins = getCoinViews();

            TranslateAnimation a = new TranslateAnimation(
                    0, 0,
                    0, -coinHeight);
            a.setDuration(111);
            a.setFillAfter(true);

            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;

                    // Prefers the last visited URL and falls back to the start URL; the snackbar
                    // title is the cached page title, else that URL.
                    WebCoinView coin = (WebCoinView) center;
                    final String lastUrl = coin.getLastUrl() != null ?
                            coin.getLastUrl() : coin.getStartUrl();

                    String lastTitle = null;

                    PageInfo info = PageInfoCache.getInstance().getPageInfo(lastUrl);
                    if (info != null && info.title != null) {
                        lastTitle = info.title;
                    } else {
                        lastTitle = lastUrl;
                    }

                    // The undo snackbar appears only when the "Undo" setting is true, defaulting
                    // to false; its action adds a new coin for the same URL with the same private
                    // mode.
                    if (AppSettings.getInstance().getBoolean("Undo", false)) {
                        SnackbarOverlay snackbar = new SnackbarOverlay(ServiceViewManager.getInstance(), lastTitle);
                        snackbar.action = new SnackbarOverlay.SnackbarAction("UNDO", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CoinManager.getInstance().addCoin(lastUrl, coin.privateMode);
                            }
                        });
                        WindowManager.LayoutParams params = SnackbarOverlay.createOverlayParams(
                                WindowManager.LayoutParams.TYPE_TOAST, null);
                        snackbar.windowManager.addView(new SnackbarOverlayFrame(snackbar, snackbar.context), params);
                    }

                    // The view is removed only now, so it stays drawn for the whole slide-up.
                    coinContainer.removeView(center);
                    if (coinContainer.getChildCount() == 0) {
                        clearAll();
                        return;
                    } else {
                        WebPageRack.getInstance().showCenterWebPage();
                    }

                    // remove animations
                    for (int i = 0; i < coins.size(); i++) {
                        // Cancelling the fill-after slides before layoutCoins() keeps coins from
                        // being offset twice, once by the kept animation and once by their new
                        // margins.
                        View v = coins.get(i);
                        Animation a = v.getAnimation();
                        if (a != null) {
                            a.cancel();
                            v.setAnimation(null);
                        }
                    }
                    layoutCoins();
                    FrontierCoinView.getInstance().setCount(getCoinCount());
                }
            });

            center.startAnimation(a);

            // Dropping the center from the snapshot shifts later coins down one index, so the coin
            // that followed the center is now at centerIndex.
            coins.remove(center);

            // animate other coins
            int begin = 0, end = coins.size();
            final int left = -coinWidth, right = coinWidth, slide;
            // If the center was not last, the coins after it slide left by one slot; if it was
            // last, every coin before it slides right. With 5 coins and center 2, snapshot indices
            // 2 and 3 (originally 3 and 4) slide left; with center 4, indices 0 to 3 slide right.
            if (centerIndex < end) {
                slide = left;
                begin = centerIndex;
            } else {
                slide = right;
                end = centerIndex;
            }

            for (int i = begin; i < end; i++) {
                slideCoin(coins.get(i), slide);
            }
        }

    }

    /**
     * Immediate removal with no animation, undo or rack update; an emptied strip goes through
     * clearAll().
     */
    public final void removeCenterCoin() {
        final View center = getCenterView();
        if (center != null) {
            coinContainer.removeView(center);
            if (coinContainer.getChildCount() == 0) {
                clearAll();
            } else {
                FrontierCoinView.getInstance().setCount(getCoinCount());
                layoutCoins();
            }
        }

    }


    /**
     * Finds the first coin whose start URL, last URL, or web view's current or original URL equals
     * url; a null url instead picks the first coin with no last URL via getNullCoin(). After
     * removal an empty strip is cleared, otherwise the count and margins are refreshed.
     */
    public final void removeCoinByUrl(String url) {
        View view = null;
        if (url != null) {
            for (int i = 0; i < getCoinCount(); i++) {
                WebPageRoot root = coinAt(i).getWebPageRoot();
                PageWebView p = root == null ? null : root.webView;
                if (url.equals(coinAt(i).getStartUrl()) ||
                        url.equals(coinAt(i).getLastUrl()) ||
                        p != null && (url.equals(p.getUrl()) || url.equals(p.getOriginalUrl()))) {
                    view = coinAt(i);
                    break;
                }
            }
        } else {
            view = getNullCoin();
        }

        coinContainer.removeView(view);

        if (coinContainer.getChildCount() == 0) {
            clearAll();
        } else {
            FrontierCoinView.getInstance().setCount(getCoinCount());
            layoutCoins();
        }
    }

    /**
     * First coin whose last URL is null, or null when every coin has one.
     */
    public final WebCoinView getNullCoin() {
        for (int i = 0; i < getCoinCount(); i++) {
            if (coinAt(i).getLastUrl() == null) {
                return coinAt(i);
            }
        }
        return null;
    }

    /**
     * Removes the center coin like the on-screen path of closeCenterCoin(), but the center coin
     * itself is not animated: neighbours slide for 111 ms and the removal, undo snackbar and page
     * switch run 333 ms later. It sets animating at once and leaves frontier mode when the delayed
     * step runs.
     */
    public final void removeCenterDelayed() {
        if (animating) return;
        final View center = getCenterView();
        final int centerIndex = indexOfView(center);

        if (centerIndex == -1) return;
        animating = true;

        final ArrayList<View> coins = getCoinViews();

        coins.remove(center);

        // animate other coins
        int begin = 0, end = coins.size();
        final int left = -coinWidth, right = coinWidth, slide;
        if (centerIndex < end) {
            slide = left;
            begin = centerIndex;
        } else {
            slide = right;
            end = centerIndex;
        }

        for (int i = begin; i < end; i++) {
            slideCoin(coins.get(i), slide);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                frontierMode = false;
                animating = false;

                WebCoinView coin = (WebCoinView) center;
                final String lastUrl = coin.getLastUrl() != null ?
                        coin.getLastUrl() : coin.getStartUrl();

                String lastTitle = null;

                PageInfo info = PageInfoCache.getInstance().getPageInfo(lastUrl);
                if (info != null && info.title != null) {
                    lastTitle = info.title;
                } else {
                    lastTitle = lastUrl;
                }

                if (AppSettings.getInstance().getBoolean("Undo", false)) {
                    SnackbarOverlay snackbar = new SnackbarOverlay(ServiceViewManager.getInstance(), lastTitle);
                    snackbar.action = new SnackbarOverlay.SnackbarAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CoinManager.getInstance().addCoin(lastUrl, coin.privateMode);
                        }
                    });
                    WindowManager.LayoutParams params = SnackbarOverlay.createOverlayParams(
                            WindowManager.LayoutParams.TYPE_TOAST, null);
                    snackbar.windowManager.addView(new SnackbarOverlayFrame(snackbar, snackbar.context), params);
                }

                coinContainer.removeView(center);
                if (coinContainer.getChildCount() == 0) {
                    clearAll();
                    return;
                } else {
                    WebPageRack.getInstance().showCenterWebPage();
                }

                // remove animations
                for (int i = 0; i < coins.size(); i++) {
                    View v = coins.get(i);
                    Animation a = v.getAnimation();
                    if (a != null) {
                        a.cancel();
                        v.setAnimation(null);
                    }
                }
                layoutCoins();
                FrontierCoinView.getInstance().setCount(getCoinCount());
            }
        }, 333);

    }

    /**
     * Position of v among the coins, or -1 when v is null or not a child; indexOf() does the same
     * publicly.
     */
    private int indexOfView(View v) {
        for (int i = 0, count = coinContainer.getChildCount(); i < count; i++) {
            if (coinContainer.getChildAt(i) == v) return i;
        }
        return -1;
    }

    /**
     * SlideAnimation reports its offset each step, and the coin is rescaled for coin.getX() plus
     * that offset, so its size follows where it is drawn rather than its slot.
     */
    private void slideCoin(final View coin, int slide) {
        SlideAnimation anim = new SlideAnimation(slide, new SlideAnimation.PositionListener() {
            @Override
            public void onPositionChanged(float rawX) {
                float screenCenter = (getScrollX() + ScreenMetrics.getInstance().getScreenWidth() / 2
                        - (coinWidth / 2));
                applyScale(coin, screenCenter, coin.getX() + rawX);
            }
        });
        anim.setDuration(111);
        anim.setFillAfter(true);
        coin.startAnimation(anim);
    }

    public final int indexOf(View v) {
        for (int i = 0, count = coinContainer.getChildCount(); i < count; i++) {
            if (coinContainer.getChildAt(i) == v) return i;
        }
        return -1;
    }

    /**
     * True only for a child whose index equals getCenterIndex().
     */
    public final boolean isCenter(View v) {
        int index = indexOf(v);
        return index != -1 && index == getCenterIndex();
    }

    /**
     * Scrolls smoothly to v's slot and shows the matching rack page; views that are not coins are
     * ignored.
     */
    public final void setCenter(View v) {
        int index = indexOf(v);
        if (index != -1) {
            setCenter(index);
            WebPageRack.getInstance().showWebPage(index);
        }
    }

    // Coins shrink from full size near the center down to 70% further away.
    private void applyScale(View v, float screenCenter, float viewPos) {
        // With 216 px coins the limits are 64.8 and 259.2; a coin 162 px from center gets 1 - (162
        // - 64.8) / 194.4 = 0.5, so scale 0.7 + 0.15 = 0.85, falling linearly between the limits.
        float nearLimit = coinWidth * .3F;
        float farLimit = coinWidth * 1.2F;

        float scale = 1.0F;
        float diff = Math.abs(screenCenter - viewPos);
        if (diff < nearLimit) {
            scale = 1.0F;
        } else if (diff > farLimit) {
            scale = .7F;
        } else {
            float scaleDiff = 1.0F - (diff - nearLimit) / (farLimit - nearLimit);
            scale = .7F + scaleDiff * .3F;
        }
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    /**
     * Picks the coin whose slot center is nearest the screen center in content coordinates; the
     * strict comparison keeps the lower index on ties, and an empty strip gives -1. With scrollX
     * 0, a 1080 px screen, sideMargin 432 and 216 px coins, coin 0's center is 432 + 108 = 540,
     * the screen center, so index 0 is chosen.
     */
    public final int getCenterIndex() {
        int screenCenter = screenWidth / 2 + getScrollX();
        int centerView = -1, centerDiff = Integer.MAX_VALUE;
        for (int i = 0, l = coinContainer.getChildCount(); i < l; i++) {
            int diff = Math.abs(sideMargin + i * coinWidth + coinWidth / 2 - screenCenter);
            if (diff < centerDiff) {
                centerDiff = diff;
                centerView = i;
            }
        }
        return centerView;
    }

    /**
     * Scrolls so the coin's center meets the screen center: sideMargin + index * coinWidth +
     * coinWidth / 2 - screenWidth / 2, which is 0 for index 0 and 432 for index 2 with the sizes
     * above. No range check is made here.
     */
    public final void setCenter(int index) {
        smoothScrollTo(sideMargin + index * coinWidth - screenWidth / 2 + coinWidth / 2, 0);
    }

    /**
     * Same target as setCenter(int), applied at once without smooth scrolling.
     */
    public final void setScrollXCenter(int index) {
        setScrollX(sideMargin + index * coinWidth - screenWidth / 2 + coinWidth / 2);
    }

    /**
     * Relays out only when the orientation differs from the one last recorded, then records it;
     * every coin is made visible, undoing hideCenter().
     */
    public final void show() {
        if (orientation != getResources().getConfiguration().orientation) {
            int coords[] = new int[2];
            CoinScroller scroller = CoinScroller.getInstance();
            scroller.getLocationOnScreen(coords);

            relayout();
        }
        orientation = getResources().getConfiguration().orientation;
        setVisibility(VISIBLE);
        if (coinContainer != null) {
            for (int i = 0, l = coinContainer.getChildCount(); i < l; i++) {
                coinContainer.getChildAt(i).setVisibility(VISIBLE);
            }
        }
    }

    /**
     * On ACTION_UP a runnable is posted because super.onTouchEvent() below handles the release,
     * and may call fling(), only after this switch; the runnable then snaps to the nearest coin
     * unless a fling happened, and clears the flag either way.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: break;

            case MotionEvent.ACTION_UP:

                new Handler().post(new Runnable() {
                    public void run() {
                        if (!flinging) {
                            int index = getCenterIndex();
                            setCenter(index);
                        }
                        flinging = false;
                    }
                });

                break;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Records the touch point of every event. In frontier mode each event goes to touchListener as
     * if it hit FrontierCoinView and the strip never intercepts; otherwise the default
     * interception applies.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        touchDownX = (int) ev.getX();
        touchDownY = (int) ev.getY();
        if (frontierMode && touchListener != null) {
            touchListener.onTouch(FrontierCoinView.getInstance(), ev);
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Replaces the default fling with no super call, so the strip moves only through setCenter();
     * in frontier mode it only sets flinging. Otherwise speed picks a jump from the current
     * center: above 8000 to the first or last coin, above 6000 six coins, above 4500 two, above
     * 2000 one, else none, with negative velocity moving toward index 0. Center 3 at velocity
     * -5000 becomes 1; results are clamped to the coin range.
     */
    @Override
    public final void fling(int velocityX) {
        flinging = true;
        if (!frontierMode) {
            int count = coinContainer.getChildCount();
            int centerIndex = getCenterIndex();
            int vel = Math.abs(velocityX);

            if (vel > 8000) {
                if (velocityX < 0) {
                    centerIndex = 0;
                } else {
                    centerIndex = count - 1;
                }
            } else if (vel <= 8000 && vel > 6000) {
                if (velocityX < 0) {
                    centerIndex -= 6;
                } else {
                    centerIndex += 6;
                }
            } else if (vel <= 6000 && vel > 4500) {
                if (velocityX < 0) {
                    centerIndex -= 2;
                } else {
                    centerIndex += 2;
                }
            } else if (vel <= 4500 && vel > 2000) {
                if (velocityX < 0) {
                    centerIndex -= 1;
                } else {
                    centerIndex += 1;
                }
            }

            if (centerIndex < 0) centerIndex = 0;
            else if (centerIndex >= count) centerIndex = count - 1;

            setCenter(centerIndex);
        }
    }

    /**
     * Rescales coins on every scroll change. A timer ticks every 50 ms for up to 5 s, each tick
     * consuming the scrolled flag, so the first tick that finds no scroll since the previous one
     * shows the center page (unless in frontier mode) and stops the timer, 50 to 100 ms after
     * scrolling stops.
     */
    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateScales(l);
        scrolled = true;

        if (scrollTimer == null) {
            // 없는 경우에만 시작합니다.

            scrollTimer = new CountDownTimer(5000, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (scrolled) {
                        scrolled = false;
                    } else {
                        if (!frontierMode)
                            WebPageRack.getInstance().showCenterWebPage();
                        if (scrollTimer != null) scrollTimer.cancel();
                        scrollTimer = null;
                    }
                }

                // After 5 s of continuous scrolling the timer ends without showing a page;
                // clearing the field lets the next scroll start a new one.
                @Override
                public void onFinish() {
                    scrollTimer = null;
                }
            };
            scrollTimer.start();
        }
    }

    /**
     * Relays out on an orientation change and records the new value, so show() does not repeat the
     * relayout.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            relayout();
        }
        orientation = newConfig.orientation;
    }
}

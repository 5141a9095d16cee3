/*
 * Singleton that lays out and toggles the bookmark, share and close tabs and the dim layer, and
 * hit-tests a dragged coin against them. The tab and dim-layer fields are set from outside and may
 * stay null, so each step checks them. showTabs moves each tab into place before making it
 * visible. hideTabs hides them at once and records when. tabAt reports a hit only while the tabs
 * are shown.
 */
package com.lanlazo.kohlrabi.coin;

import android.animation.ObjectAnimator;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.TimeUtil;

public final class TabController {
    static TabController instance = null;

    public static TabController getInstance() {
        if (instance == null) {
            instance = new TabController();
        }
        return instance;
    }

    /**
     * TOP|LEFT gravity makes x and y absolute offsets from the screen's top-left.
     * FLAG_NOT_FOCUSABLE keeps key input away from the window. Height comes before width in the
     * arguments.
     */
    static WindowManager.LayoutParams createLayoutParams(int x, int y, int h, int w) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = x;
        lp.y = y;
        lp.height = h;
        lp.width = w;
        lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        lp.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.TRANSLUCENT;

        return lp;
    }


    /**
     * No size is set here. FLAG_LAYOUT_IN_SCREEN is added, which createLayoutParams lacks.
     */
    static WindowManager.LayoutParams createDefaultLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = 0;
        lp.y = 0;
        lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        lp.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.format = PixelFormat.TRANSLUCENT;

        return lp;
    }

    /**
     * Does nothing when there is no ServiceViewManager or the view has no window params.
     */
    private static void moveView(View v, int x, int y) {
        if (ServiceViewManager.getInstance() == null) return;

        WindowManager.LayoutParams lp = ServiceViewManager.getLayoutParams(v);
        if (lp != null) {
            lp.x = x;
            lp.y = y;
            ServiceViewManager.getInstance().updateView(v, lp);
        }
    }


    BookmarkTab bookmarkTab = null;
    public ShareTab shareTab = null;
    CloseTab closeTab = null;
    CornerView dimLayer = null;
    /**
     * Stays -1 until hideTabs first hides visible tabs.
     */
    long hideTimestamp = -1;
    /**
     * Converted from dp to pixels once, when the controller is built.
     */
    int edgeMargin = ScreenMetrics.getInstance().dpToPx(10);
    int topOffset = ScreenMetrics.getInstance().dpToPx(70);
    int bottomOffset = ScreenMetrics.getInstance().dpToPx(100);
    private boolean visible = false;

    /**
     * Checked in the order bookmark, share, close, so where tabs overlap the earlier one wins;
     * tabs that are not VISIBLE are skipped.
     */
    final FloatingTab tabAt(int x, int y) {
        if (!visible) return null;

        if (bookmarkTab != null && bookmarkTab.getVisibility() == View.VISIBLE
                && isWithinRange(x, y, bookmarkTab)) {
            return bookmarkTab;
        }

        if (shareTab != null && shareTab.getVisibility() == View.VISIBLE
                && isWithinRange(x, y, shareTab)) {
            return shareTab;
        }

        if (closeTab != null &&  closeTab.getVisibility() == View.VISIBLE
                && isWithinRange(x, y, closeTab)) {
            return closeTab;
        }

        return null;
    }

    // A tab is hit when the dragged coin's centre lies within one coin size of the tab's centre.
    private static boolean isWithinRange(int x, int y, View v) {

        WindowManager.LayoutParams lp = ServiceViewManager.getLayoutParams(v);
        if (lp == null) return false;

        // The coin's top-left is shifted by half the action bar height to get its centre. With an
        // action bar of 56, a coin at (0,60) has centre (28,88). A 56-pixel tab at (10,70) has
        // centre (38,98), so the distance is about 14.1 and counts as a hit.
        int x0 = x + ScreenMetrics.getActionBarHeight() / 2;
        int x1 = lp.x + lp.width / 2;
        int y0 = y + ScreenMetrics.getActionBarHeight() / 2;
        int y1 = lp.y + lp.height / 2;


        double dist = Math.sqrt(Math.abs(x0 - x1) * Math.abs(x0 - x1)
                + Math.abs(y0 - y1) * Math.abs(y0 - y1));

        // The boundary is inclusive: a distance exactly equal to the action bar height still hits.
        return !(dist > ScreenMetrics.getActionBarHeight());
    }

    /**
     * The bookmark tab goes top-left, share top-right, close bottom-centre. For a 1080 screen
     * width, an action bar of 168 and a margin of 30, share lands at x = 1080-30-168 = 882 and
     * close at x = (1080-168)/2 = 456.
     */
    public final void showTabs() {

        // Calling it again while shown changes nothing.
        if (!visible) {
            if (dimLayer != null) {
                dimLayer.setVisibility(View.VISIBLE);
                // The dim layer fades from transparent to 0.6 alpha over 300 ms.
                ObjectAnimator animator = ObjectAnimator.ofFloat(dimLayer, View.ALPHA, 0.0f, 0.6f)
                        .setDuration(300);
                animator.addListener(new CornerView.FadeInListener(dimLayer));
                animator.start();
            }

            if (bookmarkTab != null) {
                moveView(bookmarkTab,
                        edgeMargin,
                        topOffset);
            }


            int actionBarHeight = ScreenMetrics.getActionBarHeight();

            if (shareTab != null) {
                moveView(shareTab,
                        ScreenMetrics.getInstance().getScreenWidth() - edgeMargin - actionBarHeight,
                        topOffset);
            }

            if (closeTab != null) {
                moveView(closeTab,
                        (ScreenMetrics.getInstance().getScreenWidth() - actionBarHeight) / 2,
                        ScreenMetrics.getInstance().getScreenHeight()
                                - bottomOffset - actionBarHeight);
            }

            if (bookmarkTab != null) {
                bookmarkTab.setVisibility(View.VISIBLE);
            }

            // The share tab is only shown when a share target app is set.
            if (shareTab != null && shareTab.target != null) {
                shareTab.setVisibility(View.VISIBLE);
            }

            if (closeTab != null) {
                closeTab.setVisibility(View.VISIBLE);
            }

            visible = true;
        }


    }

    /**
     * Hiding has no fade; calling it while already hidden leaves hideTimestamp unchanged.
     */
    public final void hideTabs() {
        if (visible) {
            if (dimLayer != null) {
                dimLayer.setVisibility(View.INVISIBLE);
            }

            if (bookmarkTab != null) {
                bookmarkTab.setVisibility(View.INVISIBLE);
            }

            if (shareTab != null) {
                shareTab.setVisibility(View.INVISIBLE);
            }

            if (closeTab != null) {
                closeTab.setVisibility(View.INVISIBLE);
            }

            visible = false;
            hideTimestamp = TimeUtil.getInstance().getTimeMillis();
        }
    }

}

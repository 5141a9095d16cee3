/*
 * Robolectric tests of the floating coin overlay: adding coins by URL, dragging the floating coin
 * onto the close, bookmark and share tabs, tapping, docking, flinging the expanded strip and
 * removing coins. Each test starts with fresh singletons and a created ServiceViewManager, and
 * ends by removing any overlay, destroying the service and dropping the singletons again. Work
 * posted to the main looper runs only when idle, frames or dropOn advances it, so each step that
 * should take effect is followed by one of them.
 */
package com.lanlazo.kohlrabi.coin;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.webpage.WebPageRack;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** On a phone-sized display: on Robolectric's default 320 px one the top tabs lie within the drop zone that expands the strip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CoinManagerTest {
    /**
     * The service is created before every test and destroyed in closeOverlay after it.
     */
    private ServiceController<ServiceViewManager> service;

    /**
     * The record singletons outlive a test's application and database file, the display caches
     * the display of the test that made them, and a strip filled with no overlay shown is not
     * removed with the overlay.
     */
    private static void dropSingletons() throws Exception {
        Singletons.drop(RecordDatabase.class, BookmarkManager.class, ScreenMetrics.class, CoinDimens.class,
                CoinScroller.class, FrontierCoinView.class, WebPageRack.class);
    }

    /** The overlay service as Android would have created it once CoinManager starts it. */
    @Before
    public void createService() throws Exception {
        dropSingletons();
        service = Robolectric.buildService(ServiceViewManager.class).create();
    }

    @After
    public void closeOverlay() throws Exception {
        // The overlay goes first and the singletons after it, so the removal runs against the
        // instances the test used.
        Singletons.closeOverlay(service);
        dropSingletons();
    }

    private static void idle() {
        // Runs the main-looper work that falls due within the next second of Robolectric's paused
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void anOpenUrlIsNotOpenedTwice() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        // The second addUniqueCoin with the same URL leaves the count at 1 and shows the
        // already-open toast, while addCoinLast with a new URL adds a second coin.
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();

        assertEquals(1, CoinScroller.getInstance().getCoinCount());
        assertEquals(MainApplication.getInstance().getString(R.string.toast_link_already_open), ShadowToast.getTextOfLatestToast());

        CoinManager.getInstance().addCoinLast("https://b.example/", false);
        idle();
        assertEquals(2, CoinScroller.getInstance().getCoinCount());
    }

    @Test
    public void closingTheLastCoinRemovesTheOverlayAndStopsTheService() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        // The first coin brings up the overlay. Dropping that only coin on the close tab leaves
        // none, so the overlay is removed and ServiceViewManager is the next stopped service.
        assertTrue(CoinManager.overlayShown);

        dropOn(TabController.getInstance().closeTab);

        assertFalse(CoinManager.overlayShown);
        Intent stopped = shadowOf(MainApplication.getInstance()).getNextStoppedService();
        assertEquals(ServiceViewManager.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void bookmarkTabBookmarksEveryCoinAndTheCoinGoesBackWhereItWas() {
        // The saved position 600, 700 is where the floating coin must be again after bookmarking.
        AppSettings.getInstance().putInt("lastCoinPosX", 600);
        AppSettings.getInstance().putInt("lastCoinPosY", 700);
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        CoinManager.getInstance().addCoinLast("https://b.example/", false);
        idle();

        dropOn(TabController.getInstance().bookmarkTab);

        // The toast is formatted with the number of bookmarked coins, 2 here, and both URLs are
        // then in the database.
        assertEquals(MainApplication.getInstance().getString(R.string.toast_write_bookmark_count, 2), ShadowToast.getTextOfLatestToast());
        assertTrue(RecordDatabase.getInstance().isBookmarked("https://a.example/"));
        assertTrue(RecordDatabase.getInstance().isBookmarked("https://b.example/"));
        // idle lets the posted moves finish before coin.x and coin.y are read.
        idle();
        android.view.WindowManager.LayoutParams coin = ServiceViewManager.getLayoutParams(FrontierCoinView.getInstance());
        assertEquals(600, coin.x);
        assertEquals(700, coin.y);
    }

    @Test
    public void aTapOnTheFloatingCoinOpensTheTabs() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        // Frontier mode is on right after the first coin is added, and the tap must turn it off.
        assertTrue(CoinScroller.getInstance().getFrontierMode());

        FrontierCoinView coin = FrontierCoinView.getInstance();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point (30, 300), 50 ms apart with no move between them,
        // make a tap.
        coin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 300, 0));
        coin.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 300, 0));
        idle();

        assertFalse(CoinScroller.getInstance().getFrontierMode());
    }

    private static void touch(android.view.View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Each event's down time equals its event time, and the view is fed directly rather than
        // through a window.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The floating coin is dragged onto a tab and dropped there. */
    private static void dropOn(FloatingTab target) {
        FrontierCoinView coin = FrontierCoinView.getInstance();
        // The sequence is a down, a 20 px move on each axis, a move to the target and an up there,
        // as a finger would make it.
        touch(coin, MotionEvent.ACTION_DOWN, 20, 200);
        touch(coin, MotionEvent.ACTION_MOVE, 40, 220);
        android.view.WindowManager.LayoutParams tab = ServiceViewManager.getLayoutParams(target);
        // The target point is the centre of the tab's window, moved down by the status bar height.
        // Example: a 200 by 200 tab at x 100, y 1500 with a 72 px bar gives (200, 1672).
        int x = tab.x + tab.width / 2, y = tab.y + tab.height / 2 + ScreenMetrics.getInstance().statusBarHeight;
        touch(coin, MotionEvent.ACTION_MOVE, x, y);
        touch(coin, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** The page reports its address as the WebView does when it starts loading. */
    private static void started(int index) {
        android.webkit.WebView page = CoinScroller.getInstance().getCoinAt(index).getWebPageRoot().webView;
        page.getWebViewClient().onPageStarted(page, page.getUrl(), null);
    }

    @Test
    public void aDraggedCoinDocksAtTheNearestEdge() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();

        FrontierCoinView coin = FrontierCoinView.getInstance();
        int width = ScreenMetrics.getInstance().getScreenWidth();
        touch(coin, MotionEvent.ACTION_DOWN, 20, 200);
        // The release point is 60 px from the right edge, well past the middle, so the coin must
        // dock at the right.
        touch(coin, MotionEvent.ACTION_MOVE, width - 60, 220);
        touch(coin, MotionEvent.ACTION_UP, width - 60, 220);
        idle();

        int size = CoinDimens.getInstance().getCoinHeight();
        // Expected X is the width minus half the coin height minus the spacing: a width of 1080, a
        // coin height of 150 and a spacing of 10 give 1080 - 75 - 10 = 995.
        assertEquals(width - size / 2 - CoinDimens.getInstance().getSpacing(), AppSettings.getInstance().getLastCoinX());
        // Docking keeps the single coin floating.
        assertTrue(CoinScroller.getInstance().getFrontierMode());
    }

    /** The display's frames, which move a smooth scroll on (Robolectric draws none). */
    private static void frames(CoinScroller scroller) {
        // 60 steps of 16 ms make close to a second, and each step calls computeScroll to move the
        // scroll on by hand.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            scroller.computeScroll();
        }
    }

    @Test
    public void aFlingAndATapCentreOtherCoins() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        CoinManager.getInstance().addCoinLast("https://b.example/", false);
        idle();
        CoinManager.getInstance().addCoinLast("https://c.example/", false);
        idle();
        CoinScroller scroller = CoinScroller.getInstance();
        scroller.expand();
        idle();

        // A strong fling over three coins ends on the last one, index 2, not past it.
        scroller.fling(9000);
        idle();
        frames(scroller);
        assertEquals(2, scroller.getCenterIndex());

        // A click on the first coin scrolls it back to the centre.
        scroller.getCoinAt(0).performClick();
        frames(scroller);
        assertEquals(0, scroller.getCenterIndex());
    }

    @Test
    public void shareTabHandsEveryUrlToTheChosenApp() {
        ComponentName target = new ComponentName("org.example.notes", "org.example.notes.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // The share target is registered for ACTION_SEND with text/plain, and AppSettings names it
        // as the app the share tab sends to.
        shadowOf(MainApplication.getInstance().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(MainApplication.getInstance().getPackageManager()).addIntentFilterForActivity(target, filter);
        AppSettings.putString("RightAppPackageName", target.getPackageName());
        AppSettings.putString("RightAppActivityName", target.getClassName());

        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        CoinManager.getInstance().addCoinLast("https://b.example/", false);
        idle();
        // Both pages report a start before the share, and the shared text then lists each URL on
        // its own line, in coin order.
        started(0);
        started(1);

        dropOn(TabController.getInstance().shareTab);

        Intent sent = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(target, sent.getComponent());
        assertEquals("https://a.example/\nhttps://b.example/\n", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCentreCoinDraggedOutOfTheStripOntoTheCloseTabClosesOnlyIt() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        CoinManager.getInstance().addCoinLast("https://b.example/", false);
        idle();
        CoinScroller scroller = CoinScroller.getInstance();
        scroller.expand();
        idle();
        // The centre coin is kept so the test can check later that exactly this coin was removed.
        WebCoinView centre = scroller.getCenterCoin();

        // Pressed on the centre coin of the strip, the coin leaves the strip and follows the finger.
        touch(scroller, MotionEvent.ACTION_DOWN, ScreenMetrics.getInstance().getScreenWidth() / 2, CoinDimens.getInstance().getCoinHeight() / 2);
        // Half the screen width across and half a coin height down hits the centre coin of the
        // expanded strip. Frontier mode is on right after the down event, before any move.
        assertTrue(scroller.getFrontierMode());
        android.view.WindowManager.LayoutParams tab = ServiceViewManager.getLayoutParams(TabController.getInstance().closeTab);
        int x = tab.x + tab.width / 2, y = tab.y + tab.height / 2 + ScreenMetrics.getInstance().statusBarHeight;
        touch(scroller, MotionEvent.ACTION_MOVE, x, y);
        touch(scroller, MotionEvent.ACTION_UP, x, y);
        idle();

        // One coin remains, so the overlay stays up, and only the dragged centre coin is gone.
        assertTrue(CoinManager.overlayShown);
        assertEquals(1, scroller.getCoinCount());
        assertTrue(scroller.indexOf(centre) == -1);
    }

    @Test
    public void removingTheOnlyCoinRemovesTheOverlayAndACoinGoesIntoAnEmptyStrip() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        CoinScroller.getInstance().removeCenterCoin();
        // removeCenterCoin drops the overlay at once, with no looper step.
        assertFalse(CoinManager.overlayShown);

        CoinScroller.getInstance().insertCoinAfterCenter(new WebCoinView("https://b.example/", false));
        // Inserting after the centre works on an empty strip, where there is no centre coin, and
        // leaves one coin.
        assertEquals(1, CoinScroller.getInstance().getCoinCount());
    }

    @Test
    public void aCoinWhosePageIsNotMadeYetIsPassedOverAndRemovedByUrl() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        CoinManager.getInstance().addCoinLast("https://b.example/", false);
        idle();
        CoinScroller scroller = CoinScroller.getInstance();
        WebCoinView blank = new WebCoinView("https://c.example/", false);
        // blank is added straight to the scroller at index 0 rather than through CoinManager.
        scroller.addCoinAt(blank, 0);
        idle();

        // Removing b by URL passes over blank at index 0 and leaves two coins.
        scroller.removeCoinByUrl("https://b.example/");
        assertEquals(2, scroller.getCoinCount());
        // A null URL then matches only blank and leaves a's coin alone.
        scroller.removeCoinByUrl(null);
        assertEquals(-1, scroller.indexOf(blank));
        assertEquals(1, scroller.getCoinCount());
    }
}

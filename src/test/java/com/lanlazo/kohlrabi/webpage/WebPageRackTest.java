/*
 * Runs the floating browser under Robolectric and checks the centre coin's page and the rack's
 * Back key. Each test first creates the overlay service, adds one coin for a.example, and expands
 * the scroller. Tests then read the page through centre() and idle the main looper after each
 * step, so posted work has run before anything is asserted. visit stands in for a real navigation:
 * it fills both the shadow WebView's history and the page client's view of the current URL. The
 * shadow below answers back/forward questions from that history. Teardown closes the overlay and
 * clears the rack's static instance, so each test begins from scratch.
 */
package com.lanlazo.kohlrabi.webpage;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ServiceViewManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page of the centre coin, opened as the app opens it, and the rack's Back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageRackTest.ShadowHistoryWebView.class, qualifiers = "w360dp-h640dp")
public class WebPageRackTest {
    /** Robolectric's WebView keeps a history but never answers canGoBackOrForward: this answers from it. */
    @Implements(WebView.class)
    public static class ShadowHistoryWebView extends ShadowWebView {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // The shadow's copy of the history holds the entries pushed by visit. The target index
            // is the current index plus steps. For example, with three entries and the current
            // index at 2, steps -1 gives 1, which is in range, so the answer is true. Steps -3
            // gives -1, which is out of range, so the answer is false.
            WebBackForwardList history = copyBackForwardList();
            int index = history.getCurrentIndex() + steps;
            return index >= 0 && index < history.getSize();
        }
    }

    /**
     * Kept from openCoin so closeOverlay can hand the same service controller to
     * Singletons.closeOverlay.
     */
    private ServiceController<ServiceViewManager> service;

    @Before
    public void openCoin() {
        // The service is created before any coin is added; adding and expanding follow in that
        // order.
        service = Robolectric.buildService(ServiceViewManager.class).create();
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        // Idling between adding the coin and expanding lets the coin's posted setup run before
        // expand reads it.
        idle();
        CoinScroller.getInstance().expand();
        idle();
    }

    @After
    public void closeOverlay() {
        Singletons.closeOverlay(service);
        // The rack is cached in this static field, so it is cleared here to keep the next test
        // from getting this test's rack through getInstance.
        WebPageRack.instance = null;
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so idleFor advances its clock by one second
        // and runs every post and delayed post that falls due, such as animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static WebPageRoot centre() {
        // Read again on every call, because tests add and close coins and the centre coin can
        // change.
        return CoinScroller.getInstance().getCenterCoin().getWebPageRoot();
    }

    /** The WebView loads url, keeps it in its history and reports the start to the page's client. */
    private static void visit(String url) {
        // loadUrl alone records no history entry in the shadow, so the entry is pushed by hand.
        PageWebView webView = centre().webView;
        webView.loadUrl(url);
        shadowOf(webView).pushEntryToHistory(url);
        // Nothing drives the client's callbacks here, so the page start is reported directly; the
        // rack's Back handling reads the page's current URL from this.
        webView.viewClient.onPageStarted(webView, url, null);
    }

    @Test
    public void thePageFillsTheRoomUnderTheTitleBar() {
        View page = centre().root.findViewById(R.id.webpage_webview);
        // With the fixed 360x640 dp screen, more than half the root's height means the WebView
        // fills the room under the title bar rather than a collapsed strip.
        assertTrue(page.getHeight() > centre().root.getHeight() / 2);
    }

    @Test
    public void backSkipsARedirect() {
        visit("https://a.example/");
        visit("https://b.example/");
        // b.example forwarded to itself again (as a redirect shows in the history).
        visit("https://b.example/");

        WebPageRack.getInstance().handleBackPressed();
        idle();

        assertEquals("https://a.example/", centre().webView.getUrl());
        // Going back within the page keeps the single coin open.
        assertEquals(1, CoinScroller.getInstance().getCoinCount());
    }

    @Test
    public void backWithoutHistoryClosesTheTabOrMinimises() {
        // Two coins are open, and the centre page has no history to go back to.
        CoinManager.getInstance().addCoinLast("https://b.example/", false);
        idle();
        centre().webView.viewClient.onPageStarted(centre().webView, "https://a.example/", null);

        // With no history, Back closes the centre tab, so the coin count drops from 2 to 1.
        WebPageRack.getInstance().handleBackPressed();
        idle();
        assertEquals(1, CoinScroller.getInstance().getCoinCount());

        // With this value stored for backButtonActionType, Back on the last coin keeps the coin
        // and puts the scroller into frontier mode instead of closing it.
        AppSettings.getInstance().putInt("backButtonActionType", 202);
        centre().webView.viewClient.onPageStarted(centre().webView, "https://b.example/", null);
        WebPageRack.getInstance().handleBackPressed();
        idle();
        assertEquals(1, CoinScroller.getInstance().getCoinCount());
        assertTrue(CoinScroller.getInstance().getFrontierMode());
    }

    @Test
    public void backWithNoTabLeftDoesNotCrash() {
        AppSettings.getInstance().putInt("backButtonActionType", 202);
        // Closing the only coin leaves zero coins, so Back runs with no centre page at all.
        CoinScroller.getInstance().closeCenterCoin();
        idle();

        WebPageRack.getInstance().handleBackPressed();
        idle();
        assertEquals(0, CoinScroller.getInstance().getCoinCount());
    }

    @Test
    public void aPageShownDuringTheHideFadeStaysOpaque() {
        WebPageRack rack = WebPageRack.getInstance();
        // The show is called while the hide's fade is still running. The rack must end visible at
        // full alpha, not hidden or half faded.
        rack.hideRack();
        rack.showCenterWebPage();
        idle();
        assertEquals(View.VISIBLE, rack.getVisibility());
        assertEquals(1f, rack.getAlpha(), 0f);
    }

    @Test
    public void fullScreenBarScrollsAwayExceptWhileEditing() {
        View top = WebPageRack.getInstance().findViewById(R.id.linear_top);
        // In full-screen mode the top bar carries all three flags, so it scrolls away with the
        // page, comes back on any upward scroll, and snaps fully in or out.
        int scrollAway = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
        assertEquals(scrollAway, ((AppBarLayout.LayoutParams) top.getLayoutParams()).getScrollFlags());

        centre().showUrlEditor("https://a.example/");
        // While the URL is being edited the flags are cleared to 0, so the bar stays put under the
        // keyboard.
        assertEquals(0, ((AppBarLayout.LayoutParams) top.getLayoutParams()).getScrollFlags());
        centre().showTitleBar();
        assertEquals(scrollAway, ((AppBarLayout.LayoutParams) top.getLayoutParams()).getScrollFlags());
    }

    @Test
    public void aFastScrollUpShowsTheToTopButton() {
        WebPageRoot page = centre();
        page.webView.scrollTo(0, 1000);
        // Moving from 1000 down to 500 is a 500-pixel scroll up in one step. That is enough to
        // show the to-top button and keep the to-bottom button hidden.
        page.webView.scrollTo(0, 500);
        assertEquals(View.VISIBLE, page.topButton.getVisibility());
        assertFalse(page.bottomButton.getVisibility() == View.VISIBLE);

        page.topButton.performClick();
        // A click on the to-top button scrolls the WebView back to 0.
        assertEquals(0, page.webView.getScrollY());
    }
}

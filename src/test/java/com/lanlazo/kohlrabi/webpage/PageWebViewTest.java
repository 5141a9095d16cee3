package com.lanlazo.kohlrabi.webpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's view itself: its settings, a long press and the taps around a text selection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChromiumWebView.class)
public class PageWebViewTest {
    private RunningApp app;
    private WebPageRoot page;

    @Before
    public void openPage() throws Exception {
        app = new RunningApp(Map.of("/a", "<html><body>a</body></html>".getBytes()));
        page = app.open(app.url("/a"));
        app.load(page, app.url("/a"));
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void aNewViewLoadsNoInsecureScriptsAndTakesALongPressBeforeItsFirstPage() {
        PageWebView view = new PageWebView(page.root.getContext(), page, false);
        assertFalse(view.performLongClick());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());
    }

    private void tap() {
        long now = SystemClock.uptimeMillis();
        page.webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.webView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        RunningApp.idle();
    }

    @Test
    public void onlyTheTapThatEndsASelectionLeavesThePage() {
        page.webView.startActionMode(null);
        assertEquals(WebPageRoot.ToolbarState.STATE_MENU, page.state);
        tap();
        assertEquals(WebPageRoot.ToolbarState.STATE_BROWSING, page.state);

        // A later tap, e.g. on the page while finding in it, leaves the find bar shown.
        page.showHome();
        tap();
        assertEquals(WebPageRoot.ToolbarState.STATE_HOME, page.state);
    }
}

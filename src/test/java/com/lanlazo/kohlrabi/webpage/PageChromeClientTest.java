/*
 * Exercises the page's PageChromeClient and PageWebView with ChromiumWebView as the WebView
 * shadow. Covered are JavaScript alerts, confirms and prompts, window.open, geolocation, file
 * inputs, non-web URL schemes, a new view's settings, and taps around a text selection. Before
 * each test a RunningApp serves one page at /a, opens it as another app's VIEW intent would, and
 * feeds its load events; after each test the app is closed. Dialogs are answered by clicking their
 * buttons and then idling.
 */
package com.lanlazo.kohlrabi.webpage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a page opened from another app asks of the browser, as the WebView reports it, and how its
 * view takes a long press and the taps around a text selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChromiumWebView.class)
public class PageChromeClientTest {
    private RunningApp app;
    private WebPageRoot page;
    private final MainApplication android = MainApplication.getInstance();
    private final List<String> answers = new ArrayList<>();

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

    private JsPromptResult result() {
        // The cast holds because result() builds every result, including those passed to alert and
        // confirm, as a JsPromptResult; an alert's OK carries no text, so it is recorded as
        // confirm:null.
        return new JsPromptResult(r -> answers.add(r.getResult() ? "confirm:" + ((JsPromptResult) r).getStringResult() : "cancel"));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        RunningApp.idle();
    }

    @Test
    public void alertConfirmAndPromptAnswerThePage() {
        PageChromeClient chrome = page.webView.chromeClient;
        // Returning true means the client shows its own dialog instead of the WebView's.
        assertTrue(chrome.onJsAlert(page.webView, app.url("/a"), "hi", result()));
        assertEquals("hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        JsResult confirm = result();
        chrome.onJsConfirm(page.webView, app.url("/a"), "sure?", confirm);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        chrome.onJsPrompt(page.webView, app.url("/a"), "name?", "x", result());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) RunningApp.find(prompt.getWindow().getDecorView(), "x")).setText("Ann");
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("confirm:null", "confirm:Ann"), answers);
    }

    @Test
    public void windowOpenBecomesANewCoin() {
        WebView.WebViewTransport transport = page.webView.new WebViewTransport();
        // The WebViewTransport travels as the message's obj, as the WebView passes it; the
        // assertion below checks that onCreateWindow put a new WebView into it.
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        CoinScroller.getInstance().expand();
        RunningApp.idle();
        assertTrue(page.webView.chromeClient.onCreateWindow(page.webView, false, true, opened));
        RunningApp.idle();
        assertEquals(2, CoinScroller.getInstance().getCoinCount());
        assertNotNull(transport.getWebView());

        // In the second call the message carries no transport, so the link comes from the hit-test
        // result, an anchor to /b, which must end up open as a coin.
        shadowOf(page.webView).setHitTestResult(ChromiumWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, app.url("/b")));
        page.webView.chromeClient.onCreateWindow(page.webView, false, true, Message.obtain());
        RunningApp.idle();
        assertTrue(CoinScroller.getInstance().isLinkOpen(app.url("/b")));
    }

    @Test
    public void geolocationNeedsThePermissionAndTheUsersYes() {
        List<Boolean> allowed = new ArrayList<>();
        // Without the location permission the callback is not called; instead the app shows its
        // own explanation dialog.
        page.webView.chromeClient.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> allowed.add(allow));
        assertTrue(allowed.isEmpty());
        assertEquals(android.getString(R.string.location_perrmission_popup_subtitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the permission, each page's origin is still asked: "Not now" denies, Allow shares.
        shadowOf(android).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.webView.chromeClient.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> allowed.add(allow));
        assertTrue(allowed.isEmpty());
        // The per-origin dialog is titled with the origin that asked.
        assertEquals("http://127.0.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        page.webView.chromeClient.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> allowed.add(allow));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(false, true), allowed);
    }

    @Test
    public void fileInputIsFilledFromThePicker() {
        List<Uri[]> picked = new ArrayList<>();
        page.webView.chromeClient.onShowFileChooser(page.webView, picked::add, null);
        // onShowFileChooser starts WebPageRackActivity rather than a picker; building that
        // activity from the intent makes it ask for content itself.
        Intent rack = shadowOf(android).getNextStartedActivity();
        WebPageRackActivity activity = Robolectric.buildActivity(WebPageRackActivity.class, rack).setup().get();

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(323469, chooser.requestCode);
        // The chooser intent wraps the GET_CONTENT intent in EXTRA_INTENT, as Intent.createChooser
        // does.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://docs/1");
        // Returning RESULT_OK with the picked URI reaches the page's callback as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));
    }

    private Intent handOver(String url) {
        assertTrue(page.webView.viewClient.shouldOverrideUrlLoading(page.webView, url));
        Intent rack = shadowOf(android).getNextStartedActivity();
        WebPageRackActivity activity = Robolectric.buildActivity(WebPageRackActivity.class, rack).setup().get();
        // Once set up, the rack activity's intent no longer carries the url extra; the intent that
        // activity started is what callers check.
        assertNull(activity.getIntent().getStringExtra("url"));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void otherSchemesGoToTheirApps() {
        Intent dial = handOver("tel:123");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());
        Intent mail = handOver("mailto:a@b.example");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.example", mail.getDataString());
        // An intent: URI with a package becomes a market details link for that package.
        assertEquals("market://details?id=org.maps", handOver("intent://place#Intent;scheme=geo;package=org.maps;end").getDataString());
        Intent market = handOver("market://details?id=org.maps");
        assertEquals("market://details?id=org.maps", market.getDataString());
        assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void aDialLinkOnADeviceWithNoDialerIsDropped() {
        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // and no dialer is installed here, so the rack activity starts nothing.
        shadowOf(android).checkActivities(true);
        assertNull(handOver("tel:123"));
    }

    @Test
    public void aNewViewLoadsNoInsecureScriptsAndTakesALongPressBeforeItsFirstPage() {
        PageWebView view = new PageWebView(page.root.getContext(), page, false);
        // The long press goes through ChromiumWebView.longClick, so false means the new view has
        // no listener yet or its listener declined.
        assertFalse(view.performLongClick());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());
    }

    private void tap() {
        long now = SystemClock.uptimeMillis();
        // Both events are at (10,10) with the UP 50 ms after the DOWN, well under the long-press
        // timeout, so the pair counts as a tap.
        page.webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.webView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        RunningApp.idle();
    }

    @Test
    public void onlyTheTapThatEndsASelectionLeavesThePage() {
        // A null callback is enough to enter the selection state, which shows the menu toolbar.
        page.webView.startActionMode(null);
        assertEquals(WebPageRoot.ToolbarState.STATE_MENU, page.state);
        tap();
        assertEquals(WebPageRoot.ToolbarState.STATE_BROWSING, page.state);

        // A later tap, e.g. on the page while finding in it, leaves the find bar shown.
        page.showFindBar();
        tap();
        // After showFindBar the tap leaves the state at STATE_HOME rather than returning it to
        // STATE_BROWSING, so only the first tap after a selection changes the state.
        assertEquals(WebPageRoot.ToolbarState.STATE_HOME, page.state);
    }
}

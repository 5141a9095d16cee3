/*
 * Checks the page toolbar's title-bar buttons and URL bar on one coin for URL. Setup resets the
 * record database, the bookmark manager and the history cache, then opens the overlay, expands the
 * coin and reports URL as started, so the toolbar knows its page. Work that runs on worker
 * threads, such as filtering, reachability checks and capture, is waited for with await. await
 * polls a condition and idles the main looper so results posted back get delivered. The picture
 * shadow makes capture produce a fixed blank 40x60 image that the capture test can measure.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.photo.PhotoViewerActivity;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.HistoryEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.ClipboardHelper;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The page's toolbar as the floating browser shows it: title bar buttons and the URL bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolbarTest.ShadowPictureWebView.class)
public class ToolbarTest {
    /**
     * The one page every test opens; bookmark, copy and title checks all compare against it.
     */
    private static final String URL = "https://a.example/";

    /** Robolectric's WebView draws no document: this one hands out a blank 40x60 picture of it. */
    @Implements(WebView.class)
    public static class ShadowPictureWebView extends ShadowWebView {
        @Implementation
        protected Picture capturePicture() {
            Picture picture = new Picture();
            // Recording nothing between begin and end leaves a blank picture whose size is exactly
            // 40 by 60.
            picture.beginRecording(40, 60);
            picture.endRecording();
            return picture;
        }
    }

    private ServiceController<ServiceViewManager> service;
    private WebPageRoot page;
    private BrowserToolbar toolbar;

    @Before
    public void openPage() throws Exception {
        // Dropped so the database and bookmarks start empty; otherwise the bookmark toggle could
        // begin from a saved state.
        Singletons.drop(RecordDatabase.class, BookmarkManager.class);
        // The history cache is cleared as well so suggestions are rebuilt from the fresh database.
        HistoryCache.instance = null;
        service = Robolectric.buildService(ServiceViewManager.class).create();
        CoinManager.getInstance().addUniqueCoin(URL, false);
        idle();
        CoinScroller.getInstance().expand();
        idle();
        page = CoinScroller.getInstance().getCenterCoin().getWebPageRoot();
        toolbar = page.controller;
        // Reports URL as the started page so the title bar, copy and bookmark buttons act on it.
        page.webView.getWebViewClient().onPageStarted(page.webView, URL, null);
    }

    @After
    public void closeOverlay() {
        Singletons.closeOverlay(service);
        WebPageRack.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets worker threads (filter, reachability, capture) finish and post back. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean finished = false;
        // Up to 500 tries 10 ms apart, about five seconds in all. The assignment inside the
        // condition keeps the last answer, so the assert below sees whether the condition was ever
        // met.
        for (int i = 0; i < 500 && !(finished = done.getAsBoolean()); i++) {
            Thread.sleep(10);
            // Each pass runs what worker threads posted back to the main looper, without which the
            // condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished);
    }

    private String lastLoaded() {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    private static String toast(int id, String url) {
        // Fills the string resource's placeholder with url, as the toasts do.
        return MainApplication.getInstance().getString(id, url);
    }

    @Test
    public void bookmarkButtonTogglesTheBookmark() {
        View button = toolbar.titleBar.layout.findViewById(R.id.iv_bookmark);

        button.performClick();
        // The first click saves the bookmark and the second removes it, each with its own toast
        // naming URL.
        assertTrue(RecordDatabase.getInstance().isBookmarked(URL));
        assertEquals(toast(R.string.toast_write_bookmark, URL), ShadowToast.getTextOfLatestToast());

        button.performClick();
        assertFalse(RecordDatabase.getInstance().isBookmarked(URL));
        assertEquals(toast(R.string.toast_remove_bookmark, URL), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyButtonPutsTheLinkOnTheClipboard() {
        toolbar.titleBar.layout.findViewById(R.id.iv_copy).performClick();

        ClipboardManager clipboard = (ClipboardManager) MainApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast quotes the link and follows it with the copy-link message.
        assertEquals("'" + URL + "' " + MainApplication.getInstance().getString(R.string.toast_copy_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressPasteOpensTheAddressInTheUrlBar() {
        // Puts a full address with scheme and www on the clipboard for the paste entry to use.
        ClipboardHelper.copyText(MainApplication.getInstance(), "t", "https://www.b.example/x");

        toolbar.titleBar.urlView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press menu has three entries; entry 1 pastes and opens the URL editor.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);

        assertEquals(WebPageRoot.ToolbarState.STATE_EDITING, page.state);
        assertEquals("b.example/x", toolbar.urlEditor.getText().toString());
    }

    @Test
    public void enterLoadsAReachableAddressElseSearches() throws Exception {
        // Port 0 lets the system pick a free port. Every request is answered 204 with length -1,
        // meaning no body, which is enough to count as reachable.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String address = "127.0.0.1:" + server.getAddress().getPort() + "/";
            page.showUrlEditor(URL);
            toolbar.urlEditor.setText(address);
            toolbar.urlEditor.onEditorAction(2);
            await(() -> ("http://" + address).equals(lastLoaded()));
        } finally {
            server.stop(0);
        }

        page.showUrlEditor(URL);
        // Port 1 on loopback gets no server here, so the check fails and the text becomes a search
        // query with the colon encoded as %3A.
        toolbar.urlEditor.setText("127.0.0.1:1");
        toolbar.urlEditor.onEditorAction(2);
        await(() -> "http://www.google.com/search?q=127.0.0.1%3A1".equals(lastLoaded()));
        // After the search loads, the toolbar is back in the browsing state.
        assertEquals(WebPageRoot.ToolbarState.STATE_BROWSING, page.state);
    }

    @Test
    public void historySuggestionIsListedAndDeletedOnLongPress() throws Exception {
        String visited = "https://www.gooseberry.example/jam";
        // Saves one visited page whose host starts with "goo", so it competes with the google.com
        // top site.
        RecordDatabase.getInstance().saveHistory(new HistoryEntry(visited, "Jam", null, TimeUtil.getTimeSeconds()));
        // Cleared after saving, so the cache is rebuilt and includes the new entry.
        HistoryCache.instance = null;
        page.showUrlEditor(URL);
        UrlBar bar = toolbar.urlEditor;
        bar.setText("goo");
        // Filtering runs off the main thread, so the test waits until both the history row and the
        // top site are listed.
        await(() -> bar.getAdapter().getCount() >= 2);
        assertEquals(visited, ((UrlSuggestion) bar.getAdapter().getItem(0)).address);
        // The history entry comes first and the top site second.
        assertEquals("google.com", ((UrlSuggestion) bar.getAdapter().getItem(1)).address);

        View row = bar.suggestions.getView(0, null, null);
        row.findViewById(R.id.frame_url).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the delete dialog, and the idle that follows lets the removal post back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RecordDatabase.getInstance().getRecentHistory().isEmpty());
        // The deleted page is gone from both the database and the inline completion, leaving
        // google.com first.
        assertEquals(null, AutoUrlAdapter.findUrl("gooseberry"));
        assertEquals("google.com", ((UrlSuggestion) bar.getAdapter().getItem(0)).address);
    }

    @Test
    public void captureOpensThePhotoViewerWithThePng() throws Exception {
        toolbar.titleBar.layout.findViewById(R.id.iv_capture).performClick();

        // A one-element array because the lambda cannot assign a local variable.
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(MainApplication.getInstance()).getNextStartedActivity()) != null);
        assertEquals(PhotoViewerActivity.class.getName(), opened[0].getComponent().getClassName());
        File png = new File(opened[0].getStringExtra("PATH"));
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
        // The width and height come from the shadow's 40x60 picture.
        assertEquals(40, opened[0].getIntExtra("WIDTH", 0));
        assertEquals(60, opened[0].getIntExtra("HEIGHT", 0));
        // The overlay is pinned while capture runs; waiting until pinned clears shows the capture
        // has finished.
        await(() -> !ServiceViewManager.getInstance().pinned);
    }

    @Test
    public void titleBarShowsTheParsedTitleAndTheAddress() throws Exception {
        Object bridge = shadowOf(page.webView).getJavascriptInterface("kohlrabi");
        // The bridge is reached by reflection, and setAccessible lets the call go through even if
        // the bridge class is not public.
        java.lang.reflect.Method fetchHtml = bridge.getClass().getMethod("fetchHtml", String.class, String.class);
        fetchHtml.setAccessible(true);
        // Hands in HTML as the page script would; the title is parsed from its title element.
        fetchHtml.invoke(bridge, "<html><head><title>Page A</title></head></html>", URL);
        idle();

        assertEquals("Page A", toolbar.titleBar.titleView.getText().toString());
        assertEquals(URL, toolbar.titleBar.urlView.getText().toString());
    }
}

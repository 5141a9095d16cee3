package com.lanlazo.kohlrabi.webpage;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.db.HistoryEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.webpage.autocomplete.AutoUrlAdapter;
import com.lanlazo.kohlrabi.webpage.autocomplete.HistoryCache;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * A page served on loopback goes through the page's WebViewClient as the WebView would drive it
 * (Robolectric's WebView loads nothing itself), and the page script's report is handed to the
 * "kohlrabi" bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserClientTest {
    private static final String PAGE = "<html><head><title>Loopback page</title>"
            + "<link rel=\"shortcut icon\" href=\"/favicon.ico\"></head><body>hello</body></html>";

    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Starting from an empty database and cache makes inHistory and getTopSites see only this
        // test's load.
        Singletons.drop(RecordDatabase.class);
        HistoryCache.instance = null;

        // Port 0 lets the system choose a free port, which is read back from getAddress when url
        // is built; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The length matches the body, so HttpServer sends a fixed Content-Length rather than
            // chunking the response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private static String fetch(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies until end of stream; the bytes are decoded as UTF-8 to match how
            // the handler encoded PAGE.
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Loads url into a fresh page: start and finish events, then the page script's report. */
    private PageWebView loadPage(boolean privateMode) throws Exception {
        PageWebView webView = new PageWebView(MainApplication.getInstance(), null, privateMode);
        webView.loadUrl(url);
        // The start event comes before the HTTP fetch and the finish event after it, in the order
        // a load reports them.
        webView.viewClient.onPageStarted(webView, url, null);
        String html = fetch(url);
        webView.viewClient.onPageFinished(webView, url);
        Object bridge = shadowOf(webView).getJavascriptInterface("kohlrabi");
        // getMethod finds only public methods; setAccessible lets invoke succeed even when the
        // bridge's class itself is not public.
        Method fetchHtml = bridge.getClass().getMethod("fetchHtml", String.class, String.class);
        fetchHtml.setAccessible(true);
        fetchHtml.invoke(bridge, html, url);
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    private boolean inHistory() {
        // Only recent history is scanned, and a match needs the exact url, port and path included.
        for (HistoryEntry entry : RecordDatabase.getInstance().getRecentHistory()) {
            if (entry.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pageLoadIsRecordedAndParsed() throws Exception {
        PageWebView webView = loadPage(false);

        assertEquals(url, webView.getLastURL());
        assertTrue(inHistory());
        // The top-site entry has the scheme and host only, with neither the port nor the path of
        // the loaded url.
        assertEquals("http://127.0.0.1", RecordDatabase.getInstance().getTopSites().get(0).url);
        String host = "127.0.0.1:" + server.getAddress().getPort();
        // Typing the host with its port completes to host, port and /page, without the scheme.
        assertEquals(host + "/page", AutoUrlAdapter.findUrl(host));
        assertEquals("Loopback page", PageInfoCache.getInstance().getPageInfo(url).title);
        // The relative /favicon.ico in PAGE is resolved against the page's host and port.
        assertEquals("http://" + host + "/favicon.ico", PageInfoCache.getInstance().getFavicon(url));
        // The last URL given to the WebView is a javascript: one, so the client ran script in the
        // page after the http load.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void privatePageLeavesNoHistory() throws Exception {
        PageWebView webView = loadPage(true);

        // A private page turns off the cache and form data; its load adds neither history nor top
        // sites, but page info is still kept.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertFalse(webView.getSettings().getSaveFormData());
        assertFalse(inHistory());
        assertTrue(RecordDatabase.getInstance().getTopSites().isEmpty());
        assertEquals("Loopback page", PageInfoCache.getInstance().getPageInfo(url).title);
    }

    @Test
    public void phoneLinkGoesToTheRackActivity() {
        ServiceController<ServiceViewManager> service = Robolectric.buildService(ServiceViewManager.class).create();
        try {
            PageWebView webView = new PageWebView(MainApplication.getInstance(), null, false);

            // An http URL returns false, so the WebView loads it itself; tel:123 returns true and
            // starts WebPageRackActivity with the URL in its url extra.
            assertFalse(webView.viewClient.shouldOverrideUrlLoading(webView, url));
            assertTrue(webView.viewClient.shouldOverrideUrlLoading(webView, "tel:123"));
            Intent started = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
            assertEquals(WebPageRackActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("tel:123", started.getStringExtra("url"));
        } finally {
            // Clearing the rack and destroying the service in finally keeps a failed assertion
            // from leaving them behind for later tests.
            WebPageRack.instance = null;
            service.destroy();
        }
    }
}

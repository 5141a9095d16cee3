/*
 * Test harness that starts the browser inside Robolectric and tears it down again. The constructor
 * resets the record and rack singletons, removes Wi-Fi, and starts an HttpServer on a loopback
 * port. open launches MainActivity with a VIEW intent and builds the ServiceViewManager it asked
 * to start. load replays a page load into that page's WebView. close shuts the overlay, clears the
 * rack and stops the server. The static helpers find and click views by their text, find the first
 * RecyclerView, call bridge methods by reflection and register fake apps.
 */
package com.lanlazo.kohlrabi.webpage;

import com.lanlazo.kohlrabi.Singletons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainActivity;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.webpage.autocomplete.HistoryCache;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

/**
 * The app as a user starts it, for tests: a loopback server with pages, a device with no other
 * network, a VIEW intent to MainActivity, the overlay service Android would create, and the page's load events and script
 * report as the WebView would deliver them (Robolectric's WebView runs no page).
 */
public final class RunningApp {
    public final HttpServer server;
    private ServiceController<ServiceViewManager> service;

    /** Serves each path with its body; a body starting with "<" is html. */
    public RunningApp(Map<String, byte[]> pages) throws Exception {
        // Dropping these singletons and clearing the caches gives each RunningApp an empty
        // database and no rack left over from an earlier test.
        Singletons.drop(RecordDatabase.class, BookmarkManager.class, HistoryManager.class);
        HistoryCache.instance = null;
        WebPageRack.instance = null;
        // No Wi-Fi or mobile network: what the app fetches on its own (quick-link icons) stays
        // off the internet; the loopback server still answers.
        shadowOf((ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Port 0 picks a free port that url() reads back, so each instance has its own address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, byte[]> page : pages.entrySet()) {
            // Each path gets its own context, and the lambda captures its map entry, so every path
            // serves its own body.
            server.createContext(page.getKey(), exchange -> {
                byte[] body = page.getValue();
                // Only the first byte decides the type: an empty body, or one not starting with
                // '<', is served as image/png. An empty body is sent with length 0, which
                // HttpServer treats as chunked, and closing the stream ends it.
                exchange.getResponseHeaders().add("Content-Type", body.length > 0 && body[0] == '<' ? "text/html" : "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
    }

    public String url(String path) {
        // The port comes from the running server, so url is only meaningful once the constructor
        // has started it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens url as another app's VIEW intent does and returns the coin's page. */
    public WebPageRoot open(String url) {
        // Both grants are made before MainActivity is created; the test relies on its start
        // leaving a service intent to pick up below.
        AppSettings.putBoolean("permission", true);
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().start();
        // Robolectric records a service start rather than creating the service, so the service is
        // built here from that same intent, extras included.
        Intent started = shadowOf(MainApplication.getInstance()).getNextStartedService();
        service = Robolectric.buildService(ServiceViewManager.class, started).create();
        idle();
        // Only coin 0 is returned, so this expects the overlay to start with no coins other than
        // the opened page.
        return CoinScroller.getInstance().getCoinAt(0).getWebPageRoot();
    }

    /** The WebView's part of a load: start and finish events, then the page script's report. */
    public void load(WebPageRoot root, String url) throws Exception {
        PageWebView webView = root.webView;
        webView.viewClient.onPageStarted(webView, url, null);
        webView.viewClient.onPageFinished(webView, url);
        String html;
        try (InputStream in = new URL(url).openStream()) {
            // readAllBytes reads to end of stream, and the bytes are decoded as UTF-8 whatever
            // Content-Type was served.
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        bridge(webView, "kohlrabi", "fetchHtml", html, url);
        idle();
    }

    /** Calls a @JavascriptInterface method as the page script does. */
    public static Object bridge(PageWebView webView, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        // getMethods lists public methods, inherited ones included; the first with the right name
        // and argument count is called, so overloads with the same count are not told apart.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // setAccessible lets invoke succeed even when the bridge's class is not public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Installs app pkg with one activity, labelled label, that takes intents matching filter. */
    public static void install(String pkg, String label, IntentFilter filter) {
        ShadowPackageManager packages = shadowOf(MainApplication.getInstance().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // addActivityIfNotPresent returns the stored info; the label is set on it and written back
        // with addOrUpdateActivity so the package manager reports it.
        ActivityInfo info = packages.addActivityIfNotPresent(activity);
        info.nonLocalizedLabel = label;
        packages.addOrUpdateActivity(info);
        packages.addIntentFilterForActivity(activity, filter);
    }

    public static void idle() {
        // Moves the main looper's clock on by one second, running everything posted with a delay
        // up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The dialog the app showed last. */
    public static Dialog popup() {
        // Idling first lets a dialog posted by the previous action be shown before it is looked
        // up.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view in root showing text (a menu row, a list row). */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" on screen");
        // Climbs from the matched text to the nearest ancestor with a click listener; if none has
        // one, the loop stops at the top view of the tree and clicks that.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    public static View find(View root, String text) {
        // contentEquals compares character content, so styled or non-String text still matches;
        // the search is depth first in child order, and the first match wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        // null when nothing matches, which click turns into an AssertionError.
        return null;
    }

    /** The first list in view's tree, depth first. */
    public static RecyclerView findList(View view) {
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    public void close() {
        // service is still null if open was never called, and it is passed on as it is.
        Singletons.closeOverlay(service);
        WebPageRack.instance = null;
        server.stop(0);
    }
}

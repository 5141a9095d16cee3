/*
 * Drives the new-tab start page and the quick-link list through a running app. Each test first
 * drops the QuickLinkManager singleton so that its first use in the test builds a new one. The
 * start page talks to the manager through the kohlrabi bridge with initQuickLink, createTile,
 * changePosTile and removeTile, and answers through javascript: URLs recorded in
 * ChromiumWebView.loaded. The first test checks the seeding and the tile calls. The second test
 * holds a server response open to make a background icon refresh overlap a save. The third checks
 * that tile positions map to the links they show when some links are hidden.
 */
package com.lanlazo.kohlrabi.webpage.quicklink;

import static com.lanlazo.kohlrabi.webpage.RunningApp.click;
import static com.lanlazo.kohlrabi.webpage.RunningApp.popup;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.Singletons;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.webpage.ChromiumWebView;
import com.lanlazo.kohlrabi.webpage.RunningApp;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start page of a new tab: its tiles, and adding, removing and moving quick links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChromiumWebView.class)
public class QuickLinkTest {
    /**
     * Served as the icon file; the test compares the saved icon byte for byte with this array.
     */
    private static final byte[] ICON = {0, 0, 1, 0, 7};

    /**
     * Reads the manager's current links in order, so a test can compare the whole order in one
     * assertArrayEquals.
     */
    private static String[] names() {
        List<String> names = new ArrayList<>();
        for (QuickLink link : QuickLinkManager.getQuickLinks())
            names.add(link.name);
        return names.toArray(new String[0]);
    }

    @Test
    public void firstRunSeedsTheDefaultsAndTheStartPageManagesTiles() throws Exception {
        // A first run without network (RunningApp's device): the defaults are seeded without icons.
        Singletons.drop(QuickLinkManager.class);
        // Serves /a as a plain titled page, and /c as a page whose shortcut icon points at /c.ico.
        RunningApp app = new RunningApp(Map.of("/a", "<html><head><title>A</title></head></html>".getBytes(),
                "/c", "<html><head><title>C</title><link rel=\"shortcut icon\" href=/c.ico></head></html>".getBytes(), "/c.ico", ICON));
        try {
            WebPageRoot page = app.open(app.url("/a"));
            app.load(page, app.url("/a"));
            // The seeded list must already be in settings once a page has loaded: ten links, with
            // no icon URLs because this device has no network.
            QuickLink[] seeded = AppSettings.getInstance().loadQuickLinks("quicklink");
            assertEquals(10, seeded.length);
            assertEquals("http://google.com", seeded[0].url);
            assertNull(seeded[0].iconUrl);

            // A new tab opens the start page, whose script asks the bridge for its tiles.
            page.controller.titleBar.layout.findViewById(R.id.iv_more).performClick();
            click(popup().getWindow().getDecorView(), MainApplication.getInstance().getString(R.string.more_popup_item_new_tab));
            WebPageRoot start = null;
            // Two coins exist now, the original page and the new tab, so the one that is not the
            // page is the start page.
            for (int i = 0; i < CoinScroller.getInstance().getCoinCount(); i++) {
                if (CoinScroller.getInstance().getCoinAt(i).getWebPageRoot() != page)
                    start = CoinScroller.getInstance().getCoinAt(i).getWebPageRoot();
            }
            assertEquals(AppSettings.getQuickLinkUrl(), shadowOf(start.webView).getLastLoadedUrl());
            // Cleared so that the indices below count only the calls made in answer to
            // initQuickLink.
            ChromiumWebView.loaded.clear();
            RunningApp.bridge(start.webView, "kohlrabi", "initQuickLink");
            RunningApp.idle();
            List<String> calls = ChromiumWebView.loaded;
            assertEquals("javascript:removeAddTiles()", calls.get(0));
            assertTrue(calls.get(1), calls.get(1).startsWith("javascript:addTopTile('http://127.0.0.1', "));
            assertEquals("javascript:addTile('http://google.com', 'Google', 'null')", calls.get(2));
            assertEquals(13, calls.size());
            assertEquals("javascript:addAddTile()", calls.get(12));

            // "+": the address is checked, a known one refused, a new one saved with its icon.
            RunningApp.bridge(start.webView, "kohlrabi", "createTile");
            RunningApp.idle();
            AddQuickLinkDialog dialog = (AddQuickLinkDialog) BaseDialog.getInstance();
            View screen = popup().getWindow().getDecorView();
            String add = MainApplication.getInstance().getString(R.string.addquick_popup_ok);
            // The same dialog is reused for three tries: an unparsable address, an address already
            // in the list, and then a new one.
            dialog.urlInput.setText("not an address");
            click(screen, add);
            assertEquals(MainApplication.getInstance().getString(R.string.addquick_popup_invalid_url), dialog.errorText.getText().toString());
            dialog.urlInput.setText("http://google.com");
            click(screen, add);
            assertEquals(MainApplication.getInstance().getString(R.string.addquick_popup_exist_url), dialog.errorText.getText().toString());
            dialog.urlInput.setText(app.url("/c"));
            dialog.nameInput.setText("C");
            click(screen, add);
            // The add completes only after /c and its icon are fetched off the main thread. So the
            // test polls up to 100 times at 50 ms, about 5 s, until an eleventh link appears.
            for (int i = 0; i < 100 && QuickLinkManager.getQuickLinks().length == 10; i++) {
                Thread.sleep(50);
                RunningApp.idle();
            }
            QuickLink added = QuickLinkManager.getQuickLinks()[10];
            assertEquals(app.url("/c"), added.url);
            assertEquals("C", added.name);
            // The icon is stored as a local file whose path is in iconUrl, and its bytes must
            // equal what /c.ico served.
            assertArrayEquals(ICON, Files.readAllBytes(Paths.get(Uri.parse(added.iconUrl).getPath())));
            assertTrue(ChromiumWebView.loaded.contains("javascript:addTile('" + app.url("/c") + "', 'C', '" + added.iconUrl + "')"));

            // The page's drag and remove.
            RunningApp.bridge(start.webView, "kohlrabi", "changePosTile", 0, 2);
            RunningApp.bridge(start.webView, "kohlrabi", "removeTile", app.url("/c"), false);
            assertTrue(Files.notExists(Paths.get(Uri.parse(added.iconUrl).getPath())));
            assertArrayEquals(new String[]{"Youtube", "Facebook", "Google", "Baidu", "Yahoo", "Amazon", "Wikipedia", "Qq", "Taobao", "Live"}, names());
        } finally {
            app.close();
        }
    }

    @Test
    public void aLinkAddedWhileIconsAreFetchedIsKept() throws Exception {
        Singletons.drop(QuickLinkManager.class);
        // Only /c.ico is static. /slow is added below with a handler that blocks.
        RunningApp app = new RunningApp(Map.of("/c.ico", ICON));
        CountDownLatch added = new CountDownLatch(1);
        app.server.createContext("/slow", exchange -> {
            try {
                // The handler blocks until the test has saved its own list, or for 10 s at most,
                // so the background refresh is still waiting on /slow when that save happens.
                added.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = "<html><head><link rel=\"shortcut icon\" href=/c.ico></head></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            // A later run with network refreshes the bundled icons in the background.
            AppSettings.putBoolean("addDefaultQuickLink", true);
            // The saved list holds one link whose icon is a bundled asset, so the refresh has
            // something to replace.
            QuickLinkManager.saveQuickLinks(new QuickLink[]{new QuickLink(app.url("/slow"), "Slow", "file:///android_asset/quicklink/google.png")});
            // Reports a connected Wi-Fi network, which the first test lacks, so that creating the
            // manager starts the icon refresh.
            shadowOf((ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Creates the manager, which starts the refresh against /slow.
            QuickLinkManager.getInstance();
            // Saves a two-link list while the refresh is blocked. The refresh's result must not
            // overwrite it.
            QuickLinkManager.saveQuickLinks(new QuickLink[]{QuickLinkManager.getQuickLinks()[0], new QuickLink("https://mine.example/", "Mine")});
            added.countDown();
            // The filePathCheck setting turning true is what the test waits on, for up to 100 × 50
            // ms.
            for (int i = 0; i < 100 && !AppSettings.getBoolean("filePathCheck", false); i++)
                Thread.sleep(50);

            // Both results must survive: the link added mid-refresh is kept, and Slow gets the
            // icon URL served through /slow's shortcut link.
            assertArrayEquals(new String[]{"Slow", "Mine"}, names());
            assertEquals(app.url("/c.ico"), QuickLinkManager.getQuickLinks()[0].iconUrl);
        } finally {
            app.close();
        }
    }

    @Test
    public void aTileMovedOnAFullStartPageMovesTheLinkItShows() throws Exception {
        Singletons.drop(QuickLinkManager.class);
        RunningApp app = new RunningApp(Map.of());
        try {
            WebPageRoot page = app.open("https://a.example/");
            // Appends Mine as the eleventh stored link, after Taobao and Live.
            List<QuickLink> links = new ArrayList<>(List.of(QuickLinkManager.getQuickLinks()));
            links.add(new QuickLink("https://mine.example/", "Mine"));
            QuickLinkManager.saveQuickLinks(links.toArray(new QuickLink[0]));
            // Twelve visited sites fill the top-site tiles, so fewer quick links fit on the page.
            for (int i = 0; i < 12; i++)
                RecordDatabase.getInstance().recordVisit("https://s" + i + ".example/");

            // 12 top sites leave room for 8 default links: Taobao and Live are hidden, Mine is the 9th tile.
            RunningApp.bridge(page.webView, "kohlrabi", "initQuickLink");
            RunningApp.idle();
            // Tile 8 on the page shows Mine, while stored index 8 is Taobao. Moving Mine to 0
            // gives Mine, Google, Youtube, … Then moving 1 to 2 swaps Google and Youtube, and the
            // hidden Taobao and Live keep their places at the end.
            RunningApp.bridge(page.webView, "kohlrabi", "changePosTile", 8, 0);
            RunningApp.bridge(page.webView, "kohlrabi", "changePosTile", 1, 2);
            assertArrayEquals(new String[]{"Mine", "Youtube", "Google", "Facebook", "Baidu", "Yahoo", "Amazon", "Wikipedia", "Qq", "Taobao", "Live"}, names());
        } finally {
            app.close();
        }
    }
}

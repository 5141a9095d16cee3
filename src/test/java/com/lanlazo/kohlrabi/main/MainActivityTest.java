/*
 * Drives MainActivity under Robolectric through its four launch outcomes: the permission screen on
 * a first run, the records screen with no URL, a floating coin for a URL, and a toast for the home
 * URL. Each test builds the activity from a VIEW intent through start, then reads from
 * Robolectric's shadows what it handed on. Before each test the record singletons are dropped and
 * the network is reported offline. After each test, any overlay is closed through the shared
 * service field, which only urlOpensAFloatingCoin sets. Tests that must get past the permission
 * gate call permissionsGranted first.
 */
package com.lanlazo.kohlrabi.main;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.record.RecordActivity;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ServiceViewManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServiceController<ServiceViewManager> service;

    /** The record singletons outlive a test's application and database file. */
    @Before
    public void dropSingletons() throws Exception {
        Singletons.drop(RecordDatabase.class, BookmarkManager.class, HistoryManager.class);
        // Offline but for loopback: the first run's quick-link icons are not fetched from the internet.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    @After
    public void closeOverlay() {
        // Runs after every test, whether it passed or failed, so an overlay opened by the coin
        // test does not leak into the next one.
        Singletons.closeOverlay(service);
    }

    /**
     * Sets both halves of the gate: the app's own stored "permission" flag and the system's
     * draw-over-other-apps setting. Without them MainActivity sends the user to the permission
     * screen, as firstRunOpensThePermissionScreenForBoth shows.
     */
    private static void permissionsGranted() {
        AppSettings.putBoolean("permission", true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Always uses ACTION_VIEW; a null url leaves the intent without data, which is the no-URL
     * case. Only create and start run, not resume, so the assertions see what the activity did by
     * then: the activity it started and whether it is finishing.
     */
    private static MainActivity start(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url != null)
            intent.setData(Uri.parse(url));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create().start();
        return controller.get();
    }

    @Test
    public void firstRunOpensThePermissionScreenForBoth() {
        MainActivity activity = start(null);

        // On a first run the permission screen is asked for in BOTH mode, and MainActivity
        // finishes rather than staying behind it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PermissionSettingActivity.PermissionMode.BOTH, next.getSerializableExtra("type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUrlOpensTheRecordsScreenWithItsTwoTabs() {
        permissionsGranted();
        MainActivity activity = start(null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
        // setup takes the records screen through its full lifecycle. Idling the main looper then
        // lets its posted work run before the tabs are counted.
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((TabLayout) records.findViewById(R.id.record_tablayout)).getTabCount());
    }

    @Test
    public void urlOpensAFloatingCoin() {
        permissionsGranted();
        MainActivity activity = start("https://a.example/");

        // The broadcast and the service start go through the application rather than the activity,
        // so the application's shadow is read; the coin broadcast is the first one sent.
        ShadowApplication app = shadowOf(MainApplication.getInstance());
        assertEquals(AppSettings.getSendBroadcastAction(), app.getBroadcastIntents().get(0).getAction());
        Intent started = app.getNextStartedService();
        assertEquals(ServiceViewManager.class.getName(), started.getComponent().getClassName());
        // Android creates the service it was asked to start; Robolectric leaves that to the test.
        service = Robolectric.buildService(ServiceViewManager.class, started).create();
        // Runs the main-looper tasks that fall due within the next second, so the new service's
        // delayed work is done before the overlay and the coin are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(CoinManager.overlayShown);
        assertEquals(1, CoinScroller.getInstance().getCoinCount());
        // The coin's web view holds the URL from the intent unchanged.
        assertEquals("https://a.example/", CoinScroller.getInstance().getCoinAt(0).getWebPageRoot().webView.getUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeUrlShowsTheDefaultBrowserToast() {
        permissionsGranted();
        // The home URL is the app's own page: it shows a toast instead of a coin, and no service
        // is started.
        start(AppSettings.getHomeUrl());

        assertEquals(MainApplication.getInstance().getString(R.string.toast_default_browser_set), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(MainApplication.getInstance()).getNextStartedService());
    }
}

/*
 * Checks each entry of the title bar's "more" menu on a page served by RunningApp. openMenu idles
 * first so earlier work has finished, presses the more button, and returns the popup that opens.
 * The entries are exercised through RunningApp.click by label, or through their view ids. Started
 * activities are read from the application shadow, which setup clears after loading so only
 * intents from the menu are seen. The page body repeats "abc" so find-in-page has two matches.
 */
package com.lanlazo.kohlrabi.webpage.menu;

import static com.lanlazo.kohlrabi.webpage.RunningApp.click;
import static com.lanlazo.kohlrabi.webpage.RunningApp.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.setting.SettingActivity;
import com.lanlazo.kohlrabi.webpage.RunningApp;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The title bar's "more" button on a page opened from another app, and each of its entries. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuPopupTest {
    private RunningApp app;
    private WebPageRoot page;
    private String url;
    /**
     * Shadow of the application, used to read the activities each menu entry starts.
     */
    private final ShadowApplication android = shadowOf(MainApplication.getInstance());

    @Before
    public void openPage() throws Exception {
        app = new RunningApp(Map.of("/a", "<html><head><title>A</title></head><body>abc abc</body></html>".getBytes()));
        url = app.url("/a");
        page = app.open(url);
        app.load(page, url);
        // Opening and loading the page can start activities; clearing them here keeps them out of
        // each test's checks.
        android.clearNextStartedActivities();
    }

    @After
    public void close() {
        app.close();
    }

    private Dialog openMenu() {
        // Pending posts, such as a previous entry's dismissal or a new coin, run before the menu
        // is pressed again.
        RunningApp.idle();
        page.controller.titleBar.layout.findViewById(R.id.iv_more).performClick();
        return popup();
    }

    private String text(int id) {
        return MainApplication.getInstance().getString(id);
    }

    @Test
    public void tabsAreOpenedAndClosed() {
        click(openMenu().getWindow().getDecorView(), text(R.string.more_popup_item_new_tab));
        click(openMenu().getWindow().getDecorView(), text(R.string.more_popup_item_incognito_tab));
        // The opened page plus a new tab and an incognito tab make three coins.
        assertEquals(3, CoinScroller.getInstance().getCoinCount());
        int incognito = 0;
        for (int i = 0; i < 3; i++)
            incognito += CoinScroller.getInstance().getCoinAt(i).getWebPageRoot().incognito ? 1 : 0;
        // Each coin is counted once, so exactly one of the three must be incognito.
        assertEquals(1, incognito);

        click(openMenu().getWindow().getDecorView(), text(R.string.more_popup_item_close_tab));
        // Closing the tab removes one coin and leaves two.
        assertEquals(2, CoinScroller.getInstance().getCoinCount());
    }

    @Test
    public void refreshForwardAndDesktopSite() {
        openMenu().findViewById(R.id.iv_refresh).performClick();
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());

        // Two history entries and one goBack leave a forward entry, so the forward button has
        // somewhere to go.
        shadowOf(page.webView).pushEntryToHistory(url);
        shadowOf(page.webView).pushEntryToHistory(url + "?next");
        page.webView.goBack();
        openMenu().findViewById(R.id.iv_go_forward).performClick();
        assertEquals(1, shadowOf(page.webView).getGoForwardInvocations());

        View menu = openMenu().getWindow().getDecorView();
        click(menu, text(R.string.more_popup_item_desktop_site));
        assertTrue(page.webView.desktopMode);
        // Desktop mode drops "Mobile" from the user agent and reloads the same URL.
        assertFalse(page.webView.getSettings().getUserAgentString().contains("Mobile"));
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void pageIsSharedAndOpenedInTheFallbackBrowser() {
        RunningApp.install("org.notes", "Notes", IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
        openMenu().findViewById(R.id.iv_share).performClick();
        // The Home key closes the share list the menu handed over to.
        Dialog apps = popup();
        // A Home-key close broadcast must dismiss the chooser that the share button opened.
        MainApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        RunningApp.idle();
        assertFalse(apps.isShowing());
        openMenu().findViewById(R.id.iv_share).performClick();
        // The second share picks Notes, whose ACTION_SEND carries the page URL as its text.
        click(popup().getWindow().getDecorView(), "Notes");
        Intent shared = android.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(url, shared.getStringExtra(Intent.EXTRA_TEXT));

        // The filter makes Other accept http VIEW intents as a browser does, so the fallback entry
        // has a browser to offer.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("http");
        RunningApp.install("org.other", "Other", browser);
        Dialog menu = openMenu();
        menu.findViewById(R.id.iv_fallback).performClick();
        click(popup().getWindow().getDecorView(), "Other");
        // After Other was chosen from the list, the fallback is pressed again, and the started
        // VIEW intent targets org.other with the page URL.
        menu.findViewById(R.id.iv_fallback).performClick();
        Intent opened = android.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("org.other", opened.getComponent().getPackageName());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void findInPageCountsAndCloses() throws Exception {
        click(openMenu().getWindow().getDecorView(), text(R.string.more_popup_item_find_in_page));
        View bar = page.controller.findBar.bar;
        assertEquals(View.VISIBLE, bar.getVisibility());
        // While the find bar is shown, the toolbar is in STATE_HOME.
        assertEquals(WebPageRoot.ToolbarState.STATE_HOME, page.state);

        ((EditText) bar.findViewById(R.id.edt_search)).setText("abc");
        // The WebView's private find listener is reached by reflection so a search result can be
        // delivered by hand.
        Field distributor = WebView.class.getDeclaredField("mFindListener");
        distributor.setAccessible(true);
        ((WebView.FindListener) distributor.get(page.webView)).onFindResultReceived(1, 2, true);
        // The result (1, 2, true) means active match 1 of 2 counted from zero and a finished
        // search, shown as "2/2".
        assertEquals("2/2", ((TextView) bar.findViewById(R.id.tv_search_number)).getText().toString());
        bar.findViewById(R.id.iv_search_up).performClick();
        bar.findViewById(R.id.iv_search_down).performClick();

        bar.findViewById(R.id.iv_search_close).performClick();
        // Closing hides the bar completely, puts the toolbar back to browsing and shows the title
        // bar again.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(WebPageRoot.ToolbarState.STATE_BROWSING, page.state);
        assertEquals(View.VISIBLE, page.controller.titleBar.layout.getVisibility());
    }

    @Test
    public void settingsOpen() {
        click(openMenu().getWindow().getDecorView(), text(R.string.more_popup_item_setting));
        Intent started = android.getNextStartedActivity();
        // The settings entry starts SettingActivity with these flags set.
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0x30000000, started.getFlags());
    }
}

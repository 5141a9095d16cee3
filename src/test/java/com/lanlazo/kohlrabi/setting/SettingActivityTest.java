/*
 * Robolectric tests of SettingActivity's rows. Each test opens the activity, finds an
 * IconPreference by its title, clicks it and answers the dialog that appears. It then checks the
 * value AppSettings stored or the effect on web views, records, cookies or started intents. Before
 * each test the record singletons and HistoryCache are reset so the database starts empty, and
 * after each test any overlay service a test started is closed. installApp, pickFirstApp and find
 * are package-visible helpers that the other setting tests reuse.
 */
package com.lanlazo.kohlrabi.setting;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.coin.OverlayState;
import com.lanlazo.kohlrabi.coin.TabController;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.RecordActivity;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.HistoryEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.webpage.PageWebView;
import com.lanlazo.kohlrabi.webpage.autocomplete.HistoryCache;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Only the share-tab test sets this. It stays null everywhere else, and closeOverlay receives
     * it either way.
     */
    private ServiceController<ServiceViewManager> service;

    /** The record singletons outlive a test's application and database file. */
    @Before
    public void dropSingletons() throws Exception {
        Singletons.drop(RecordDatabase.class, BookmarkManager.class, HistoryManager.class);
        // HistoryCache is reset through its static field rather than through Singletons.drop.
        HistoryCache.instance = null;
    }

    @After
    public void closeOverlay() {
        Singletons.closeOverlay(service);
    }

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Resolves the title from resources and then searches by that text. Rows whose labels are not
     * plain resource strings are looked up through the String overload directly.
     */
    private static IconPreference row(SettingActivity activity, int titleId) {
        return row(activity, MainApplication.getInstance().getString(titleId));
    }

    /**
     * Walks two levels: the screen holds categories, and each category holds rows. Only an
     * IconPreference whose title is exactly equal matches. Every top-level preference is cast to
     * PreferenceGroup, so the screen must contain only categories. Returning null lets tests
     * assert that a row is hidden.
     */
    private static IconPreference row(SettingActivity activity, String title) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            PreferenceGroup category = (PreferenceGroup) screen.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                Preference p = category.getPreference(j);
                if (p instanceof IconPreference && title.equals(((IconPreference) p).title))
                    return (IconPreference) p;
            }
        }
        return null;
    }

    /**
     * Calls the click listener directly instead of going through the list view. It then drains the
     * main looper so any dialog the click posts is already showing.
     */
    private static void click(Preference row) {
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backButtonChoiceIsStoredAsMinimize() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(MainApplication.getInstance().getString(R.string.setting_title), activity.getTitle());

        click(row(activity, R.string.setting_back_button_title));
        // Item 1 of the back button dialog is the choice that AppSettings then reports as
        // BUTTON_ACTION_TYPE_MINIMIZE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals(AppSettings.getInstance().BUTTON_ACTION_TYPE_MINIMIZE, AppSettings.getBackButtonActionType());
    }

    @Test
    public void textZoomPopupStoresThePercentChosen() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        click(row(activity, R.string.setting_item_text_zoom_title));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Ten steps of 10% above the lowest, 50%.
        ((SeekBar) find(popup.getWindow().getDecorView(), SeekBar.class)).setProgress(10);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(150, AppSettings.getInt("textZoomPercent", 100));
        // A PageWebView built afterwards takes the stored 150 into its WebSettings, so the choice
        // applies to pages opened later.
        assertEquals(150, new PageWebView(activity, null, false).getSettings().getTextZoom());
    }

    /**
     * Registers an activity named pkg + ".Main" with Robolectric's package manager and attaches
     * the filter to it. CATEGORY_DEFAULT is added so that intents resolved for starting activities
     * match the filter. This changes the caller's filter object in place.
     */
    static ComponentName installApp(String pkg, IntentFilter filter) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(MainApplication.getInstance().getPackageManager()).addActivityIfNotPresent(app);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(MainApplication.getInstance().getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }

    /** Picks the first app the open ShareAppPopup lists. */
    static void pickFirstApp() {
        // findViewHolderForAdapterPosition returns null until the popup's list has laid out, which
        // is why the first idle is needed. The second idle runs what the click posts, so the
        // choice is stored before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = BaseDialog.getInstance().dialog.getWindow().getDecorView();
        RecyclerView list = (RecyclerView) find(decor, RecyclerView.class);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRightTabAppPickedHereIsWhereTheShareTabSends() throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        ComponentName sharer = installApp("com.share.example", send);
        // Without overlay permission the ServiceViewManager would not show the coins this test
        // needs.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(ServiceViewManager.class).create();
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        // Advancing the looper one second lets the delayed work posted by addUniqueCoin run, so
        // the center coin has its web page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric's WebView loads nothing: the page start is reported as the WebView would.
        WebView page = CoinScroller.getInstance().getCenterCoin().getWebPageRoot().webView;
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://a.example/", null);
        SettingActivity activity = open();

        click(row(activity, R.string.setting_item_right_tab_title));
        pickFirstApp();
        assertEquals(sharer.getPackageName(), AppSettings.getRightAppInfo().activityInfo.packageName);

        // Puts the overlay in COINS mode at position 0,0 before the share tab is clicked.
        OverlayState.getInstance().setModeAndPosition(OverlayState.Mode.COINS, 0, 0);
        TabController.getInstance().shareTab.onTabClick();
        Intent shared = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
        assertEquals(sharer, shared.getComponent());
        // The shared text is the page URL followed by a newline.
        assertEquals("https://a.example/\n", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clearPrivateDataRemovesWhatIsTickedAndNothingWhenNoneIs() {
        RecordDatabase db = RecordDatabase.getInstance();
        db.saveHistory(new HistoryEntry("http://seen.example/", "Seen", null, 1000));
        db.saveBookmark(new BookmarkEntry("http://mark.example/", "Mark", null, null));
        CookieManager.getInstance().setCookie("http://seen.example/", "k=v");
        // The settings are opened from the records screen, which stays behind them.
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        SettingActivity activity = open();

        click(row(activity, R.string.setting_item_clear_title));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking an item toggles its tick. After these four clicks the dialog reports that
        // nothing is checked, and history and cookies stay untouched.
        for (int i = 0; i < 4; i++)
            shadowOf(dialog).clickOnItem(i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.toast_clear_private_no_checked), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getAllHistory().size());
        assertEquals("k=v", CookieManager.getInstance().getCookie("http://seen.example/"));

        click(row(activity, R.string.setting_item_clear_title));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With items 4 and 5 ticked, the confirm clears history, bookmarks, cookies and form data.
        shadowOf(dialog).clickOnItem(4);
        shadowOf(dialog).clickOnItem(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.toast_clear_private_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getAllHistory().size());
        assertEquals(0, db.getBookmarks(false).size());
        // The adapters of the RecordActivity left behind are emptied too, so the clear also
        // refreshes the open records screen.
        assertEquals(0, ((ItemAdapter) ((RecyclerView) records.findViewById(R.id.rv_history)).getAdapter()).items.size());
        assertEquals(0, ((ItemAdapter) ((RecyclerView) records.findViewById(R.id.rv_bookmark)).getAdapter()).items.size());
        assertEquals(null, CookieManager.getInstance().getCookie("http://seen.example/"));
        assertTrue(shadowOf(WebViewDatabase.getInstance(activity)).wasClearFormDataCalled());
    }

    @Test
    public void fullScreenAndUndoSwitchesAreStored() {
        SettingActivity activity = open();

        ((SwitchCompat) find(row(activity, "Full-screen browsing").getView(null, activity.getListView()), SwitchCompat.class)).setChecked(false);
        ((SwitchCompat) find(row(activity, R.string.setting_undo_title).getView(null, activity.getListView()), SwitchCompat.class)).setChecked(true);

        assertFalse(AppSettings.getBoolean("FullScreen", true));
        assertTrue(AppSettings.getBoolean("Undo", false));
    }

    @Test
    public void fiveTapsOnTheVersionShowTheCodeNextTime() {
        SettingActivity activity = open();
        for (int i = 0; i < 5; i++)
            click(row(activity, R.string.setting_item_version_title));
        // After five taps the code row is still missing from the screen already open. Only a
        // screen opened afterwards shows it.
        assertEquals(null, row(activity, "Code 415799"));

        assertNotNull(row(open(), "Code 415799"));
        // One more tap, made on the first activity, hides the row again for screens opened later.
        click(row(activity, R.string.setting_item_version_title));
        assertEquals(null, row(open(), "Code 415799"));
    }

    @Test
    public void theNotDefaultWarningLeadsToTheDefaultAppsSettings() {
        // With only this app's browser filter installed, the app is the default browser and the
        // warning row is absent.
        assertEquals(null, row(open(), R.string.setting_item_system_browser_title));

        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_BROWSABLE);
        // Priority 100 ranks the other browser ahead, so the app is no longer the default and the
        // warning row appears.
        http.setPriority(100);
        installApp("com.other.browser", http);
        SettingActivity activity = open();
        click(row(activity, R.string.setting_item_system_browser_title));

        // The intent is started from the settings activity itself, so its shadow records it.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null if none is.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}

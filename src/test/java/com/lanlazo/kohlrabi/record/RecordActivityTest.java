/*
 * Drives the records screen under Robolectric: each test seeds RecordDatabase, opens
 * RecordActivity and then checks one feature. The features are the bookmark and history lists,
 * search, clear-all, pull-to-refresh, the drawer, the default-browser bar, the long-press action
 * sheet and the add button. The helpers share one pattern: open builds and sets up the activity
 * and then advances the main looper so posted loading finishes, rows reads an adapter's backing
 * items, and row fetches a laid-out view for clicking. Paths that need drawing over other apps are
 * first run without that permission, so the permission screen is started. overlayAllowed then
 * grants it and creates the overlay service, which closeOverlay shuts after each test.
 */
package com.lanlazo.kohlrabi.record;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.main.PermissionSettingActivity;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkItem;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.HistoryEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryItem;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.lanlazo.kohlrabi.setting.SettingActivity;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;
import com.lanlazo.kohlrabi.webpage.RunningApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    /**
     * Stays null unless the test called overlayAllowed; closeOverlay is handed it either way.
     */
    private ServiceController<ServiceViewManager> service;

    /** The singletons outlive a test's application and database file, so each test starts afresh. */
    @Before
    public void dropSingletons() throws Exception {
        Singletons.drop(RecordDatabase.class, BookmarkManager.class, HistoryManager.class);
    }

    @After
    public void closeOverlay() {
        Singletons.closeOverlay(service);
    }

    /** Drawing over other apps allowed, and the overlay service Android would create on request. */
    private void overlayAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(ServiceViewManager.class).create();
    }

    private static void idle() {
        // Advancing the main looper by one simulated second runs posted and briefly delayed
        // main-thread work, so lists, dialogs and toasts are in place before a test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static RecordActivity open() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        idle();
        return activity;
    }

    private static List<ItemPredicate> rows(RecordActivity activity, int listId) {
        // items is the adapter's own list. In the bookmark list it holds only bookmarks, while the
        // sign-in row takes adapter position 0. So with that row shown, bookmark item i is drawn
        // at adapter position i + 1.
        return ((ItemAdapter) ((RecyclerView) activity.findViewById(listId)).getAdapter()).items;
    }

    private static View row(RecordActivity activity, int listId, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers idle first and ask only for rows that are on screen.
        return ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row of the open action sheet: 0 new tab, 1 incognito, 2 copy link, 3 copy text, 4 share, 5 remove. */
    private static void sheetRow(int index) {
        // The long-press only posts the sheet, so the looper has to run before the latest dialog
        // is the sheet.
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RecyclerView) sheet.findViewById(R.id.rv_sheet)).findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    /** Picks the first app the open ShareAppPopup lists. */
    private static void pickFirstApp() {
        idle();
        // The share popup is reached through BaseDialog's current instance rather than
        // ShadowDialog, and RunningApp.findList looks for the app list in that dialog window's
        // view tree.
        RecyclerView list = RunningApp.findList(BaseDialog.getInstance().dialog.getWindow().getDecorView());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    static ComponentName installApp(String pkg, IntentFilter filter) {
        // Registers a fake activity named pkg plus ".Main" with the shadow package manager, so
        // intent resolution can offer it to the screen.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(MainApplication.getInstance().getPackageManager()).addActivityIfNotPresent(app);
        // Implicit startActivity only matches filters that include CATEGORY_DEFAULT, so every
        // caller's filter gets it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(MainApplication.getInstance().getPackageManager()).addIntentFilterForActivity(app, filter);
        return app;
    }

    @Test
    public void listsWhatTheDatabaseHoldsWithNewestHistoryFirst() {
        RecordDatabase db = RecordDatabase.getInstance();
        long now = TimeUtil.getTimeSeconds();
        // Worked times: the old visit is 3 × 3600 + 10 = 10,810 seconds back and must read "4
        // hours ago". The new one is 90 seconds back and must read "2 mins ago", so a partial unit
        // is shown rounded up.
        db.saveHistory(new HistoryEntry("http://old.example/", "Old", null, now - 3 * 3600 - 10));
        db.saveHistory(new HistoryEntry("http://new.example/", "New", null, now - 90));
        db.saveBookmark(new BookmarkEntry("http://mark.example/", "Mark", "About", null));
        // Site visits older than a week are dropped when the screen opens.
        ContentValues lastWeek = new ContentValues();
        lastWeek.put("URL", "http://old.example");
        // This site row is stamped 7 × 86,400 = 604,800 seconds before today's start and written
        // straight into the SITE table. That makes it old enough for the cleanup that opening the
        // screen performs.
        lastWeek.put("TIME", TimeUtil.getTodayStartSeconds() - 7 * 86400);
        lastWeek.put("NUMBER", 5);
        db.getWritableDatabase().insert("SITE", null, lastWeek);
        db.recordVisit("http://new.example/");

        RecordActivity activity = open();
        assertEquals(1, db.getTopSites().size());
        assertEquals("http://new.example", db.getTopSites().get(0).url);

        List<ItemPredicate> history = rows(activity, R.id.rv_history);
        assertEquals(2, history.size());
        // History was saved oldest first, so this order proves the list sorts newest first rather
        // than following insertion order.
        assertEquals("http://new.example/", ((HistoryItem) history.get(0)).url);
        assertEquals("http://old.example/", ((HistoryItem) history.get(1)).url);
        assertEquals("2 mins ago", ((TextView) row(activity, R.id.rv_history, 0).findViewById(R.id.tv_history_time)).getText().toString());
        assertEquals("4 hours ago", ((TextView) row(activity, R.id.rv_history, 1).findViewById(R.id.tv_history_time)).getText().toString());

        List<ItemPredicate> bookmarks = rows(activity, R.id.rv_bookmark);
        assertEquals(1, bookmarks.size());
        assertEquals("Mark", ((BookmarkItem) bookmarks.get(0)).title);

        // Row 0 asks to sign in for Drive sync. Without the overlay permission a tapped row opens
        // the permission screen, which then opens it.
        row(activity, R.id.rv_bookmark, 1).performClick();
        // The intent data carries the tapped bookmark's URL; the permission screen needs it to
        // open the page later.
        Intent next = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
        assertEquals(PermissionSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://mark.example/", next.getDataString());
    }

    @Test
    public void theAddButtonOpensACoinWithTheHomePageTheFirstTime() {
        // With the permission granted, the add button creates a coin directly and skips the
        // permission screen.
        overlayAllowed();
        RecordActivity activity = open();

        activity.findViewById(R.id.btn_siteadd).performClick();
        idle();

        assertEquals(1, CoinScroller.getInstance().getCoinCount());
        assertEquals(AppSettings.getHomeUrl(), CoinScroller.getInstance().getCoinAt(0).getWebPageRoot().webView.getUrl());
        // openflipurl becomes true on the first press. The second press below sees it set, opens
        // the quick-link page instead, and that page becomes the center coin.
        assertTrue(AppSettings.getBoolean("openflipurl", false));

        // Later presses open the quick-link page.
        activity.findViewById(R.id.btn_siteadd).performClick();
        idle();
        assertEquals(2, CoinScroller.getInstance().getCoinCount());
        assertEquals(AppSettings.getQuickLinkUrl(), CoinScroller.getInstance().getCenterCoin().getWebPageRoot().webView.getUrl());
    }

    @Test
    public void searchLooksInTheCurrentTabAndCancelShowsAllAgain() {
        RecordDatabase db = RecordDatabase.getInstance();
        db.saveBookmark(new BookmarkEntry("http://foo.example/", "Foo", null, null));
        db.saveBookmark(new BookmarkEntry("http://bar.example/", "Bar", null, null));
        db.saveHistory(new HistoryEntry("http://foo.example/", "Foo", null, 1000));
        db.saveHistory(new HistoryEntry("http://bar.example/", "Bar", null, 2000));
        RecordActivity activity = open();
        EditText input = (EditText) activity.findViewById(R.id.et_search);

        // Search is opened from the options menu, which shows the search frame. Results are
        // applied when the IME done action fires.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_search).getVisibility());
        input.setText("bar");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only the current tab is filtered: with the bookmark tab current, "bar" leaves one
        // bookmark while both history rows stay.
        assertEquals(1, rows(activity, R.id.rv_bookmark).size());
        assertEquals(2, rows(activity, R.id.rv_history).size());

        ((TabLayout) activity.findViewById(R.id.record_tablayout)).getTabAt(1).select();
        input.setText("foo");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://foo.example/", ((HistoryItem) rows(activity, R.id.rv_history).get(0)).url);
        assertEquals(1, rows(activity, R.id.rv_history).size());

        // Cancel hides the frame and restores both full lists, undoing the earlier bookmark filter
        // as well as the history one.
        activity.findViewById(R.id.btn_search_cancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.frame_search).getVisibility());
        assertEquals(2, rows(activity, R.id.rv_bookmark).size());
        assertEquals(2, rows(activity, R.id.rv_history).size());
    }

    @Test
    public void clearAllEmptiesTheCurrentTabOnlyAfterConfirming() {
        RecordDatabase db = RecordDatabase.getInstance();
        db.saveBookmark(new BookmarkEntry("http://mark.example/", "Mark", null, null));
        db.saveHistory(new HistoryEntry("http://seen.example/", "Seen", null, 1000));
        RecordActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.record_tablayout)).getTabAt(1).select();

        // The history tab is current, so clear-all must leave the bookmark tab's row alone.
        shadowOf(activity).clickMenuItem(R.id.action_close);
        // Declining first must change nothing: the history row is still in the database
        // afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, db.getAllHistory().size());

        shadowOf(activity).clickMenuItem(R.id.action_close);
        // Only the positive button empties both the history table and the visible history list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, db.getAllHistory().size());
        assertEquals(0, rows(activity, R.id.rv_history).size());
        assertEquals(1, rows(activity, R.id.rv_bookmark).size());
    }

    @Test
    public void pullingDownReloadsTheList() throws Exception {
        RecordActivity activity = open();
        RecordDatabase.getInstance().saveBookmark(new BookmarkEntry("http://late.example/", "Late", null, null));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.bookmark_swipe_refresh);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener field. The test then calls onRefresh directly instead of simulating a
        // drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // The bookmark saved after open can appear only through this reload, and the spinner must
        // be turned off once the reload is done.
        assertEquals(1, rows(activity, R.id.rv_bookmark).size());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void drawerOpensSettingsFeedbackMailAndTheStorePage() {
        // A mailto handler gives the feedback app list one entry, which pickFirstApp then picks.
        ComponentName mail = installApp("com.mail.example", mailto());
        RecordActivity activity = open();
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);

        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.feedback));
        pickFirstApp();
        // The feedback mail is sent explicitly to the picked app, with one recipient and a body
        // that includes a version line.
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:", feedback.getDataString());
        assertEquals(mail, feedback.getComponent());
        assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("Version: 1.6.8\n"));

        // No market app: the store's web page opens instead.
        shadowOf(MainApplication.getInstance()).checkActivities(true);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.rate_us));
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static IntentFilter mailto() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        return filter;
    }

    @Test
    public void theDefaultBrowserBarShowsWhileAnotherBrowserIsTheDefault() {
        // With no other browser installed, the bar stays hidden.
        assertEquals(View.GONE, open().findViewById(R.id.setting_layout_button).getVisibility());

        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_BROWSABLE);
        // This filter makes com.other.browser handle browsable http views, which is the case in
        // which a newly opened screen must show the bar.
        http.setPriority(100);
        installApp("com.other.browser", http);
        RecordActivity activity = open();
        View bar = activity.findViewById(R.id.setting_layout_button);
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.performClick();
        // Tapping the bar must open the system's default-apps settings.
        assertEquals(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void actionSheetCopiesSharesOpensPrivatelyAndRemoves() {
        RecordDatabase.getInstance().saveHistory(new HistoryEntry("http://seen.example/", "Seen", null, 1000));
        ComponentName sharer = installApp("com.share.example", textSend());
        RecordActivity activity = open();

        // Each action below reopens the sheet with a new long-press, because the sheet is
        // dismissed after an action, as the isShowing check confirms.
        row(activity, R.id.rv_history, 0).performLongClick();
        sheetRow(2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://seen.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.toast_clipboard_address), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        row(activity, R.id.rv_history, 0).performLongClick();
        sheetRow(3);
        // Sheet row 3 copies the page title instead of the URL and replaces the earlier clip.
        assertEquals("Seen", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(activity, R.id.rv_history, 0).performLongClick();
        sheetRow(4);
        pickFirstApp();
        Intent shared = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(sharer, shared.getComponent());
        // The shared text is the row's URL, sent explicitly to the app that was picked.
        assertEquals("http://seen.example/", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Without the overlay permission the private tab goes through the permission screen,
        // which opens it once drawing over other apps is allowed.
        row(activity, R.id.rv_history, 0).performLongClick();
        // Row 1, the incognito tab, still lacks the overlay permission at this point, so only the
        // permission screen is started.
        sheetRow(1);
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionSettingActivity.class.getName(), permission.getComponent().getClassName());
        overlayAllowed();
        // The permission screen is built from the captured intent, so it receives the URL. Its
        // allow button then opens that page as an incognito coin.
        Robolectric.buildActivity(PermissionSettingActivity.class, permission).setup().get()
                .findViewById(R.id.btn_permission_allow).performClick();
        idle();
        assertEquals("http://seen.example/", CoinScroller.getInstance().getCoinAt(0).getWebPageRoot().webView.getUrl());
        assertTrue(CoinScroller.getInstance().getCoinAt(0).getWebPageRoot().incognito);

        row(activity, R.id.rv_history, 0).performLongClick();
        // Removing a row from the sheet deletes it from the database and from the on-screen list
        // together.
        sheetRow(5);
        assertEquals(0, RecordDatabase.getInstance().getAllHistory().size());
        assertEquals(0, rows(activity, R.id.rv_history).size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void bookmarkRowsUnderTheSignInRowFollowRemovesAndAdds() {
        RecordDatabase db = RecordDatabase.getInstance();
        db.saveBookmark(new BookmarkEntry("http://a.example/", "A", null, null));
        db.saveBookmark(new BookmarkEntry("http://b.example/", "B", null, null));
        RecordActivity activity = open();
        // The test does not fix which bookmark is listed first, so the title at position 1 is read
        // here rather than assumed.
        String kept = bookmarkTitle(activity, 1);

        // Position 2 holds the other bookmark. Removing it must not move the kept one, and two
        // children remain laid out: the sign-in row and the kept bookmark.
        row(activity, R.id.rv_bookmark, 2).performLongClick();
        sheetRow(5);
        assertEquals(kept, bookmarkTitle(activity, 1));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_bookmark)).getChildCount());

        // Saving to the database alone does not update the open list. addItem on BookmarkManager
        // pushes the new row in, and it lands at position 1, above the kept bookmark.
        db.saveBookmark(new BookmarkEntry("http://c.example/", "C", null, null));
        BookmarkManager.getInstance().addItem("http://c.example/");
        idle();
        assertEquals("C", bookmarkTitle(activity, 1));
        assertEquals(kept, bookmarkTitle(activity, 2));
    }

    private static String bookmarkTitle(RecordActivity activity, int position) {
        return ((TextView) row(activity, R.id.rv_bookmark, position).findViewById(R.id.tv_bookmack_title)).getText().toString();
    }

    private static IntentFilter textSend() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // "text/plain" is a valid type, so this path should not run. Wrapping the checked
            // exception keeps the helper free of a throws clause and turns any failure into a test
            // failure.
            throw new AssertionError(e);
        }
        return filter;
    }

    @Test
    public void openingALinkSendsTheScreenToTheBack() {
        RecordActivity activity = open();

        // The app's broadcast action, sent as when a link is opened, must make the records screen
        // move its task to the back.
        MainApplication.getInstance().sendBroadcast(new Intent(AppSettings.getSendBroadcastAction()));
        idle();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}

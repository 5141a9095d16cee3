/*
 * Checks, under Robolectric, how the records screen and the Drive sync singleton work together. In
 * the first test, the sign-in row of the bookmark list connects the client and pulls bookmarks
 * kept on Drive into an empty local database. In the second, each screen takes the singleton's
 * client and context and gives them up again when it is destroyed. DriveSyncManager and the record
 * singletons live across tests, so dropSingletons runs before and after every test. The first test
 * also calls it midway to make the second half behave like a fresh install.
 */
package com.lanlazo.kohlrabi.record;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.DriveSyncManager;
import com.lanlazo.kohlrabi.util.DriveSyncManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DriveLoginTest {

    @Before
    @After
    public void dropSingletons() throws Exception {
        Singletons.drop(RecordDatabase.class, BookmarkManager.class, HistoryManager.class);
        // These fields are cleared by hand because the Singletons.drop call above does not cover
        // DriveSyncManager. Without this, a destroyed activity from an earlier test would still be
        // held through the client and context.
        DriveSyncManager.getInstance().driveClient = null;
        DriveSyncManager.getInstance().context = null;
    }

    @Test
    public void loginRowSignsInAndRestoresTheBookmarksKeptOnDrive() throws Exception {
        // Another install of the same account put a bookmark on Drive.
        MainApplication app = MainApplication.getInstance();
        // signedIn and settle come from DriveSyncManagerTest, and this first half uses them only
        // to put one bookmark on Drive from an earlier, simulated install.
        DriveSyncManager sync = DriveSyncManagerTest.signedIn();
        RecordDatabase.getInstance().saveBookmark(new BookmarkEntry("http://drive.example/", "Kept", "On Drive", null));
        sync.syncWithDrive();
        DriveSyncManagerTest.settle(sync);
        // The database is closed before its singleton is dropped, and then both database files are
        // deleted. The next RecordDatabase therefore starts with no local bookmark, so any
        // bookmark found later must have come from Drive.
        RecordDatabase.getInstance().close();
        dropSingletons();
        app.deleteDatabase("Flip");
        app.deleteDatabase("MyDB");

        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_bookmark);
        // Position 0 starts as the login row that the later comment mentions. Its view type must
        // go from 200 to 100 once the restored bookmark takes its place.
        assertEquals(200, list.getAdapter().getItemViewType(0));
        assertFalse(sync.isClientConnected());

        activity.findViewById(R.id.btn_google_login).performClick();
        // settle waits for the sign-in and sync started by the click, so the assertions below see
        // their results.
        DriveSyncManagerTest.settle(sync);

        assertTrue(sync.isClientConnected());
        assertTrue(AppSettings.getBoolean("googleLoginPermission", false));
        assertTrue(RecordDatabase.getInstance().isBookmarked("http://drive.example/"));
        // The login row made way for the restored bookmark.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(100, list.getAdapter().getItemViewType(0));
        // The flag is ORed over every Analytics log line, so the check passes if any one line
        // carries the login button's event label.
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            reported |= item.msg.contains("&el=google_login_btn");
        assertTrue(reported);
    }

    @Test
    public void aClosedRecordsScreenLetsGoOfItsClientAndTheNextMakesItsOwn() {
        DriveSyncManager sync = DriveSyncManager.getInstance();
        ActivityController<RecordActivity> first = Robolectric.buildActivity(RecordActivity.class).setup();
        assertSame(first.get(), sync.driveClient.getContext());

        // The whole pause, stop and destroy sequence has to run before the singleton must have
        // dropped both references to the first activity.
        first.pause().stop().destroy();
        assertNull(sync.driveClient);
        assertNull(sync.context);

        RecordActivity next = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertSame(next, sync.driveClient.getContext());
        assertSame(next, sync.context);
    }
}

/*
 * Tests bookmark syncing with Google Drive through the shared DriveSyncManager. Each test attaches
 * the application and a GoogleApiClient with the Drive API, then saves or removes bookmarks. A
 * fresh install is simulated by closing and deleting the local databases and then restoring from
 * Drive. Uploads run on their own thread and post callbacks to the main looper, so settle must
 * follow every sync, restore or triggering change before results are checked. signedIn and settle
 * are public so other tests, such as the profile preference test, can reuse them.
 */
package com.lanlazo.kohlrabi.util;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncManagerTest {

    /**
     * Dropping the singleton makes the next getInstance build a new RecordDatabase. This is needed
     * after its database files are deleted.
     */
    private static void dropRecordDatabase() throws Exception {
        Singletons.drop(RecordDatabase.class);
    }

    /** The manager signed in to Drive (the stand-in's local account) on this test's application. */
    public static DriveSyncManager signedIn() {
        MainApplication app = MainApplication.getInstance();
        DriveSyncManager sync = DriveSyncManager.getInstance();
        sync.context = app;
        // connect only completes once the main looper is idled, which is why the idle follows it.
        sync.driveClient = new GoogleApiClient.Builder(app).addApi(Drive.API).build();
        sync.driveClient.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return sync;
    }

    /** Runs the main looper until the upload thread and the callbacks it posts are done. */
    public static void settle(DriveSyncManager sync) throws InterruptedException {
        // Polls up to 200 times with 20 ms sleeps, roughly 4 seconds in total. It returns as soon
        // as both syncing and uploadStarted are false. If they never clear, it returns without a
        // signal and the assertions that follow fail instead.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!sync.syncing && !sync.uploadStarted)
                return;
            Thread.sleep(20);
        }
    }

    /** The manager outlives this test's application. */
    @After
    public void disconnect() {
        DriveSyncManager.getInstance().driveClient = null;
        DriveSyncManager.getInstance().context = null;
    }

    @Test
    public void bookmarksSyncedToDriveComeBackOnAFreshInstall() throws Exception {
        dropRecordDatabase();
        MainApplication app = MainApplication.getInstance();
        DriveSyncManager sync = DriveSyncManager.getInstance();
        sync.context = app;
        sync.driveClient = new GoogleApiClient.Builder(app).addApi(Drive.API).addScope(Drive.SCOPE_FILE).build();
        // Before connect() and an idle the client reports itself as not connected.
        assertFalse(sync.isClientConnected());
        sync.driveClient.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sync.isClientConnected());

        RecordDatabase.getInstance().saveBookmark(new BookmarkEntry("http://a.example/", "A", "About A", TimeUtil.getTimeSeconds(), null));
        sync.syncWithDrive();
        settle(sync);
        // A finished upload stores its time under lastSync, so a positive value shows the sync
        // completed.
        assertTrue(AppSettings.getLong("lastSync", 0) > 0);

        // The same account on a fresh install: no local records at all.
        RecordDatabase.getInstance().close();
        dropRecordDatabase();
        // Both the current Flip database and the legacy MyDB are removed, so nothing local can
        // supply the bookmark.
        app.deleteDatabase("Flip");
        app.deleteDatabase("MyDB");
        assertFalse(RecordDatabase.getInstance().isBookmarked("http://a.example/"));

        sync.restoreFromDrive();
        settle(sync);
        assertTrue(RecordDatabase.getInstance().isBookmarked("http://a.example/"));
    }

    /**
     * Inserts a BOOKMARK row directly with a chosen TIME. This bypasses saveBookmark so the test
     * decides which copy is newer. Every row is written with DELETION -1, the value these present
     * bookmarks carry.
     */
    private static void put(String url, String title, long time) {
        ContentValues row = new ContentValues();
        row.put("URL", url);
        row.put("TITLE", title);
        row.put("TIME", time);
        row.put("DELETION", -1);
        RecordDatabase.getInstance().getWritableDatabase().insert("BOOKMARK", null, row);
    }

    /**
     * The database is closed before the singleton is dropped and the files are deleted, as in the
     * first test's fresh install.
     */
    private static void freshInstall(MainApplication app) throws Exception {
        RecordDatabase.getInstance().close();
        dropRecordDatabase();
        app.deleteDatabase("Flip");
        app.deleteDatabase("MyDB");
    }

    @Test
    public void newerEntriesAndDeletionMarkersWinTheMergeBothWays() throws Exception {
        dropRecordDatabase();
        MainApplication app = MainApplication.getInstance();
        DriveSyncManager sync = signedIn();
        // With the login permission set, bookmark changes start an upload without an explicit
        // syncWithDrive call.
        AppSettings.putBoolean("googleLoginPermission", true);
        long now = TimeUtil.getTimeSeconds();

        // One install renames A and removes B; the removal alone starts the upload.
        put("http://a.example/", "A new", now);
        put("http://b.example/", "B", now - 100);
        RecordDatabase.getInstance().removeBookmark("http://b.example/");
        settle(sync);

        // Another install still holds the older A and B, and a C of its own.
        freshInstall(app);
        put("http://a.example/", "A old", now - 100);
        put("http://b.example/", "B", now - 100);
        put("http://c.example/", "C", now - 100);
        // In the merge, local A (now - 100) is older than Drive's "A new" (now), so Drive's copy
        // wins. Drive's removal of B is newer than the local B, so B is removed. C exists only on
        // this install, so it is kept.
        sync.restoreFromDrive();
        settle(sync);
        assertEquals("A new", RecordDatabase.getInstance().getBookmark("http://a.example/", false).title);
        assertFalse(RecordDatabase.getInstance().isBookmarked("http://b.example/"));
        assertTrue(RecordDatabase.getInstance().isBookmarked("http://c.example/"));

        // The restore uploaded the merge, so a third install gets C and still no B.
        freshInstall(app);
        sync.restoreFromDrive();
        settle(sync);
        assertTrue(RecordDatabase.getInstance().isBookmarked("http://c.example/"));
        assertFalse(RecordDatabase.getInstance().isBookmarked("http://b.example/"));
        // The rename survives a second round trip through Drive as well.
        assertEquals("A new", RecordDatabase.getInstance().getBookmark("http://a.example/", false).title);
    }
}

package com.lanlazo.kohlrabi.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncManagerTest {

    private static void dropRecordDatabase() throws Exception {
        Field f = RecordDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the upload thread and the callbacks it posts are done. */
    private static void settle(DriveSyncManager sync) throws InterruptedException {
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
        assertFalse(sync.isClientConnected());
        sync.driveClient.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sync.isClientConnected());

        RecordDatabase.getInstance().saveBookmark(new BookmarkEntry("http://a.example/", "A", "About A", TimeUtil.getTimeSeconds(), null));
        sync.syncWithDrive();
        settle(sync);
        assertTrue(AppSettings.getLong("lastSync", 0) > 0);

        // The same account on a fresh install: no local records at all.
        RecordDatabase.getInstance().close();
        dropRecordDatabase();
        app.deleteDatabase("Flip");
        app.deleteDatabase("MyDB");
        assertFalse(RecordDatabase.getInstance().isBookmarked("http://a.example/"));

        sync.restoreFromDrive();
        settle(sync);
        assertTrue(RecordDatabase.getInstance().isBookmarked("http://a.example/"));
    }
}

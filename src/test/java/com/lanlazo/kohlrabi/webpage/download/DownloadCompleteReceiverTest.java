/*
 * Follows a download started from a served page through to opening the file. The first request is
 * met with a storage-permission dialog and nothing is queued. Once permission is granted, the same
 * request is queued with the download manager. A DOWNLOAD_COMPLETE broadcast carrying the queued
 * id then shows the snackbar. A tap on the snackbar starts a VIEW intent for a file-provider URI
 * with a read grant, and the snackbar hides after a delay. The shadow fills in the media-type
 * column, which the receiver needs to pick the type for the VIEW intent.
 */
package com.lanlazo.kohlrabi.webpage.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Looper;
import android.os.Environment;
import android.view.View;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.webpage.RunningApp;
import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/** A download a page starts: queued with the download manager, then offered in the "open" bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadCompleteReceiverTest.DownloadProvider.class)
public class DownloadCompleteReceiverTest {
    /** Robolectric's download manager with the column it lacks: the type the server sent. */
    @Implements(DownloadManager.class)
    public static class DownloadProvider extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Wraps every query result so that one extra column exists on top of what the shadow
            // returns.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getColumnIndex(String column) {
                    // The media-type column is reported at index 99; every other name is looked up
                    // in the wrapped cursor as before.
                    return column.equals(DownloadManager.COLUMN_MEDIA_TYPE) ? 99 : super.getColumnIndex(column);
                }

                @Override
                public String getString(int column) {
                    // Reads at index 99 always answer application/pdf; every other index reads the
                    // wrapped cursor.
                    return column == 99 ? "application/pdf" : super.getString(column);
                }
            };
        }
    }

    @Test
    public void downloadIsQueuedAndTheFinishedFileOpens() throws Exception {
        // The page only needs to exist; the download is started through the listener, not by
        // following the link.
        RunningApp app = new RunningApp(Map.of("/a", "<html><body><a href=/a.pdf>pdf</a></body></html>".getBytes()));
        try {
            // One external storage, as on a device (Robolectric keeps public folders apart from it).
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
            WebPageRoot page = app.open(app.url("/a"));
            app.load(page, app.url("/a"));
            MainApplication context = MainApplication.getInstance();
            DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // Without the storage permission the user is asked for it first.
            shadowOf(page.webView).getDownloadListener().onDownloadStart(app.url("/a.pdf"), "UA", "attachment; filename=\"a.pdf\"", "application/pdf", 3);
            // The dialog shows the storage-permission message, and the download manager still
            // holds no request.
            assertEquals(context.getString(R.string.storage_perrmission_popup_subtitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(0, shadowOf(downloads).getRequestCount());

            shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The same call as before, now with the permission granted, so it goes on to queue.
            shadowOf(page.webView).getDownloadListener().onDownloadStart(app.url("/a.pdf"), "UA", "attachment; filename=\"a.pdf\"", "application/pdf", 3);
            Cursor queued = downloads.query(new DownloadManager.Query());
            queued.moveToFirst();
            // Only one download has been requested, so the first row's id belongs to it.
            long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
            DownloadManager.Request request = shadowOf(downloads).getRequest(id);
            assertEquals(app.url("/a.pdf"), shadowOf(request).getUri().toString());
            // The title comes from the filename in the content-disposition header.
            assertEquals("a.pdf", shadowOf(request).getTitle().toString());

            // The download manager finishes and tells the app; the bar slides up, a tap opens the file.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The receiver looks up the finished download by this id and then shows the snackbar.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            RunningApp.idle();
            View bar = WebPageRack.getInstance().findViewById(R.id.snackbar);
            assertEquals(View.VISIBLE, bar.getVisibility());
            bar.performClick();
            Intent open = shadowOf(context).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The file is opened through the app's file provider under external/Download, not as a
            // file path.
            assertEquals("content://com.lanlazo.android.flipbrowser.fileprovider/external/Download/a.pdf", open.getDataString());
            assertEquals("application/pdf", open.getType());
            // Without the read grant, the app that opens the file could not read the provider URI.
            assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // Eight seconds of looper time outlasts the snackbar's display, after which it is
            // INVISIBLE rather than GONE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertEquals(View.INVISIBLE, bar.getVisibility());
        } finally {
            app.close();
        }
    }
}

/*
 * Checks that a YouTube embed reported by the page script shows up in the More menu's video list,
 * and that tapping it launches a player intent. The test preloads ThumbnailCache with the title
 * and bitmap for the embed's ID "abc" so the report needs no network. It then reports the embed
 * through the kohlrabi bridge's fetchYouTube and opens the menu row. The intent it expects carries
 * the vnd.youtube scheme and only FLAG_ACTIVITY_NEW_TASK.
 */
package com.lanlazo.kohlrabi.webpage.youtube;

import static com.lanlazo.kohlrabi.webpage.RunningApp.click;
import static com.lanlazo.kohlrabi.webpage.RunningApp.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.webpage.RunningApp;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubePopupTest {
    /** A page with an embedded video: the page script reports it, the More menu lists it, a tap plays it. */
    @Test
    public void embeddedVideoIsListedAndPlayed() throws Exception {
        RunningApp app = new RunningApp(Map.of("/v", "<html><body><iframe src=\"https://www.youtube.com/embed/abc\"></iframe></body></html>".getBytes()));
        try {
            String url = app.url("/v");
            WebPageRoot page = app.open(url);
            app.load(page, url);
            // Title and thumbnail already fetched, so the prefetch stays off the network.
            Thumbnail thumbnail = ThumbnailCache.getInstance().getOrCreate("abc");
            thumbnail.title = "A video";
            thumbnail.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

            RunningApp.bridge(page.webView, "kohlrabi", "fetchYouTube", "https://www.youtube.com/embed/abc", url);
            page.controller.titleBar.layout.findViewById(R.id.iv_more).performClick();
            click(popup().getWindow().getDecorView(), MainApplication.getInstance().getString(R.string.more_popup_item_youtube));
            // Drops activities started before this point, so the next started activity is the one
            // the tap launched.
            shadowOf(MainApplication.getInstance()).clearNextStartedActivities();
            click(popup().getWindow().getDecorView(), "A video");

            Intent play = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
            assertEquals("vnd.youtube://abc", play.getDataString());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, play.getFlags());
        } finally {
            app.close();
        }
    }
}

package com.lanlazo.kohlrabi.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.lanlazo.android.flipbrowser.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {

    @Test
    public void saveCopiesTheImageToDownloadsAndDropsTheWorkingFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File work = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp1.png");
        Bitmap image = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(work)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();

        Intent intent = new Intent(context, PhotoViewerActivity.class)
                .putExtra("PATH", work.getPath()).putExtra("WIDTH", 20).putExtra("HEIGHT", 40);
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertFalse(work.exists());
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Screenshot \\d{8}-\\d{6}\\.png"));
        assertTrue(saved[0].length() > 0);
        assertEquals("Saved to " + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Tests PhotoViewerActivity on a plain white PNG that capture writes to the app's external
 * Pictures folder, opened with the PATH, WIDTH and HEIGHT extras. show keeps drawing the window
 * until the preview reports ready, so every test starts with the image loaded. waitUntil polls for
 * up to 300 rounds of 10 ms, idling the main looper each time. Gestures go in as real MotionEvents
 * through drag. Dialogs are opened by click, which returns the latest AlertDialog. apply commits
 * the strokes and decodes the file again, so individual pixels can be checked.
 */
package com.lanlazo.kohlrabi.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.RecordActivity;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.webpage.RunningApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics, so strokes really reach the pixels of the saved image. The display is 56 dp
 * taller than the default, the height of the bottom bar the image area ends above.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h526dp")
public class PhotoViewerActivityTest {

    /** A white capture where the title bar leaves it. */
    private static File capture(int width, int height) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every test writes the same name, temp1.png, which is the file the viewer edits, saves,
        // shares or deletes.
        File work = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp1.png");
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(work)) {
            // PNG is lossless and ignores the quality argument, so every pixel reads back exactly
            // white.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return work;
    }

    /** Opens the viewer as the title bar does, and draws frames until the preview has the image. */
    private static PhotoViewerActivity open(File work, int width, int height) throws Exception {
        // setup takes the viewer through to resume before show waits for the preview.
        return show(viewer(work, width, height).setup().get());
    }

    private static ActivityController<PhotoViewerActivity> viewer(File work, int width, int height) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
                .putExtra("PATH", work.getPath()).putExtra("WIDTH", width).putExtra("HEIGHT", height);
        return Robolectric.buildActivity(PhotoViewerActivity.class, intent);
    }

    private static PhotoViewerActivity show(final PhotoViewerActivity activity) throws Exception {
        // Drawing the decor view each round gives the views frames, as on a screen. The 600x800
        // pixels themselves are never read; only the preview's readiness is checked.
        final Canvas screen = new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                activity.getWindow().getDecorView().draw(screen);
                return activity.scaleImageView.isReady();
            }
        });
        return activity;
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Gives up after about three seconds without failing; the test's own assertions then
        // report what is missing.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One finger: down at the first point, moved through the others, lifted at the last. */
    private static void drag(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        // i steps over x,y pairs and runs one step past the end. For three points (six values), i
        // = 0, 2, 4, 6 gives DOWN at the first point, MOVE at the second and third, and UP at i =
        // 6, which reuses the last point because at = min(6, 4) = 4. Event times rise as t + i.
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int at = Math.min(i, xy.length - 2);
            MotionEvent event = MotionEvent.obtain(t, t + i, action, xy[at], xy[at + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If the click opened no dialog, this returns whichever dialog was shown last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The edit button composites the strokes into the file; the viewer is back in preview after. */
    private static Bitmap apply(final PhotoViewerActivity activity, File work) throws Exception {
        // The edit button saves the strokes on its own schedule, so the test waits for the mode to
        // return to MODE_PREVIEW before reading the file.
        activity.findViewById(R.id.iv_save).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.mode == PhotoViewerActivity.MODE_PREVIEW;
            }
        });
        return BitmapFactory.decodeFile(work.getPath());
    }

    @Test
    public void saveCopiesTheImageToDownloadsAndDropsTheWorkingFile() throws Exception {
        File work = capture(20, 40);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder must exist before the save, and afterwards it must hold only the one copy.
        downloads.mkdirs();

        final PhotoViewerActivity activity = open(work, 20, 40);
        assertEquals(20, activity.scaleImageView.getSWidth());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        assertTrue(activity.isFinishing());
        assertFalse(work.exists());
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        // The copy is named "Screenshot ", eight digits, a dash, six digits and ".png"; the
        // failure test builds folders with this same pattern.
        assertTrue(saved[0].getName(), saved[0].getName().matches("Screenshot \\d{8}-\\d{6}\\.png"));
        assertTrue(saved[0].length() > 0);
        assertEquals("Saved to " + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCopyToDownloadsKeepsTheWorkingFileAndSaysSo() throws Exception {
        File work = capture(20, 40);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Folders take the copy's name for the next minute, so the copy cannot be written.
        for (int s = 0; s < 60; s++)
            new File(downloads, "Screenshot " + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis() + s * 1000L)) + ".png").mkdirs();

        final PhotoViewerActivity activity = open(work, 20, 40);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // On failure the activity stays open, so the test waits for the saving flag to
                // drop rather than for the activity to finish.
                return !activity.saving;
            }
        });

        assertFalse(activity.isFinishing());
        assertTrue(work.exists());
        assertEquals("The image could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rectangleDrawnInTheColourPickedIsAppliedAndLeavingThenAsksFirst() throws Exception {
        File work = capture(200, 400);
        PhotoViewerActivity activity = open(work, 200, 400);
        // The 200x400 image fills the 414 px high view at scale 1: image x = view x - 60, y = view y - 7.
        AlertDialog colours = click(activity.findViewById(R.id.iv_draw_mode));
        // The save menu item is hidden while drawing and shown again once the edit is applied.
        assertFalse(activity.optionsMenu.findItem(R.id.action_save).isVisible());
        colours.findViewById(R.id.radio_rect).performClick();
        ((RecyclerView) colours.findViewById(R.id.rv_color)).getChildAt(0).findViewById(R.id.btn_color).performClick();
        colours.findViewById(R.id.btn_ok).performClick();
        // With the offsets above, view (120,107) to (200,207) becomes image (60,100) to (140,200).
        drag(activity.drawView, 120, 107, 160, 157, 200, 207);

        Bitmap result = apply(activity, work);
        // (60,150) lies on the left edge of the rectangle and (100,200) on its bottom edge, while
        // (100,150) inside it stays white, so the rectangle is drawn as an outline.
        assertEquals(Color.parseColor("#822111"), result.getPixel(60, 150));
        assertEquals(Color.parseColor("#822111"), result.getPixel(100, 200));
        assertEquals(Color.WHITE, result.getPixel(100, 150));
        assertTrue(activity.optionsMenu.findItem(R.id.action_save).isVisible());

        // Leaving after an applied edit asks first. The negative button leaves anyway and deletes
        // the working file.
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
        assertFalse(work.exists());
    }

    @Test
    public void aGestureStartedBesideTheImageAddsNoShape() throws Exception {
        PhotoViewerActivity activity = open(capture(200, 400), 200, 400);
        AlertDialog colours = click(activity.findViewById(R.id.iv_draw_mode));
        colours.findViewById(R.id.radio_rect).performClick();
        colours.findViewById(R.id.btn_ok).performClick();
        drag(activity.drawView, 120, 107, 160, 157, 200, 207);
        // Left of the image, which starts at view x 60.
        drag(activity.drawView, 20, 107, 30, 157, 40, 207);

        // Only the first rectangle, drawn over the image, is kept.
        assertEquals(1, activity.drawView.items.size());
    }

    @Test
    public void penOvalTextAndEraserEachLeaveTheirMark() throws Exception {
        File work = capture(200, 400);
        PhotoViewerActivity activity = open(work, 200, 400);
        // Confirms the default settings unchanged, which draw a black pen.
        click(activity.findViewById(R.id.iv_draw_mode)).findViewById(R.id.btn_ok).performClick();
        // Black pen along image row 50, then a 30 px eraser across it at x 100.
        drag(activity.drawView, 80, 57, 160, 57, 240, 57);
        AlertDialog size = click(activity.findViewById(R.id.iv_eraser));
        ((SeekBar) size.findViewById(R.id.seekBar)).setProgress(30);
        size.findViewById(R.id.btn_ok).performClick();
        // View x 160 is image x 100, and view y 27 to 87 is image y 20 to 80, so the eraser
        // crosses the pen line at (100,50).
        drag(activity.drawView, 160, 27, 160, 57, 160, 87);
        // An oval in the box (40,150)-(160,250).
        AlertDialog colours = click(activity.findViewById(R.id.iv_color));
        colours.findViewById(R.id.radio_oval).performClick();
        colours.findViewById(R.id.btn_ok).performClick();
        drag(activity.drawView, 100, 157, 160, 207, 220, 257);
        // Text typed at (20,320), then confirmed.
        colours = click(activity.findViewById(R.id.iv_color));
        colours.findViewById(R.id.radio_text).performClick();
        colours.findViewById(R.id.btn_ok).performClick();
        drag(activity.drawView, 80, 327, 80, 327);
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) text.findViewById(R.id.et_text)).setText("Hi");
        click(text.getButton(DialogInterface.BUTTON_POSITIVE));
        activity.findViewById(R.id.tv_done).performClick();

        Bitmap result = apply(activity, work);
        // (40,50) is on the pen line and still black, while (100,50) was erased. (100,150) is the
        // top middle of the oval's box and lies on its outline. (43,153), near the box corner,
        // lies outside the curve and stays white. The text at image (20,320) must ink more than 50
        // pixels of the 100x80 area after it.
        assertEquals(Color.BLACK, result.getPixel(40, 50));
        assertEquals(Color.WHITE, result.getPixel(100, 50));
        assertEquals(Color.BLACK, result.getPixel(100, 150));
        assertEquals(Color.WHITE, result.getPixel(43, 153));
        int inked = 0;
        for (int y = 320; y < 400; y++)
            for (int x = 20; x < 120; x++)
                inked += result.getPixel(x, y) != Color.WHITE ? 1 : 0;
        assertTrue(inked > 50);
    }

    @Test
    public void cropKeepsThePartLeftInsideTheFrame() throws Exception {
        File work = capture(200, 400);
        PhotoViewerActivity activity = open(work, 200, 400);
        click(activity.findViewById(R.id.iv_crop_mode));
        View cropper = activity.cropImageView;
        // The crop view fits the image into itself and centres it. scale is the fitted ratio and
        // left is the horizontal margin, so image x = (view x − left) / scale.
        float scale = Math.min(cropper.getWidth() / 200f, cropper.getHeight() / 400f);
        float left = (cropper.getWidth() - 200 * scale) / 2;
        // The left edge of the frame moves 50 image pixels to the right.
        drag(cropper, left, 100, left + 25 * scale, 100, left + 50 * scale, 100);
        // The crop is applied within the click, so the mode and the file are checked with no
        // waiting.
        activity.findViewById(R.id.iv_crop).performClick();

        assertEquals(PhotoViewerActivity.MODE_PREVIEW, activity.mode);
        Bitmap result = BitmapFactory.decodeFile(work.getPath());
        assertEquals(150, result.getWidth());
        assertEquals(400, result.getHeight());
        assertEquals(150, activity.imageWidth);
    }

    @Test
    public void shareHandsTheImageToThePickedAppThroughTheFileProvider() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.ShareActivity");
        // Registers one other app with a SEND filter for images, so the share list holds exactly
        // that app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        File work = capture(20, 40);
        // As on a device, the app's external files lie inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(work.getPath().substring(0, work.getPath().indexOf("/Android/"))));
        PhotoViewerActivity activity = open(work, 20, 40);

        shadowOf(activity).clickMenuItem(R.id.action_share);
        BaseDialog popup = BaseDialog.getInstance();
        RecyclerView apps = RunningApp.findList(popup.dialog.getWindow().getDecorView());
        assertEquals(1, apps.getAdapter().getItemCount());
        ((ItemAdapter) apps.getAdapter()).items.get(0).matches();

        // The share is started through the application, so the sent intent is read from its
        // shadow.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(gallery, sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI under the app's FileProvider authority, not as a
        // file path. Opening it through the content resolver reads back the 20 px wide image.
        assertEquals("com.lanlazo.android.flipbrowser.fileprovider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(20, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void aWorkingFileGoneMeanwhileFallsBackToTheRecordsScreen() throws Exception {
        File work = capture(20, 40);
        ActivityController<PhotoViewerActivity> viewer = viewer(work, 20, 40).setup();
        // With the file present, a full start opens nothing else.
        assertEquals(null, shadowOf(viewer.get()).getNextStartedActivity());
        work.delete();

        // On resume the viewer finds its working file gone and starts the records screen instead.
        viewer.pause().resume();

        Intent next = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
    }
}

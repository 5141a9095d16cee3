/*
 * Opens a page from another app through RunningApp and long-presses on what a faked WebView hit
 * test reports. It then picks rows from the popup that opens and checks what each row does. The
 * rows tested are new and incognito tabs, copy, share, and image saves by DownloadManager or from
 * a data URL. It also checks the image and video sends through the transfer SDK, served from a
 * local TransferServer. openPage and close bracket every test with a fresh RunningApp. longPress,
 * await and keyShown are shared by all the tests.
 */
package com.lanlazo.kohlrabi.webpage.weblink;

import static com.lanlazo.kohlrabi.webpage.RunningApp.click;
import static com.lanlazo.kohlrabi.webpage.RunningApp.popup;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.webpage.ChromiumWebView;
import com.lanlazo.kohlrabi.webpage.RunningApp;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.lanlazo.sdk.transfer.dialog.SendDialog;
import com.lanlazo.sdk.transfer.dialog.view.TransferKeyView;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.service.TransferService;
import com.lanlazo.stub.TransferServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A long press on a link or an image of a page opened from another app, and the popup's rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChromiumWebView.class)
public class WeblinkPopupTest {
    /**
     * Served as /img.png and /v.mp4, and as /named's body. The tests compare downloaded files
     * against it byte for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    private RunningApp app;
    private WebPageRoot page;
    private final MainApplication android = MainApplication.getInstance();

    @Before
    public void openPage() throws Exception {
        // /a links to /b and shows /img.png. /v.mp4 only has to exist for the video send.
        app = new RunningApp(Map.of("/a", "<html><body><a href=/b>b</a><img src=/img.png></body></html>".getBytes(), "/img.png", PNG, "/v.mp4", PNG));
        app.server.createContext("/named", exchange -> {
            // The filename* parameter carries a percent-encoded UTF-8 name, so the saved file must
            // be named "my photo.png" with a real space.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename*=UTF-8''my%20photo.png");
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
        page = app.open(app.url("/a"));
        app.load(page, app.url("/a"));
    }

    @After
    public void close() {
        app.close();
    }

    /** The user's long press on what the hit test reports, and the popup it opens. */
    private View longPress(int type, String extra) {
        // The popup's contents depend only on the hit-test type and extra set here. The long click
        // then opens the popup for them.
        shadowOf(page.webView).setHitTestResult(ChromiumWebView.createHitTestResult(type, extra));
        page.webView.performLongClick();
        return popup().getWindow().getDecorView();
    }

    private String text(int id) {
        return android.getString(id);
    }

    /**
     * Polls up to 100 times at 50 ms, idling the app between checks, and fails if the condition
     * still does not hold after that.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            RunningApp.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Searches the view tree depth first. It is true as soon as any descendant is a
     * TransferKeyView, the view that shows the key.
     */
    private static boolean keyShown(View view) {
        if (view instanceof TransferKeyView)
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (keyShown(((ViewGroup) view).getChildAt(i)))
                return true;
        }
        return false;
    }

    @Test
    public void linkOpensInTabsAndIsCopiedAndShared() {
        String link = app.url("/b");
        click(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link), text(R.string.weblink_popup_item_new_tab));
        click(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link), text(R.string.weblink_popup_item_incognito_tab));
        // Three coins: the original page, plus one for the new tab and one for the incognito tab.
        assertEquals(3, CoinScroller.getInstance().getCoinCount());

        click(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link), text(R.string.weblink_popup_item_copy_link));
        ClipboardManager clipboard = (ClipboardManager) android.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Installs one app that accepts ACTION_SEND of text/plain, so the share chooser lists it
        // under the label "Notes".
        RunningApp.install("org.notes", "Notes", IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
        click(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link), text(R.string.weblink_popup_item_share));
        click(popup().getWindow().getDecorView(), "Notes");
        Intent shared = shadowOf(android).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(link, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageIsSavedWithItsServedNameOrFromItsDataUrl() throws Exception {
        // Granted first because both saves below write to external storage.
        shadowOf(android).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(longPress(WebView.HitTestResult.IMAGE_TYPE, app.url("/named")), text(R.string.weblink_popup_item_save_image));
        DownloadManager downloads = (DownloadManager) android.getSystemService(Context.DOWNLOAD_SERVICE);
        await(() -> shadowOf(downloads).getRequestCount() == 1);
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        // The shadow's request is looked up by the ID of the one row that the DownloadManager
        // query returns.
        DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(app.url("/named"), shadowOf(request).getUri().toString());
        // The destination name comes from /named's Content-Disposition header, not from the URL
        // path.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/my photo.png"));

        // A data URL is decoded and written to the Downloads folder by the app itself. The test
        // waits for exactly one file there and checks its bytes.
        click(longPress(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo="), text(R.string.weblink_popup_item_save_image));
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        await(() -> folder.list() != null && folder.list().length == 1);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Files.readAllBytes(folder.listFiles()[0].toPath()));
    }

    @Test
    public void imageAndVideoAreDownloadedAndHandedToTheTransferSdk() throws Exception {
        // The SDK sends through the stand-in server, from the transfer service Android binds.
        TransferServer transfers = TransferServer.start();
        // Points the SDK at the local TransferServer's port before any send starts.
        android.getSharedPreferences(SdkTransferManager.SERVER_PREFS, 0).edit().putString("server", "http://127.0.0.1:" + transfers.getPort() + "/").commit();
        Intent bind = new Intent(android, TransferService.class);
        TransferService service = Robolectric.buildService(TransferService.class, bind).create().get();
        // Robolectric's bindService creates no service, so this registers the binder of a service
        // built here for that intent.
        shadowOf(android).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(android, TransferService.class), service.onBind(bind));

        click(longPress(WebView.HitTestResult.IMAGE_TYPE, app.url("/img.png")), "Send Image");
        await(() -> popup() instanceof SendDialog);
        // Before the send, the image is downloaded to the Pictures folder under its URL's file
        // name.
        File sent = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "img.png");
        assertArrayEquals(PNG, Files.readAllBytes(sent.toPath()));
        // The SDK loads the file, uploads it, and shows the key the server gave for it.
        await(() -> keyShown(popup().getWindow().getDecorView()));

        // A video the page script reports offers the same send.
        Dialog imageSend = popup();
        // Clears the image hit, so the next popup comes from the script's video report rather than
        // the image.
        shadowOf(page.webView).setHitTestResult(ChromiumWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        RunningApp.bridge(page.webView, "video", "getVideo", app.url("/v.mp4"));
        click(popup().getWindow().getDecorView(), "Send Video");
        // It must be a new SendDialog, not the image's dialog, which is still the latest popup
        // until the video send opens.
        await(() -> popup() != imageSend && popup() instanceof SendDialog);
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "v.mp4");
        assertArrayEquals(PNG, Files.readAllBytes(video.toPath()));
        transfers.stop();
    }
}

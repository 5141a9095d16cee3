/*
 * Exercises the send dialog returned by TransferSdk.showDialog, against a server started for each
 * test. show wraps the given file in a one-element Uri array and a listener that records each
 * result's progress into results, which the tests poll. The tests cover the key, its countdown and
 * a receive through the same manager; a cancel that needs confirmation; a cancel while the files
 * load; and inputs that the dialog refuses with a toast. tearDown releases the SDK before it stops
 * the server.
 */
package com.lanlazo.sdk.transfer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.SdkTestHost;
import com.lanlazo.sdk.transfer.TransferSdk;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.stub.TransferServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SendDialogTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> results = new ArrayList<>();
    private TransferServer server;

    @Before
    public void setUp() throws Exception {
        server = TransferServer.start();
        SdkTestHost.start(app, server);
    }

    @After
    public void tearDown() {
        TransferSdk.release();
        server.stop();
    }

    private Dialog show(File file) {
        // The third argument is null in every call here.
        return (Dialog) TransferSdk.showDialog(app, new Uri[]{Uri.fromFile(file)}, null, new TransferSdk.ResultListener() {
            @Override public void onResult(TransferSdk.ProgressSource source) { results.add(source.getProgress()); }
        });
    }

    private String shownKey(final Dialog dialog) throws Exception {
        // Only waits for keyView to exist; the key and the 10:00 countdown are then read and must
        // already be set.
        SdkTestHost.await(() -> dialog.findViewById(R.id.keyView) != null);
        String key = ((TextView) dialog.findViewById(R.id.keyView)).getText().toString();
        assertTrue(key, key.matches("\\d{3} \\d{3}"));
        assertTrue(((TextView) dialog.findViewById(R.id.textKeyTime)).getText().toString().contains("10:00"));
        return key.replace(" ", "");
    }

    /** Job 3: the key is shown as "123 456" with its countdown; the peer receives; the result reaches the listener. */
    @Test
    public void sendsOneFileByKeyAndReportsTheResult() throws Exception {
        File file = folder.newFile("a.txt");
        // 30000 zero bytes: the content does not matter, only that the receiver ends with result
        // code 0.
        Files.write(file.toPath(), new byte[30000]);
        final Dialog dialog = show(file);
        String key = shownKey(dialog);

        final TaskLoop[] received = {null};
        com.lanlazo.sdk.transfer.manager.TransferSdk.getInstance().transferManager.receive(key, new TaskLoop.TaskListener() {
            @Override public void onFinished(TaskLoop task) { received[0] = task; }
        }, SdkTransferManager.UiMode.UI_MODE_DIALOG);
        // Both the sender's listener result and the receiver's finish must arrive before either
        // side is checked.
        SdkTestHost.await(() -> !results.isEmpty() && received[0] != null);

        // The first recorded progress must equal TransferSdk.Kind.ALPHA.
        assertEquals(Integer.valueOf(TransferSdk.Kind.ALPHA), results.get(0));
        assertEquals(app.getString(R.string.completed), ((TextView) dialog.findViewById(R.id.textResult)).getText().toString());
        assertEquals(0, received[0].resultCode);
    }

    /** Cancel asks first; OK cancels the dialog and its transfer, and the listener hears of it. */
    @Test
    public void cancelAsksForConfirmation() throws Exception {
        File file = folder.newFile("b.txt");
        final Dialog dialog = show(file);
        shownKey(dialog);

        dialog.findViewById(R.id.cancel).performClick();
        // The confirmation is taken as the latest dialog Robolectric saw shown; the send dialog
        // stays showing until its OK is pressed.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel must also reach the result listener before the dialog is checked as closed.
        SdkTestHost.await(() -> !results.isEmpty());
        assertFalse(dialog.isShowing());
    }

    /** Cancelled while its files load, the dialog starts no transfer. */
    @Test
    public void cancelWhileLoadingStartsNoTransfer() throws Exception {
        final SendDialog dialog = (SendDialog) show(folder.newFile("c.txt"));
        // Cancelled at once, before any key appears, while the dialog still loads its files.
        dialog.cancel();
        SdkTestHost.await(() -> dialog.uris == null);
        // Once uris is cleared, the absence of any bound service connection shows the cancel
        // stopped the dialog before it bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** No list closes the dialog; an empty list, and more than 20 GiB, are refused with their messages. */
    @Test
    public void emptyListAndOversizedFilesAreRefused() throws Exception {
        // With a null list and no listener, the dialog must close on its own; no toast is checked
        // for this case.
        final Dialog none = (Dialog) TransferSdk.showDialog(app, null, null, null);
        SdkTestHost.await(() -> !none.isShowing());
        final Dialog empty = (Dialog) TransferSdk.showDialog(app, new Uri[0], null, null);
        SdkTestHost.await(() -> !empty.isShowing());
        // The toast is read after the empty-array dialog closes, so it is that case's message.
        assertEquals(app.getString(R.string.sdk_send_action_failed), ShadowToast.getTextOfLatestToast());

        File big = folder.newFile("big.bin");
        RandomAccessFile sparse = new RandomAccessFile(big, "rw");
        // 21474836481 bytes is 20 × 1073741824 + 1, one byte over 20 GiB; setLength sets the size
        // without writing the data.
        sparse.setLength(21474836481L);
        sparse.close();
        final Dialog oversized = show(big);
        SdkTestHost.await(() -> !oversized.isShowing());
        assertEquals(app.getString(R.string.sdk_file_max), ShadowToast.getTextOfLatestToast());
    }
}

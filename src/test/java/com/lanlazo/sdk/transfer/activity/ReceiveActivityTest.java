/*
 * Drives ReceiveActivity end to end against a TransferServer started for each test. setUp starts
 * the server, hands it to SdkTestHost, initializes the manager-package TransferSdk and writes a
 * 40000-byte source file. Each test gets a key, either by uploading that file through the SDK
 * manager or by asking the server directly, then types the key into the screen or passes it in the
 * intent. Cases that succeed wait for the hand-on to ActivityActivity and compare the saved
 * download byte for byte with the source; cases that fail wait for the error layout and compare
 * its text with a string resource.
 */
package com.lanlazo.sdk.transfer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.common.TransferModes;
import com.lanlazo.sdk.transfer.SdkTestHost;
import com.lanlazo.sdk.transfer.TransferSdk;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.task.FileTransferTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.type.TransferState;
import com.lanlazo.stub.TransferServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiveActivityTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it after, so notes.txt never
     * carries over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private TransferServer server;
    private File sent;
    private ReceiveActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TransferServer.start();
        SdkTestHost.start(app, server);
        com.lanlazo.sdk.transfer.manager.TransferSdk.initialize(app);
        sent = folder.newFile("notes.txt");
        byte[] data = new byte[40000];
        // A fixed seed gives the same 40000 bytes on every run, so a failing comparison reproduces
        // exactly.
        new Random(7).nextBytes(data);
        Files.write(sent.toPath(), data);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping through SdkTestHost pairs with the SdkTestHost.start call in setUp.
        SdkTestHost.stop(server);
    }

    /** Uploads the file to the server through the SDK and returns its key. */
    private String upload() throws Exception {
        final FileTransferTask task = new FileTransferTask();
        task.setFileList(Collections.singletonList(new SdkTransferManager.LocalFileItem(sent)), TransferModes.TransferMode.UPLOAD);
        // Marks the task as an upload to the server, matching the UPLOAD mode set on the file
        // list; the key is read only after isCompleted turns true, which is why the wait comes
        // first.
        task.peer = TransferState.UPLOAD_TO_SERVER;
        SdkTestHost.manager().startTransfer(task, SdkTransferManager.UiMode.UI_MODE_DIALOG);
        SdkTestHost.await(task::isCompleted);
        return task.getKey();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // type or shownError look them up.
        activity = Robolectric.buildActivity(ReceiveActivity.class, intent).setup().get();
    }

    private void type(String key) {
        open(new Intent(app, ReceiveActivity.class));
        // As a keyboard types: through the field's input connection, which its input type filters.
        activity.findViewById(R.id.editKey).onCreateInputConnection(new EditorInfo()).commitText(key, 1);
        // The click comes after the text is committed, so the download starts with the whole key
        // in the field.
        activity.findViewById(R.id.buttonDownload).performClick();
    }

    /** Waits for the hand-on to ActivityActivity and for the receive to end; returns the saved file. */
    private File received(String name) throws Exception {
        // peek leaves the started intent queued, so the next line's getNextStartedActivity can
        // take it and check its class.
        SdkTestHost.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ActivityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        final TaskLoop task = SdkTestHost.manager().transferList.get(0);
        // Waits on the first task in the manager's transferList, then requires status 257 and no
        // pending result from it.
        SdkTestHost.await(task::isCompleted);
        assertEquals(257, task.status);
        assertFalse(task.hasResult());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // No part file may remain under the target name plus the part suffix, so the rename at the
        // end must have happened.
        assertFalse(new File(dir, name + ".sendanywhere").exists());
        return new File(dir, name);
    }

    private String shownError() throws Exception {
        // Visibility 0 is View.VISIBLE; the error text is read only after the error layout is
        // shown.
        SdkTestHost.await(() -> activity.findViewById(R.id.layoutError).getVisibility() == 0);
        return ((TextView) activity.findViewById(R.id.textError)).getText().toString();
    }

    /** Job 5: a typed key saves the files; the part file is renamed at the end. */
    @Test
    public void typedKeySavesTheFiles() throws Exception {
        type(upload());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received("notes.txt").toPath()));
    }

    /** A key passed in the intent that the server does not know shows the invalid-key message. */
    @Test
    public void passedWrongKeyShowsInvalidKey() throws Exception {
        open(new Intent(app, ReceiveActivity.class).putExtra("key", "999999"));
        assertEquals(app.getString(R.string.sdk_message_invalid_key), shownError());
    }

    /** Files larger than the free space are refused before any byte comes: storage full. */
    @Test
    public void tooLargeForTheStorageShowsStorageFull() throws Exception {
        String reply = SdkTestHost.call(server, "device-a", "api/v1/key/create",
                "{\"mode\":\"upload\",\"files\":[{\"name\":\"huge.bin\",\"size\":1000000000000000}]}");
        // The key field of the JSON reply is what gets typed into the screen.
        type(new org.json.JSONObject(reply).getString("key"));
        assertEquals(app.getString(R.string.sdk_storage_full), shownError());
    }

    /** Job 6: a web URL is downloaded as it is. */
    @Test
    public void webUrlIsDownloaded() throws Exception {
        // The typed text is the cloud URL followed by file/<key>/0, and the test expects the
        // download to be saved under that last path segment, 0.
        type(server.getCloudUrl() + "file/" + upload() + "/0");
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received("0").toPath()));
    }

    /** Job 6: a link-sharing key is retried through the link-sharing cloud and downloaded. */
    @Test
    public void linkSharingKeyIsDownloaded() throws Exception {
        String key = upload();
        // The uploaded key is switched to link sharing on the server before it is typed, so the
        // receive meets it in that state from its first request.
        server.shareAsLink(key);
        type(key);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received("notes.txt").toPath()));
    }
}

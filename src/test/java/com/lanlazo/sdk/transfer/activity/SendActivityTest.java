/*
 * Drives SendActivity with one 13-byte file, photo.jpg, against a TransferServer started for each
 * test, and checks the three ways the screen sends. Each test opens the screen with the file's Uri
 * and waits for the six-digit key, then acts: a receive through the same manager, a click on share
 * link, or a pick on the device tab. shownKey, handedOn and receive are the shared steps. A key
 * must be shown before any action, and handedOn consumes the started-activity intent, so it runs
 * once per test. receive checks the copy of photo.jpg in the Downloads folder byte for byte
 * against the source.
 */
package com.lanlazo.sdk.transfer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.SdkTestHost;
import com.lanlazo.sdk.transfer.TransferSdk;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.task.FileTransferTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.stub.TransferServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
public class SendActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private TransferServer server;
    private File file;
    private SendActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TransferServer.start();
        SdkTestHost.start(app, server);
        file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
        // This phone's Android id (Robolectric leaves it unset), its device key.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        // initialize comes after the Android id is written, so the id is already set when it runs.
        com.lanlazo.sdk.transfer.manager.TransferSdk.initialize(app);
    }

    private void open() {
        // The file goes in as a one-element Uri array under the "uri" extra.
        Intent intent = new Intent(app, SendActivity.class).putExtra("uri", new Uri[]{Uri.fromFile(file)});
        activity = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestHost.stop(server);
    }

    private String shownKey() throws Exception {
        // keyView may not exist yet or may still be empty, so both are checked in the same poll
        // before the text is read.
        SdkTestHost.await(() -> activity.findViewById(R.id.keyView) != null
                && ((TextView) activity.findViewById(R.id.keyView)).getText().length() > 0);
        String key = ((TextView) activity.findViewById(R.id.keyView)).getText().toString();
        // The key shows as two groups of three digits, for example "482 913", which the next line
        // turns into "482913" for the receive call; the key itself is the assertion message.
        assertTrue(key, key.matches("\\d{3} \\d{3}"));
        return key.replace(" ", "");
    }

    /** Waits for the screen to hand on to ActivityActivity. */
    private void handedOn() throws Exception {
        SdkTestHost.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ActivityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Starting the next screen is not enough: this activity must also be finishing.
        assertTrue(activity.isFinishing());
    }

    private void receive(String key) throws Exception {
        // A one-element array lets the anonymous listener store the finished task, since a
        // captured local has to be effectively final.
        final TaskLoop[] done = {null};
        SdkTestHost.manager().receive(key, new TaskLoop.TaskListener() {
            @Override public void onFinished(TaskLoop task) { done[0] = task; }
        }, SdkTransferManager.UiMode.UI_MODE_DIALOG);
        SdkTestHost.await(() -> done[0] != null);
        // The receive is expected to save into the public Downloads folder under the sender's file
        // name.
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "photo.jpg");
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(got.toPath()));
    }

    /** Job 4a: the file sent directly; tab 0 shows the key with its countdown; a receiver gets the file. */
    @Test
    public void keyTabShowsTheDirectKey() throws Exception {
        open();
        String key = shownKey();
        assertTrue(((TextView) activity.findViewById(R.id.textKeyTime)).getText().toString().contains("10:00"));
        receive(key);
        handedOn();
        // Waits until every task in transferList is completed, so no transfer is left running when
        // tearDown stops the server.
        SdkTestHost.await(() -> SdkTestHost.manager().transferList.stream().allMatch(TaskLoop::isCompleted));
    }

    /** Job 4b: "share link" drops the direct send and uploads the file to the server under a link. */
    @Test
    public void shareLinkUploadsToTheServer() throws Exception {
        open();
        shownKey();
        // added only collects transfers added after the key is shown; the test takes its first
        // entry as the upload started by the click.
        final List<TransferTask> added = new ArrayList<>();
        SdkTestHost.manager().addListener(new SdkTransferManager.TransferListener() {
            @Override public void onTransferAdded(TransferTask transfer) { added.add(transfer); }
            @Override public void onTransferChanged(TransferTask task) { }
        });
        activity.findViewById(R.id.shareLink).performClick();
        handedOn();
        final TransferTask upload = added.get(0);
        // getActiveBytes must already be non-null at the hand-on, before the upload completes.
        assertNotNull(((FileTransferTask) upload).getActiveBytes());
        SdkTestHost.await(upload::isCompleted);
        assertEquals(257, upload.status);
        // Receiving with the upload's own key proves the file is reachable under the link.
        receive(upload.getKey());
    }

    /** Job 4c: tab 1 lists saved and nearby devices; picking one sends in hybrid mode and pushes the key to it. */
    @Test
    public void sendToNearbyDevicePushesTheKey() throws Exception {
        // device-b registers itself and publishes itself as nearby through the server API, so the
        // nearby section can list it.
        SdkTestHost.call(server, "device-b", "api/v1/device/register", "{\"device_key\":\"device-b\",\"device_name\":\"Tablet\"}");
        SdkTestHost.call(server, "device-b", "api/v1/device/nearby/publish", "{}");
        RecentDeviceTable.Device device = new RecentDeviceTable.Device();
        device.deviceId = "device-b";
        device.deviceName = "Tablet";
        device.profileName = "Tablet";
        device.hasPushId = true;
        device.osType = com.lanlazo.sdk.transfer.type.OsType.Android;
        // Saving device-b in recent_device as well puts it in the saved section too, so it appears
        // twice in the list.
        com.lanlazo.sdk.transfer.manager.TransferSdk.getInstance().transferStore.database.getRecentDeviceTable().saveDevice(device);
        open();
        shownKey();

        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Fragment index 1 is taken as the device tab, and its R.id.container view as the
        // RecyclerView.
        final RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.container);
        SdkTestHost.await(() -> {
            // With nothing drawn, the list is measured and laid out on every poll so that its
            // adapter's rows become children; four are needed for the header and the device row of
            // each section.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            return list.getChildCount() > 3;
        });
        // Recent devices, then nearby ones: B under each header.
        assertEquals(app.getString(R.string.title_nearby_devices), ((TextView) list.getChildAt(2).findViewById(R.id.textHeader)).getText().toString());
        // Child 3 is device-b under the nearby header, and its container is the row that takes the
        // click.
        list.getChildAt(3).findViewById(R.id.container).performClick();
        final String[] pushed = {"[]"};
        // Polls device-b's pushes until one carries recv_key, keeping the last reply for the
        // assertion below.
        SdkTestHost.await(() -> {
            // call throws checked exceptions, which the lambda cannot pass on, so they are
            // rethrown as AssertionError to fail the test.
            try { pushed[0] = SdkTestHost.call(server, "device-b", "push/v1/get", null); } catch (Exception e) { throw new AssertionError(e); }
            return pushed[0].contains("recv_key");
        });
        TransferTask hybrid = SdkTestHost.manager().transferList.get(0);
        assertEquals("device-b", ((FileTransferTask) hybrid).getPeerDeviceId());
        // The pushed reply must contain the hybrid task's key; the reply itself is the failure
        // message.
        assertTrue(pushed[0], pushed[0].contains(hybrid.getKey()));
    }
}

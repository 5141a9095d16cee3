/*
 * Robolectric tests that drive SdkTransferManager end to end. A fresh SdkHost stands for this
 * device, device-b, and a simulated phone, device-a, runs the peer's tasks against it. Each test
 * starts transfers through host.manager(), then either waits with await for background work or
 * advances the main looper to fire scheduled work. It then checks database tables, local
 * broadcasts, notifications and started activities. Helpers upload files from phone A, start
 * direct sends, read A's nearby list and replay a notification tap through
 * NotificationIntentService. Two different classes are named TransferSdk: this package's, used for
 * lookups, and com.lanlazo.sdk.transfer.TransferSdk, used for release.
 */
package com.lanlazo.sdk.transfer.manager;

import static com.lanlazo.sdk.transfer.SdkTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.lanlazo.common.DeviceInfo;
import com.lanlazo.common.FileModels;
import com.lanlazo.common.PushKeyTask;
import com.lanlazo.common.ReceiveTask;
import com.lanlazo.common.TransferModes;
import com.lanlazo.common.api.DeviceRequestTask;
import com.lanlazo.common.api.HistoryFilesTask;
import com.lanlazo.common.api.SessionKeyTask;
import com.lanlazo.sdk.transfer.TransferCore;
import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.activity.DummyActivity;
import com.lanlazo.sdk.transfer.activity.ReceiveActivity;
import com.lanlazo.sdk.transfer.activity.SendActivity;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.task.FileTransferTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.sdk.transfer.type.TransferState;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SdkTransferManagerTest {
    /**
     * Both are rebuilt in setUp before every test: host plays device-b and phoneA the peer
     * device-a.
     */
    private SdkHost host;
    private SdkHost.Phone phoneA;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost("device-b");
        phoneA = host.phone("device-a");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failing ones too, so each host is closed before the
        // next test builds its own.
        host.close();
    }

    private TransferStore store() {
        // Goes through this package's TransferSdk singleton on every call, so it sees the store of
        // whichever SDK instance is live at that moment.
        return TransferSdk.getInstance().transferStore;
    }

    private String upload(String name) throws Exception {
        // Phone A uploads a new file whose size is host.file's second argument (0 gives the empty
        // file used below); the test fails at once unless the run's results include 1:257.
        FileModels task = new FileModels(host.app, new File[]{host.file(name, 2000)}, TransferModes.TransferMode.UPLOAD);
        assertTrue(phoneA.run(task).contains("1:257"));
        // The task's result is the key that callers then pass to receive, to PushKeyTask or into a
        // download URL.
        return (String) task.getResult(256);
    }

    /** Starts a direct send of the files and returns it once it holds its key. */
    private TransferTask sendDirect(TaskLoop.TaskListener listener, SdkTransferManager.UiMode mode, File... files) throws Exception {
        List<FileModels.FileItem> items = new ArrayList<>();
        // Wraps each plain file as a LocalFileItem, the item type sendDirect takes.
        for (File file : files) items.add(new SdkTransferManager.LocalFileItem(file));
        host.manager().sendDirect(items, listener, mode);
        // The key is set some time after sendDirect returns, so this polls; it looks only at index
        // 0, so it names this send only when no other transfer was already live.
        await(() -> !host.manager().transferList.isEmpty() && host.manager().transferList.get(0).getKey() != null);
        return host.manager().transferList.get(0);
    }

    private List<String> nearbyOfA() throws Exception {
        // Phone A runs the task with a null argument and its result is read as an array of
        // DeviceInfo; only the device ids are kept, which is all the tests compare.
        HistoryFilesTask task = new HistoryFilesTask(host.app, null);
        phoneA.run(task);
        List<String> ids = new ArrayList<>();
        for (DeviceInfo d : (DeviceInfo[]) task.getResult(256)) ids.add(d.deviceId);
        return ids;
    }

    /** Opens what a tap on the transfer notification opens. */
    private Intent tap(Notification notification) {
        // Robolectric's shadow hands back the Intent wrapped by the content PendingIntent, so
        // nothing is actually sent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // Delivers that intent straight to a freshly built NotificationIntentService, standing in
        // for the system's delivery on a tap.
        Robolectric.buildIntentService(SdkTransferManager.NotificationIntentService.class).create().get().onHandleIntent(intent);
        // Idles the main looper so work the service posted there has run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric removes the activity from its queue as it returns it, so each tap sees only
        // the start it caused.
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** Jobs 11 and 13: the 10-minute run publishes this device as nearby and stores pushed keys; stop closes nearby. */
    @Test
    public void repeatingRunPublishesNearbyAndProbesPushedKeys() throws Exception {
        // device-b appears in A's list only once the repeating run has published it.
        await(() -> nearbyOfA().contains("device-b"));
        // The run's probe found nothing and let its wake lock go.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

        // The receiver is registered before the key is pushed, so the insert broadcast cannot be
        // missed.
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter("action.ACTION_RECEIVED_KEYS_TABLE_INSERTED"));
        String key = upload("photo.jpg");
        // Phone A pushes the uploaded key to device-b with a message; the run's results must be
        // exactly the one item 1:257.
        assertEquals(Arrays.asList("1:257"), phoneA.run(new PushKeyTask(host.app, key, "device-b", "for you", null)));

        // Advancing the main looper ten minutes fires the next repeating run, whose probe then
        // finds and stores the pushed key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        await(() -> !broadcasts.isEmpty());
        // The broadcast carries the inserted row as the Parcelable extra named data.
        assertEquals(key, ((ReceivedKeysTable.ReceivedKey) broadcasts.get(0).getParcelableExtra("data")).key);
        // The same row is the only unread key in the received-keys table: one file, sent by
        // device-a.
        List<ReceivedKeysTable.ReceivedKey> stored = store().database.getReceivedKeysTable().getUnreadKeys();
        assertEquals(1, stored.size());
        assertEquals(key, stored.get(0).key);
        assertEquals(1, stored.get(0).fileCount);
        assertEquals("device-a", stored.get(0).deviceId);

        // Fully qualified because it is a different class from the TransferSdk of this package
        // that store() uses.
        com.lanlazo.sdk.transfer.TransferSdk.release();
        assertFalse(nearbyOfA().contains("device-b"));
    }

    /**
     * Jobs 8 and 9: receives run in the bound service under its notification; a tap opens the
     * receive screen on the key before the first file, the activity screen after it, and nothing
     * for a dialog transfer. A received image is media-scanned and the sender recorded.
     */
    @Test
    public void notificationTapRoutesAndReceivedImageIsScannedAndRecorded() throws Exception {
        final List<TransferTask> finished = new ArrayList<>();
        final List<Notification> shown = new ArrayList<>();
        TaskLoop.TaskListener listener = new TaskLoop.TaskListener() {
            @Override public void onFinished(TaskLoop task) {
                // Reads the service's latest foreground notification as each transfer finishes, so
                // shown.get(i) is the notification that stood for transfer i.
                shown.add(shadowOf(host.service).getLastForegroundNotification());
                finished.add((TransferTask) task);
            }
        };
        // No upload in this test made the key 000000, so this receive ends before any file starts,
        // and the tap must open ReceiveActivity carrying that key.
        host.manager().receive("000000", listener, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
        await(() -> finished.size() == 1);
        Intent opened = tap(shown.get(0));
        assertEquals(ReceiveActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("000000", opened.getStringExtra("key"));
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as this service.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        String key = upload("a.jpg");
        // With a real key the first file does start, which is what switches the tap target to
        // ActivityActivity.
        host.manager().receive(key, listener, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
        await(() -> finished.size() == 2);
        final TransferTask received = finished.get(1);
        assertTrue(received.firstFileStarted);
        assertEquals(ActivityActivity.class.getName(), tap(shown.get(1)).getComponent().getClassName());
        // Polls Robolectric's record of media-scanned paths until the received a.jpg shows up.
        await(() -> ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.endsWith("/a.jpg")));
        final RecentDeviceTable devices = store().database.getRecentDeviceTable();
        // The sender's recent-device row must carry this transfer's exact end time; the write lags
        // the finish, so this waits for it.
        await(() -> devices.getDevice("device-a") != null && devices.getDevice("device-a").lastTransferTime == received.endTime);

        // In dialog mode the tap opens DummyActivity, whatever the transfer reached.
        host.manager().receive("000001", listener, SdkTransferManager.UiMode.UI_MODE_DIALOG);
        await(() -> finished.size() == 3);
        assertEquals(DummyActivity.class.getName(), tap(shown.get(2)).getComponent().getClassName());
    }

    /** Job 9: an upload to the server leaves the live list for transfer_history and file_history. */
    @Test
    public void uploadToServerIsRecordedInHistory() throws Exception {
        // Built by hand rather than through sendDirect, so that its peer can be set to
        // UPLOAD_TO_SERVER before it starts.
        FileTransferTask task = new FileTransferTask();
        task.setFileList(Collections.<FileModels.FileItem>singletonList(new SdkTransferManager.LocalFileItem(host.file("c.txt", 500))),
                TransferModes.TransferMode.UPLOAD);
        task.peer = TransferState.UPLOAD_TO_SERVER;
        host.manager().startTransfer(task, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);

        final TransferHistoryTable history = store().database.getTransferHistoryTable();
        // The history row is written in the background, so this polls until exactly one record of
        // that state exists.
        await(() -> history.getTransfers(EnumSet.of(TransferState.UPLOAD_TO_SERVER), true).size() == 1);
        final TransferHistoryTable.TransferRecord record = history.getTransfers(EnumSet.of(TransferState.UPLOAD_TO_SERVER), true).get(0);
        // The record keeps the task's key and transfer id; that id then finds its file_history
        // entries.
        assertEquals(task.getKey(), record.key);
        assertEquals(task.transferId, record.transferId);
        await(() -> store().database.getFileHistoryTable().getEntriesByTransferId(record.transferId).size() == 1);
        // Asserted last, after both history writes were seen, by which point the task must have
        // left the live list.
        assertFalse(host.manager().transferList.contains(task));
    }

    /** Job 12 and job 8's send branch: a waiting send reopens its screen with its files; cancelled, its key is deleted. */
    @Test
    public void waitingSendReopensWithItsFilesAndCancelDeletesItsKey() throws Exception {
        final File file = host.file("d.txt", 300);
        // An empty listener: this test drives the send only through its notification and a cancel.
        TransferTask task = sendDirect(new TaskLoop.TaskListener() { }, SdkTransferManager.UiMode.UI_MODE_ACTIVITY, file);
        String key = task.getKey();

        // While the send waits for a receiver, its notification is the service's latest foreground
        // one.
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        Intent opened = tap(notification);
        assertEquals(SendActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The reopened SendActivity gets the send's files as a Parcelable array of Uris under uri;
        // the first must point at d.txt.
        Parcelable[] uris = opened.getParcelableArrayExtra("uri");
        assertEquals(Uri.fromFile(file).getPath(), ((Uri) uris[0]).getPath());

        host.manager().cancelTransfer(task);
        // Checked right after the call, so cancelTransfer must set cancelled before returning.
        assertTrue(task.cancelled);
        // Removal of the key is not immediate, so phone A keeps querying it until the reply
        // includes 1:259.
        await(() -> phoneA.run(new SessionKeyTask(host.app, key)).contains("1:259"));
        // With no live transfer left, a tap just brings the app forward.
        assertEquals(DummyActivity.class.getName(), tap(notification).getComponent().getClassName());
    }

    /** A send whose first file is empty tells its progress listeners once that it started. */
    @Test
    public void sendWithAnEmptyFirstFileStartsOnce() throws Exception {
        final List<TaskLoop> done = new ArrayList<>();
        // Two files, the first of size 0, sent in dialog mode.
        TransferTask sent = sendDirect(new TaskLoop.TaskListener() {
            @Override public void onFinished(TaskLoop task) { done.add(task); }
        }, SdkTransferManager.UiMode.UI_MODE_DIALOG, host.file("empty.txt", 0), host.file("g.txt", 400));
        final List<TransferTask> started = new ArrayList<>();
        // Added after sendDirect returns but before phone A asks for the key, so the start cannot
        // have happened yet.
        sent.addProgressListener(new TransferTask.ProgressListener() {
            @Override public void onStarted(TransferTask t) { started.add(t); }
        });
        assertTrue(phoneA.run(new ReceiveTask(host.app, sent.getKey())).contains("1:257"));
        await(() -> done.size() == 1);
        // Checked only after the send finished, so a second start would already have been counted.
        assertEquals(1, started.size());
    }

    /** A manager stopped and started again binds the service anew for its next transfer. */
    @Test
    public void restartedManagerBindsTheServiceAgain() throws Exception {
        sendDirect(new TaskLoop.TaskListener() { }, SdkTransferManager.UiMode.UI_MODE_DIALOG, host.file("h.txt", 100));
        host.manager().onStop();
        host.manager().onStart();
        sendDirect(new TaskLoop.TaskListener() { }, SdkTransferManager.UiMode.UI_MODE_DIALOG, host.file("i.txt", 100));
        // Robolectric lists only connections still bound, so one means onStop unbound the first
        // binding and the second send bound the service again.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    /** Job 9: a direct send records the device that received it; a web download, with no device, no row. */
    @Test
    public void finishedTransfersRecordOnlyTheirPeerDevice() throws Exception {
        final List<TaskLoop> done = new ArrayList<>();
        TaskLoop.TaskListener listener = new TaskLoop.TaskListener() {
            @Override public void onFinished(TaskLoop task) { done.add(task); }
        };
        // Phone A receives this send, so it finishes with device-a as its peer.
        TransferTask sent = sendDirect(listener, SdkTransferManager.UiMode.UI_MODE_DIALOG, host.file("e.txt", 400));
        assertTrue(phoneA.run(new ReceiveTask(host.app, sent.getKey())).contains("1:257"));
        // The second transfer downloads an upload through a URL of the form cloudUrl + file/ + key
        // + /0, which names no peer device.
        host.manager().receive(host.server.getCloudUrl() + "file/" + upload("w.txt") + "/0", listener, SdkTransferManager.UiMode.UI_MODE_DIALOG);
        await(() -> done.size() == 2);

        // An empty job submitted to the DATABASE executor and waited on; this relies on that
        // executor running jobs in order, so recent-device writes queued before it are done.
        TransferCore.instance.getExecutor(TransferCore.ExecutorType.DATABASE).submit(() -> { }).get();
        List<RecentDeviceTable.Device> devices = store().database.getRecentDeviceTable().getAllDevices();
        // Only the direct send's peer gets a row, stamped with the send's end time.
        assertEquals(1, devices.size());
        assertEquals("device-a", devices.get(0).deviceId);
        assertEquals(sent.endTime, devices.get(0).lastTransferTime);
    }

    /** release() while a finished send's device-history write is under way: the write ends on an open database. */
    @Test
    public void releaseDuringTheDeviceHistoryWriteLetsItEnd() throws Exception {
        // Exceptions on the database thread would not reach the test, so a default handler
        // collects them; the earlier handler is put back below.
        final List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Taken before release, so that its shutdown can be awaited afterwards.
        ExecutorService database = TransferCore.instance.getExecutor(TransferCore.ExecutorType.DATABASE);
        String key = sendDirect(new TaskLoop.TaskListener() { }, SdkTransferManager.UiMode.UI_MODE_DIALOG, host.file("f.txt", 400)).getKey();
        // The table's getDatabase() is synchronized, so the write waits in it, past its instance check.
        synchronized (store().database.getRecentDeviceTable()) {
            assertTrue(phoneA.run(new ReceiveTask(host.app, key)).contains("1:257"));
            // A TransferCore-database thread in BLOCKED state shows the write has reached the
            // monitor held here.
            await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
                    t -> t.getName().startsWith("TransferCore-database") && t.getState() == Thread.State.BLOCKED));
            // Release runs while the write is parked; the write resumes only when this block
            // exits.
            com.lanlazo.sdk.transfer.TransferSdk.release();
        }
        // awaitTermination returns true only once the executor was shut down and its last job
        // ended, here within ten seconds.
        assertTrue(database.awaitTermination(10, TimeUnit.SECONDS));
        Thread.setDefaultUncaughtExceptionHandler(before);
        // No exception escaped from the resumed write.
        assertEquals(Collections.emptyList(), uncaught);
    }

    /** Job 10: device lookups are batched into one contact query, stored in recent_device, then served from the cache. */
    @Test
    public void requestDeviceBatchesLookupsAndCachesThem() throws Exception {
        // device-a and device-c each run a DeviceRequestTask against this app before any lookup is
        // made.
        phoneA.run(new DeviceRequestTask(host.app));
        host.phone("device-c").run(new DeviceRequestTask(host.app));
        DeviceManager devices = TransferSdk.getInstance().profileManager;
        final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
        // Records id=name for each answer; the list is synchronized since answers may arrive on
        // other threads.
        DeviceManager.Listener listener = (id, device) -> loaded.add(id + "=" + device.deviceName);

        devices.requestDevice("device-a", listener);
        devices.requestDevice("device-c", listener);
        // A second request for device-a: both of its callbacks must fire, so a duplicate is
        // answered, not dropped.
        devices.requestDevice("device-a", listener);
        await(() -> loaded.size() == 3);
        assertEquals(2, Collections.frequency(loaded, "device-a=Phone device-a"));
        // The looked-up name is stored in the recent_device table.
        assertEquals("Phone device-c", store().database.getRecentDeviceTable().getDevice("device-c").deviceName);

        loaded.clear();
        devices.requestDevice("device-c", listener);
        // Checked with no await, so a cached device is answered on the calling thread before
        // requestDevice returns.
        assertEquals(Arrays.asList("device-c=Phone device-c"), loaded);
    }
}

/*
 * Robolectric tests that run the transfer tasks end to end against a stub TransferServer started
 * for each test. A Device supplies a task's settings, run attaches an Events recorder and starts
 * the task, and SdkTestHost.await waits until a condition on the recorded events holds. The tests
 * cover direct sending and receiving by key, unknown and expired keys, resuming from a part file,
 * error names and stored results, link sharing, web URLs and pushed keys. Events are compared as
 * "state:code" strings, where every successful task here ends with "1:257" and the failures end
 * with an error state followed by "1:259".
 */
package com.lanlazo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.common.api.DownloadTask;
import com.lanlazo.sdk.transfer.SdkTestHost;
import com.lanlazo.stub.TransferServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransferEngineTest {
    /**
     * Each test's save folders and source files live under this folder, which JUnit deletes
     * afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private TransferServer server;

    /** One device's settings: who it is, where it saves, and which servers it talks to. */
    private final class Device implements ReceiveTask.ReceiveConfig, FileModels.FileInfoProvider,
            BaseTask.ServerConfig, PushListenerTask.PushConfig {
        /**
         * The key serves both as the device key sent to the server and as the name of the save
         * folder.
         */
        final String key;
        final File saveDir;
        Device(String key) throws Exception {
            this.key = key;
            this.saveDir = folder.newFolder(key);
        }
        @Override public Uri getSaveUri() { return Uri.fromFile(saveDir); }
        @Override public boolean isSkipExisting() { return true; }
        /**
         * The tests read this name back from the server: "Phone device-b" in the device list and
         * "Phone device-a" as a key's sender.
         */
        @Override public String getDeviceName() { return "Phone " + key; }
        @Override public String getDeviceKey() { return key; }
        /**
         * These read the server field at call time, so a task must not ask for them before setUp
         * has started the server.
         */
        @Override public String getApiUrl() { return server.getApiUrl(); }
        @Override public String getCloudUrl() { return server.getCloudUrl(); }
        @Override public String getPushUrl() { return server.getPushUrl(); }
    }

    /** Every state a task posts, as "state:code". */
    private static final class Events implements ApiTask.StateListener {
        /**
         * list and details grow in step, so an event's index in list also finds its detail.
         */
        final List<String> list = new ArrayList<>();
        final List<Object> details = new ArrayList<>();
        @Override public void onStateChanged(int state, int code, Object detail) {
            list.add(state + ":" + code);
            details.add(detail);
        }
        boolean finished() {
            // Any event with state 1 counts as the end, whether it reports success or failure.
            for (String e : list) if (e.startsWith("1:")) return true;
            return false;
        }
        Object detail(String event) {
            int i = list.indexOf(event);
            // indexOf finds the first match, so a repeated event returns the detail of its first
            // occurrence.
            return i < 0 ? null : details.get(i);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TransferServer.start();
        // The API key is static state, so tearDown clears it again before the next test.
        ApiTask.setApiKey("test-api-key");
    }

    @After
    public void tearDown() {
        ApiTask.setApiKey(null);
        server.stop();
    }

    private Events run(BaseTask task, Device device) {
        Events events = new Events();
        // initClient and setListener come before start, because the assertions on whole event
        // lists, such as [2:532, 1:259], need no event posted before the listener is set.
        task.initClient(device);
        task.setListener(events);
        task.start();
        return events;
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding the generator with size makes the content repeatable, and each file gets its own
        // folder so equal names do not clash.
        new Random(size).nextBytes(data);
        File f = new File(folder.newFolder(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Sends in UPLOAD mode, which ends once the server holds the files; returns the key. */
    private String upload(Device sender, File... files) throws Exception {
        final Events events = run(new FileModels(context, files, TransferModes.TransferMode.UPLOAD), sender);
        SdkTestHost.await(events::finished);
        assertTrue(events.list.toString(), events.list.contains("1:257"));
        // The key arrives as the detail of event 10:2571, the same event that direct sending waits
        // for in the first test.
        return (String) events.detail("10:2571");
    }

    @Test
    public void sendsTwoFilesDirectlyAndReceivesThemByKey() throws Exception {
        Device phoneA = new Device("device-a");
        Device phoneB = new Device("device-b");
        File a = file("a.txt", 70000);
        File b = file("b.bin", 123);

        final Events sent = run(new FileModels(context, new File[]{a, b}), phoneA);
        // The receiver needs the key, so it starts only after the sender has posted 10:2571. The
        // sender is still running at that point and is awaited together with the receiver below.
        SdkTestHost.await(() -> sent.list.contains("10:2571"));
        String key = (String) sent.detail("10:2571");
        // A direct key is six decimal digits, such as "123456".
        assertTrue(key, key.matches("\\d{6}"));

        final Events received = run(new DownloadTask(context, key), phoneB);
        SdkTestHost.await(() -> received.finished() && sent.finished());

        // Only the last event is checked, because progress and listing events come before it.
        assertEquals("1:257", received.list.get(received.list.size() - 1));
        assertEquals("1:257", sent.list.get(sent.list.size() - 1));
        for (File f : new File[]{a, b}) {
            File got = new File(phoneB.saveDir, f.getName());
            assertEquals(f.length(), got.length());
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(got.toPath()));
        }
        // The save folder holds exactly the two names, so no part file or extra copy is left
        // behind.
        assertEquals(Arrays.asList("a.txt", "b.bin"), Arrays.asList(phoneB.saveDir.list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
        // Both sides listed the files, and each file started and finished once.
        assertNotNull(received.detail("10:2574"));
        assertEquals(2, received.list.stream().filter("100:25605"::equals).count());
        assertEquals(2, sent.list.stream().filter("100:25605"::equals).count());
        // A direct key is used up once received.
        final Events again = run(new DownloadTask(context, key), phoneB);
        SdkTestHost.await(again::finished);
        assertTrue(again.list.contains("2:532"));
    }

    @Test
    public void unknownAndExpiredKeysEndWithErrorNoExistKey() throws Exception {
        Device phoneA = new Device("device-a");
        Device phoneB = new Device("device-b");
        final Events unknown = run(new DownloadTask(context, "abc def"), phoneB);
        SdkTestHost.await(unknown::finished);
        // The whole list is compared: the lookup fails with code 532, the task ends with 1:259,
        // and it posts nothing else.
        assertEquals(Arrays.asList("2:532", "1:259"), unknown.list);

        String key = upload(phoneA, file("c.txt", 10));
        server.advanceClock(TransferServer.KEY_LIFETIME_MS - 1000);
        final Events fresh = run(new DownloadTask(context, key), phoneB);
        SdkTestHost.await(fresh::finished);
        assertEquals("1:257", fresh.list.get(fresh.list.size() - 1));

        // After a further 1000 ms, exactly KEY_LIFETIME_MS on the server clock, the same key
        // fails, so the lifetime has no grace period at its end.
        server.advanceClock(1000);
        final Events expired = run(new DownloadTask(context, key), phoneB);
        SdkTestHost.await(expired::finished);
        assertEquals(Arrays.asList("2:532", "1:259"), expired.list);
    }

    @Test
    public void resumesFromThePartFileAndRenamesIt() throws Exception {
        Device phoneA = new Device("device-a");
        Device phoneB = new Device("device-b");
        File f = file("big.dat", 50000);
        String key = upload(phoneA, f);

        // The first 20000 bytes are already in the part file (zeros, so a resume is visible).
        File part = new File(phoneB.saveDir, "big.dat.sendanywhere");
        Files.write(part.toPath(), new byte[20000]);
        final ReceiveTask task = new DownloadTask(context, key);
        final Events events = run(task, phoneB);
        SdkTestHost.await(events::finished);

        assertEquals("1:257", events.list.get(events.list.size() - 1));
        // The part file with the ".sendanywhere" suffix is renamed to big.dat when the transfer
        // completes, so it no longer exists.
        assertFalse(part.exists());
        byte[] expected = Files.readAllBytes(f.toPath());
        // The expected bytes 0 to 19999 stay zero from the part file, and bytes 20000 to 49999
        // come from the source.
        Arrays.fill(expected, 0, 20000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(new File(phoneB.saveDir, "big.dat").toPath()));
        TransferModes.TransferItem item = ((TransferModes.TransferItem[]) events.detail("10:2574"))[0];
        // Only the missing part is transferred: 50000 - 20000 = 30000 bytes.
        assertEquals(30000, item.getTransferSize());
        assertTrue(item.isCompleted());
    }

    @Test
    public void errorCodesAndResultsReachTheirReaders() throws Exception {
        Device phoneA = new Device("device-a");
        Device phoneB = new Device("device-b");
        // Codes the base does not know still have a name, so reportError does not fail on them.
        final Events push = run(new PushKeyTask(context, "999999", "device-b", "hi", null), phoneA);
        SdkTestHost.await(push::finished);
        // The fresh server holds no key 999999, and pushing it ends with code 522 rather than 532.
        assertEquals(Arrays.asList("2:522", "1:259"), push.list);
        ReceiveTask receive = new DownloadTask(context, "1");
        assertEquals("ERROR_NO_EXIST_KEY", receive.stateName(532));
        assertEquals("RETRY_EXCEEDED", receive.stateName(ApiTask.ERROR_RETRY_EXCEEDED));
        // A code that has no name comes back as its decimal digits.
        assertEquals("522", receive.stateName(522));
        // The key's remaining life is a Long before the server has said anything.
        assertEquals(Long.valueOf(600), receive.getResult(259));

        // A result kept under getExtra is read through getResult: the user's other devices.
        final Events registered = run(new com.lanlazo.common.api.DeviceRequestTask(context), phoneB);
        SdkTestHost.await(registered::finished);
        final DeviceListTask list = new DeviceListTask(context);
        final Events listed = run(list, phoneA);
        SdkTestHost.await(listed::finished);
        // getResult(256) reads what the task stored. Only phoneB registered through
        // DeviceRequestTask, so phoneA's list holds that one device alone.
        DeviceInfo[] devices = (DeviceInfo[]) list.getResult(256);
        assertEquals(1, devices.length);
        assertEquals("device-b", devices[0].deviceId);
        assertEquals("Phone device-b", devices[0].deviceName);
    }

    @Test
    public void linkSharingKeyAndWebUrlAreFetchedWithoutASession() throws Exception {
        Device phoneA = new Device("device-a");
        Device phoneB = new Device("device-b");
        File f = file("shared.txt", 5000);
        String key = upload(phoneA, f);
        server.shareAsLink(key);

        final Events first = run(new DownloadTask(context, key), phoneB);
        SdkTestHost.await(first::finished);
        // A plain DownloadTask is refused a link-shared key with code 536, and
        // LinkSharingDownloadTask then fetches the same key.
        assertEquals(Arrays.asList("2:536", "1:259"), first.list);
        final Events link = run(new LinkSharingDownloadTask(context, key), phoneB);
        SdkTestHost.await(link::finished);
        assertEquals("1:257", link.list.get(link.list.size() - 1));
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(phoneB.saveDir, "shared.txt").toPath()));

        // Example: key 123456 gives server.getCloudUrl() followed by "file/123456/0", and the file
        // is saved under its last segment, "0".
        String url = server.getCloudUrl() + "file/" + key + "/0";
        final Events web = run(new WebDownloadTask(context, url), phoneB);
        SdkTestHost.await(web::finished);
        assertEquals("1:257", web.list.get(web.list.size() - 1));
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(phoneB.saveDir, "0").toPath()));
    }

    @Test
    public void pushedKeyReachesTheOtherDevice() throws Exception {
        Device phoneA = new Device("device-a");
        Device phoneB = new Device("device-b");
        final Events none = run(new PushListenerTask(context), phoneB);
        SdkTestHost.await(none::finished);
        // With nothing pushed yet, the listener ends at once with success and posts no key event.
        assertEquals(Arrays.asList("1:257"), none.list);

        String key = upload(phoneA, file("photo.jpg", 1000));
        final Events pushed = run(new PushKeyTask(context, key, "device-b", "for you", null), phoneA);
        SdkTestHost.await(pushed::finished);
        assertEquals(Arrays.asList("1:257"), pushed.list);

        final Events got = run(new PushListenerTask(context), phoneB);
        SdkTestHost.await(got::finished);
        // Event 110:28161 carries the pushed key as its detail, and it comes ahead of the final
        // 1:257.
        assertEquals(Arrays.asList("110:28161", "1:257"), got.list);
        assertEquals(key, got.detail("110:28161"));
        com.lanlazo.common.api.SessionKeyTask info = new com.lanlazo.common.api.SessionKeyTask(context, key);
        final Events read = run(info, phoneB);
        SdkTestHost.await(read::finished);
        // getResult(256) holds the key's details: one file of 1000 bytes from "Phone device-a".
        com.lanlazo.common.core.Keys.KeyInfo keyInfo = (com.lanlazo.common.core.Keys.KeyInfo) info.getResult(256);
        assertEquals(1, keyInfo.fileCount);
        assertEquals(1000, keyInfo.fileSize);
        assertEquals("Phone device-a", keyInfo.deviceName);
    }
}

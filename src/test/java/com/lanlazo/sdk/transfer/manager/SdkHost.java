/*
 * Gathers, for one test, a TransferServer, both TransferSdk entry points, the TransferService
 * obtained from SdkTestHost.host and a device key, and makes Phone objects that reach the same
 * server through the common engine tasks. The constructor runs in a fixed order: the server, then
 * init of the transfer-package TransferSdk, then the service, then the Android id, then initialize
 * of this package's TransferSdk. close undoes init and stops the server; manager and file are
 * helpers for the tests that use the host.
 */
package com.lanlazo.sdk.transfer.manager;

import android.app.Application;
import android.net.Uri;
import android.provider.Settings;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.BaseTask;
import com.lanlazo.common.PushListenerTask;
import com.lanlazo.common.ReceiveTask;
import com.lanlazo.sdk.transfer.SdkTestHost;
import com.lanlazo.sdk.transfer.service.TransferService;
import com.lanlazo.stub.TransferServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the SDK tests: the stand-in server, the "server" setting, init and
 * initialize, and the TransferService that Android would create on bindService.
 */
public final class SdkHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final TransferServer server;
    public final TransferService service;

    public SdkHost(String deviceKey) throws Exception {
        server = TransferServer.start();
        // Fully qualified because the bare name TransferSdk means the one in this package; they
        // are different classes.
        com.lanlazo.sdk.transfer.TransferSdk.init(app, "test-key");
        service = SdkTestHost.host(app, server);
        // The device's Android id, which Robolectric leaves unset: the SDK's device key.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceKey);
        // initialize comes last, after the service and the device key are in place.
        TransferSdk.initialize(app);
    }

    public void close() {
        com.lanlazo.sdk.transfer.TransferSdk.release();
        server.stop();
    }

    public SdkTransferManager manager() {
        return TransferSdk.getInstance().transferManager;
    }

    public File file(String name, int size) throws Exception {
        // Each call makes a new temporary directory, so equal names never collide; the file holds
        // size zero bytes.
        File dir = Files.createTempDirectory("sdk").toFile();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** Another phone, talking to the stand-in with the engine's tasks directly. */
    public final class Phone implements ReceiveTask.ReceiveConfig, com.lanlazo.common.FileModels.FileInfoProvider,
            BaseTask.ServerConfig, PushListenerTask.PushConfig {
        /**
         * key serves as the device key and, after "Phone ", as the device name, for example "Phone
         * b".
         */
        final String key;
        Phone(String key) { this.key = key; }
        /**
         * Received files go to the app's cache directory, and files that already exist are not
         * skipped.
         */
        @Override public Uri getSaveUri() { return Uri.fromFile(app.getCacheDir()); }
        @Override public boolean isSkipExisting() { return false; }
        @Override public String getDeviceName() { return "Phone " + key; }
        @Override public String getDeviceKey() { return key; }
        @Override public String getApiUrl() { return server.getApiUrl(); }
        @Override public String getCloudUrl() { return server.getCloudUrl(); }
        @Override public String getPushUrl() { return server.getPushUrl(); }

        /** Runs the task to its end; returns its states as "state:code". */
        public List<String> run(BaseTask task) throws Exception {
            final List<String> events = new ArrayList<>();
            // initClient gets this Phone as the task's configuration before the listener is set
            // and the task started, so the task runs with this phone's URLs and key.
            task.initClient(this);
            task.setListener(new ApiTask.StateListener() {
                @Override public void onStateChanged(int state, int code, Object detail) {
                    // Each change is recorded as state and code joined by a colon: state 3 with
                    // code 0 becomes "3:0".
                    events.add(state + ":" + code);
                }
            });
            task.start();
            // Returns as soon as any event has state 1; events that arrive later still land in the
            // returned list, since the listener keeps adding to it.
            SdkTestHost.await(() -> events.stream().anyMatch(e -> e.startsWith("1:")));
            return events;
        }
    }

    public Phone phone(String key) {
        return new Phone(key);
    }
}

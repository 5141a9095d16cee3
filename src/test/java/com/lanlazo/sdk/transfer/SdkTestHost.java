/*
 * Static helpers that set up the transfer SDK's host side under Robolectric for the SDK tests.
 * start inits the SDK and then calls host. host writes the server URL into SERVER_PREFS and builds
 * a TransferService whose binder answers bindService. stop releases the SDK and the server. await
 * idles the main looper until a condition holds. call makes raw HTTP calls to the server with
 * another device's key.
 */
package com.lanlazo.sdk.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.service.TransferService;
import com.lanlazo.stub.TransferServer;

import org.robolectric.Robolectric;

/**
 * The host's part for the SDK's screens under Robolectric: init with an API key, the server
 * setting pointing at the stand-in server, and service.TransferService created and bound as
 * Android would (Robolectric's bindService creates no service).
 */
public final class SdkTestHost {
    /**
     * Unlike BooleanSupplier, holds may throw, so conditions can run database queries or other
     * I/O.
     */
    public interface Condition { boolean holds() throws Exception; }

    public static void start(Application app, TransferServer server) {
        TransferSdk.init(app, "test-key");
        host(app, server);
    }

    /** The server setting and the bound TransferService, after init. */
    public static TransferService host(Application app, TransferServer server) {
        app.getSharedPreferences(SdkTransferManager.SERVER_PREFS, 0).edit().putString("server", server.getCloudUrl()).commit();
        Intent intent = new Intent(app, TransferService.class);
        TransferService service = Robolectric.buildService(TransferService.class, intent).create().get();
        // The binder is registered for the component, so any bind intent naming TransferService
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class), service.onBind(intent));
        return service;
    }

    /** Releases the SDK and stops the server. */
    public static void stop(TransferServer server) throws Exception {
        TransferSdk.release();
        server.stop();
    }

    public static SdkTransferManager manager() {
        // Reads the manager package's TransferSdk singleton, not the TransferSdk in this package
        // that start and stop use.
        return com.lanlazo.sdk.transfer.manager.TransferSdk.getInstance().transferManager;
    }

    /** Lets the main looper deliver the tasks' events until the condition holds (60 s at most). */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling first delivers the events that background tasks have posted to the main
            // looper before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            // The deadline is checked only after the condition, so a condition that holds on the
            // last pass still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** A call to the stand-in server as another device would make it; body null means GET. */
    public static String call(TransferServer server, String device, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getCloudUrl() + path).openConnection();
        c.setRequestProperty("X-Api-Key", "test-key");
        c.setRequestProperty("X-Device-Key", device);
        if (body != null) {
            // Turning on output makes HttpURLConnection send a POST with the UTF-8 body.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // The \A delimiter makes the whole body a single token, and an empty body returns "". An
        // error status makes getInputStream throw.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}

/*
 * Walks through the transfer SDK's public calls in order, printing what each step shows. It inits
 * the SDK and binds its service through SdkTestHost, opens the send dialog for one small cache
 * file, and reads the key the dialog shows. It opens ReceiveActivity with that key, waits until
 * the send listener reports a nonzero value, and reads the received file from Downloads. It ends
 * by releasing the SDK and stopping the server.
 */
package com.lanlazo.sdk.transfer;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.activity.ReceiveActivity;
import com.lanlazo.stub.TransferServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A short example of the transfer SDK's public calls against the stand-in server (not a test:
 * surefire runs it only when named): init, send a file with the dialog, receive it by its key on
 * the receive screen, release. Run: mvn -B test -Dtest=TransferExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferExample {
    @Test
    public void sendAndReceiveByKey() throws Exception {
        TransferServer server = TransferServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("stand-in server at " + server.getCloudUrl());

        // 1. init with an API key; the host points the SDK at the server and binds its service.
        TransferSdk.init(app, "example-api-key");
        SdkTestHost.host(app, server);

        // 2. send: the dialog creates a key and shows it while it waits for a receiver.
        File file = new File(app.getCacheDir(), "hello.txt");
        Files.write(file.toPath(), "Hello from the transfer SDK".getBytes(StandardCharsets.UTF_8));
        // A one-element array, so the listener lambda can store a value the test reads later.
        final int[] result = {0};
        final Dialog dialog = (Dialog) TransferSdk.showDialog(app, new Uri[]{Uri.fromFile(file)}, null,
                source -> result[0] = source.getProgress());
        // The key view appears only once the SDK has created the key, so the test waits for it
        // rather than reading at once.
        SdkTestHost.await(() -> dialog.findViewById(R.id.keyView) != null);
        String key = ((TextView) dialog.findViewById(R.id.keyView)).getText().toString();
        System.out.println("send dialog shows key " + key + " ("
                + ((TextView) dialog.findViewById(R.id.textKeyTime)).getText() + ")");

        // 3. receive by key: the receive screen, given the key as a host would pass it.
        Robolectric.buildActivity(ReceiveActivity.class,
                new Intent(app, ReceiveActivity.class).putExtra("key", key.replace(" ", ""))).setup();
        // The listener stores getProgress, whose first nonzero value ends the wait and is printed
        // next to TransferSdk.Kind.ALPHA.
        SdkTestHost.await(() -> result[0] != 0);
        System.out.println("send dialog says: " + ((TextView) dialog.findViewById(R.id.textResult)).getText()
                + "; listener got kind " + result[0] + " (" + TransferSdk.Kind.ALPHA + " = sent)");
        // Received files are written to the public Downloads folder under the sender's file name.
        File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getName());
        System.out.println("received " + got + ": \"" + new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8) + "\"");

        // 4. release.
        TransferSdk.release();
        server.stop();
    }
}

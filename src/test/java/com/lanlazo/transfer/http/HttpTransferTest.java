/*
 * Exercises the HTTP transfer classes over loopback. An HttpFileServer is set up with files to
 * serve or receive and runs as a BatchTransfer on its own thread via serve, while a
 * ParallelBatchTransfer on the test thread fetches or sends them. Plain HttpServer instances give
 * fixed redirect, error and slow answers, which HttpDownloader must turn into HttpStatusException
 * or InterruptedIOException. Failures on the serving thread come back through an AtomicReference
 * and are checked after join.
 */
package com.lanlazo.transfer.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTransferTest {
    /**
     * Each test's files live in a folder that JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private byte[] bytes(int n) {
        byte[] data = new byte[n];
        // Seeded with n, so the same size always gives the same bytes and a failure can be
        // repeated.
        new Random(n).nextBytes(data);
        return data;
    }

    private File file(String name, byte[] data) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** A loopback web server, started, that answers the path with the handler. */
    private static HttpServer web(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress(); backlog 0 means
        // the system default.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext(path, handler);
        web.start();
        return web;
    }

    /** Runs the batch on its own thread; the returned reference holds its failure. */
    private Thread serve(final BatchTransfer server, final AtomicReference<Throwable> failure) {
        // Catches Throwable, errors included, because anything thrown on this thread would
        // otherwise never reach the test.
        Thread thread = new Thread(() -> {
            try {
                server.runAndClear(1);
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        thread.start();
        return thread;
    }

    private URL local(String path) throws Exception {
        // The port comes from HttpFileServer.findFreePort; server and client are then handed the
        // same URL object.
        return new URL("http://127.0.0.1:" + HttpFileServer.findFreePort() + path);
    }

    @Test
    public void servedFileIsFetchedAndResumedFromPartFile() throws Exception {
        byte[] data = bytes(100_000);
        File source = file("source.bin", data);
        // The part file already holds the first 40,000 bytes, as a broken download would leave it.
        File part = file("dest.part", Arrays.copyOf(data, 40_000));
        URL url = local("/f?x=1");
        HttpFileServer server = new HttpFileServer(context);
        // Offers the whole source at url, with 1_500_000_000_000 as the time the test later
        // expects on the received file.
        server.upload(Uri.fromFile(source), 0, data.length, 1_500_000_000_000L, url);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = serve(server, failure);

        ParallelBatchTransfer client = new ParallelBatchTransfer(context);
        // Starts at offset 40,000, matching what the part already holds; the finished file must
        // equal all 100,000 source bytes.
        client.download(url, Uri.fromFile(part), 40_000);
        client.runAndClear(2);
        // The 20-second timeout keeps a stuck server thread from hanging the test; the failure
        // check still runs.
        thread.join(20_000);

        assertNull(failure.get());
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
        // The time given to upload is applied to the received file.
        assertEquals(1_500_000_000_000L, part.lastModified());
    }

    @Test
    public void putWithContentRangeIsWrittenAndPathServesOnlyOnce() throws Exception {
        byte[] data = bytes(50_000);
        File source = file("up.bin", data);
        // dest already holds the first 10,000 bytes, and the client below sends only from offset
        // 10,000 to the end.
        File dest = file("received.bin", Arrays.copyOf(data, 10_000));
        File other = folder.newFile("other.bin");
        URL url = local("/put/a?k=1");
        URL otherUrl = local("/put/b?k=2");
        HttpFileServer server = new HttpFileServer(context);
        // The server waits for uploads at two paths, each written into its own file.
        server.download(url, Uri.fromFile(dest), 0);
        server.download(otherUrl, Uri.fromFile(other), 0);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = serve(server, failure);

        ParallelBatchTransfer client = new ParallelBatchTransfer(context);
        client.upload(Uri.fromFile(source), 10_000, data.length, 0, url);
        client.runAndClear(1);
        // Checked right after the client's batch, while the server thread still runs for the
        // second path.
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));

        // A raw PUT to the path already used: the 404 shows each registered path accepts one
        // upload only.
        HttpURLConnection again = (HttpURLConnection) url.openConnection();
        again.setRequestMethod("PUT");
        again.setDoOutput(true);
        try (OutputStream out = again.getOutputStream()) {
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals(404, again.getResponseCode());

        // The second path still takes its upload: three bytes from offset 0 land in other.bin.
        client.upload(Uri.fromFile(source), 0, 3, 0, otherUrl);
        client.runAndClear(1);
        thread.join(20_000);
        assertNull(failure.get());
        assertArrayEquals(Arrays.copyOf(data, 3), Files.readAllBytes(other.toPath()));
    }

    @Test
    public void redirectBecomesStatusExceptionWithLocation() throws Exception {
        HttpServer web = web("/old", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:1/new");
            // Length -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        try {
            // HttpDownloader does not follow the redirect; it throws HttpStatusException carrying
            // the code and the Location as url.
            new HttpDownloader(context).download(new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/old"),
                    Uri.fromFile(folder.newFile("x")), 0);
            fail("redirect not reported");
        } catch (HttpStatusException e) {
            assertEquals(302, e.code);
            assertEquals(new URL("http://127.0.0.1:1/new"), e.url);
        } finally {
            // Stopped with no delay, in finally, so a failed check does not leave the server
            // running.
            web.stop(0);
        }
    }

    @Test
    public void redirectAndErrorAnswersReleaseTheirConnection() throws Exception {
        Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();
        HttpServer web = web("/", exchange -> {
            // Records the client's source port of every request; one port at the end means one TCP
            // connection carried them all.
            clientPorts.add(exchange.getRemoteAddress().getPort());
            boolean moved = exchange.getRequestURI().getPath().equals("/old");
            if (moved) exchange.getResponseHeaders().add("Location", "http://127.0.0.1:1/new");
            // Both answers carry a two-byte body that the downloader must deal with.
            exchange.sendResponseHeaders(moved ? 302 : 500, 2);
            exchange.getResponseBody().write(new byte[]{'n', 'o'});
            exchange.close();
        });
        try {
            // Redirect, error, redirect, each through a new HttpDownloader, made one after
            // another.
            for (String path : new String[]{"/old", "/err", "/old"}) {
                try {
                    new HttpDownloader(context).download(new URL("http://127.0.0.1:" + web.getAddress().getPort() + path),
                            Uri.fromFile(folder.newFile()), 0);
                    fail("status not reported");
                } catch (HttpStatusException expected) {
                }
            }
            // HttpURLConnection reuses a kept-alive connection only after the previous answer's
            // body was read or closed, so a single port shows each status answer released its
            // connection.
            assertEquals(1, clientPorts.size());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void interruptedWaitCancelsAndFailsTheBatch() throws Exception {
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        // The handler blocks until the test lets it go, so the download waits on its answer with
        // no end in sight.
        HttpServer web = web("/slow", exchange -> {
            reached.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        try {
            ParallelBatchTransfer batch = new ParallelBatchTransfer(context);
            batch.download(new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/slow"), Uri.fromFile(folder.newFile()), 0);
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Thread waiter = serve(batch, failure);
            // Interrupts only after the request reached the server, so the batch is inside its
            // wait.
            reached.await();
            waiter.interrupt();
            waiter.join(5_000);
            // The message names the actual failure when it is not an InterruptedIOException.
            assertTrue(String.valueOf(failure.get()), failure.get() instanceof InterruptedIOException);
        } finally {
            // Lets the handler finish before stop, even when a check failed.
            release.countDown();
            web.stop(0);
        }
    }
}

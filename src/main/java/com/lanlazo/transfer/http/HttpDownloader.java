package com.lanlazo.transfer.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import b.s;
import b.t;
import b.v;
import b.w;
import b.x;
import b.y;
import b.z;

import com.lanlazo.util.DocumentFileUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transfers one file over HTTP through a static client shared by every instance; download fetches
 * into a Uri and upload sends a PUT.
 */
public final class HttpDownloader extends Transfer {
    private static final t httpClient;
    /**
     * Holds the call of the current trial so cancel() on another thread can reach it; stays null
     * until the first trial starts.
     */
    private b.e call;

    /**
     * Retries while not cancelled for at most 19 trials, keeping connect and timeout failures and
     * 404 answers as retryable; any other answer ends the loop.
     */
    private y executeWithRetry(w.a_2 builder) {
        try {
            long startTime = System.currentTimeMillis();
            y response = null;
            // The peer may not serve the file yet, so 404 and connection failures are retried
            for (int trial = 1; trial < 20 && !cancelled.get(); ++trial) {
                try {
                    call = new v(httpClient, builder.a(), false);
                    response = call.a();
                    // Every code except 404 stops retrying, error codes included, and a 404 on the
                    // last trial is still returned.
                    if (response.c != 404) break;
                } catch (ConnectException | SocketTimeoutException | b.a.b.e exception) {
                } catch (IOException e) {
                    // ConnectException and SocketTimeoutException are IOExceptions too, so the
                    // retryable catch has to stay before this one.
                    throw e;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
                // Ignoring request time, sleeps add 0.2 s after trials 1 to 4 and 1 s after each
                // later one, so this fires after trial 15, before the 19-trial limit.
                if (System.currentTimeMillis() - startTime >= 10000) {
                    throw new ConnectException("Active wait timeout");
                }
                try {
                    if (trial < 5) Thread.sleep(200);
                    else Thread.sleep(1000);
                } catch (InterruptedException e2) { e2.printStackTrace(); }
            }
            // Happens when cancelled before any call finished, or when every trial failed to
            // connect.
            if (response == null) {
                throw new ConnectException("Active max retries exceeded");
            }
            return response;
        } catch (Throwable throwable) {
            // Checked exceptions escape here although the method declares none.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void download(URL url, Uri dest, long offset) throws IOException {
        w.a_2 builder = new w.a_2();
        builder.a(url);
        builder.a("User-Agent", "paprika/1.0");
        if (offset > 0) {
            builder.a("Range", "bytes=" + offset + "-");
        }
        y response = executeWithRetry(builder);
        if (response == null) {
            throw new IOException("response is null.");
        }
        boolean isRedirect;
        switch (response.c) {
            case 300:
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                isRedirect = true;
                break;
            default:
                isRedirect = false;
        }

        if (isRedirect) {
            String location = response.a("Location");
            if (location != null) {
                throw new HttpStatusException(response.c, new URL(location));
            }
        }

        if (!response.a()) {
            throw new HttpStatusException(response.c);
        }

        // start stays 0 when Content-Range is missing, does not match or overflows a long; for
        // example "bytes 500-999/1000" gives 500.
        long start = 0;
        String contentRange = response.a("Content-Range");
        if (contentRange != null) {
            Matcher contentRangeMatcher = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(contentRange);
            if (contentRangeMatcher.find()) {
                try {
                    start = Long.parseLong(contentRangeMatcher.group(1));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        z body = response.g;
        long length = body.a();
        // A non-positive length gives -1, which turns the size check off; for example start 500
        // and length 500 expect 1000.
        long contentSize = length > 0 ? start + length : -1;
        try {
            long gotLength = receive(url, body.b().e(), dest, start, length);
            // The received count has to bring start up to contentSize exactly, or the transfer
            // fails.
            if (contentSize != -1 && contentSize != (start + gotLength)) {
                throw new IOException("Wrong transfer size.");
            }
        } finally {
            // Closed even when receive or the size check throws.
            body.close();
        }
        // Applied only after a complete body; a failure to set the time is logged, not thrown.
        String modified = response.a("Last-Modified");
        if (modified != null) {
            long modifiedTime = Transfer.parseHttpDate(modified);
            if (dest != null && modifiedTime > 0 && !DocumentFileUtils.setLastModified(context, dest, modifiedTime)) {
                Log.e(getClass().getName(), "set modified time error: " + dest.getPath());
            }
        }
    }

    @Override
    public final void upload(Uri source, long offset, final long end, long lastModified, final URL url) throws HttpStatusException {
        w.a_2 builder = new w.a_2();
        builder.a(url);
        builder.a("User-Agent", "paprika/1.0");
        if (lastModified > 0) builder.a("Last-Modified", Transfer.formatHttpDate(lastModified));
        if (offset > 0) {
            try {
                builder.a("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", offset, end, end));
            } catch (IllegalArgumentException e) { e.printStackTrace(); }
        }
        final Uri uri = source;
        final long start = offset;
        final s mediaType = s.a("application/octet-stream");
        builder.a("PUT", new x() {
            @Override
            public final s a() {
                return mediaType;
            }

            @Override
            public final long b() {
                // The declared body length; for offset 100 and end 1000 this is 900.
                return end - start;
            }

            @Override
            public final void a(c.d sink) throws IOException {
                HttpDownloader.this.send(uri, start, end, url, sink.c());
            }
        });
        y response = null;
        try {
            response = executeWithRetry(builder);
            if (!response.a()) {
                throw new HttpStatusException(response.c);
            }
        } finally {
            // The body is closed on error codes too; response is null only when executeWithRetry
            // threw.
            if (response != null) {
                response.g.close();
            }
        }
    }

    @Override
    public final void cancel() {
        super.cancel();
        if (call != null) call.b();
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        t.a_2 builder = new t.a_2();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // With the constant 0 none of these checks can throw.
        if (0L < 0L) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (timeUnit == null) {
            throw new NullPointerException("unit == null");
        }
        long millis = timeUnit.toMillis(0L);
        if (millis > 2147483647L) {
            throw new IllegalArgumentException("timeout too large.");
        }
        if (millis == 0 && 0L > 0L) {
            throw new IllegalArgumentException("timeout too small.");
        }
        builder.w = (int) millis;
        builder.u = false;
        httpClient = new t(builder);
    }

    public HttpDownloader(Context context) {
        super(context);
    }
}

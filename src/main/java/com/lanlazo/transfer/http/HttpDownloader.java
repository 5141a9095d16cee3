/*
 * Performs one HTTP transfer per call with OkHttp. download issues a GET, ranged when resuming,
 * and streams the body into a Uri through receive; upload issues a PUT whose body send produces
 * from a Uri. Both go through executeWithRetry, which keeps trying while the peer answers 404 or
 * cannot be reached. The call in flight is kept in a field so cancel can abort it from another
 * thread. The shared client does not follow redirects, so download reports them as an
 * HttpStatusException carrying the target URL.
 */
package com.lanlazo.transfer.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;
import okio.BufferedSink;

import com.lanlazo.util.DocumentFileUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpDownloader extends Transfer {
    private static final OkHttpClient httpClient;
    /**
     * Most recent call made by executeWithRetry; cancel aborts it.
     */
    private Call call;

    /**
     * Returns the first non-404 response, or the 19th 404 left open when trials run out, and
     * throws once 10 s have passed since the first trial. With 200 ms sleeps after trials 1 to 4
     * and 1 s after later ones, the cap usually ends the loop before trial 19. Exceptions leave
     * through sneakyThrow, so no throws clause is needed here.
     */
    private Response executeWithRetry(Request.Builder builder) {
        try {
            long startTime = System.currentTimeMillis();
            Response response = null;
            // The peer may not serve the file yet, so 404 and connection failures are retried
            for (int trial = 1; trial < 20 && !cancelled.get(); ++trial) {
                try {
                    call = httpClient.newCall(builder.build());
                    response = call.execute();
                    if (response.code() != HttpURLConnection.HTTP_NOT_FOUND) break;
                    // The 404 is dropped for the next trial, so its connection is released.
                    if (trial < 19) response.close();
                } catch (ConnectException | SocketTimeoutException | RouteException exception) {
                } catch (IOException e) {
                    // Any other I/O error, such as a cancelled call, ends the retries at once.
                    throw e;
                } catch (RuntimeException e) {
                    // Runtime failures from the client are turned into IOException so callers
                    // handle a single failure type.
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
                // Measured from before the first trial, so it bounds the total wait including
                // sleeps, not each attempt.
                if (System.currentTimeMillis() - startTime >= 10000) {
                    throw new ConnectException("Active wait timeout");
                }
                try {
                    if (trial < 5) Thread.sleep(200);
                    else Thread.sleep(1000);
                } catch (InterruptedException e) { e.printStackTrace(); }
            }
            // Still null only when cancellation came before the first trial or every trial failed
            // to connect.
            if (response == null) {
                throw new ConnectException("Active max retries exceeded");
            }
            return response;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void download(URL url, Uri dest, long offset) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", "paprika/1.0");
        // A positive offset resumes the file: offset 1000 sends Range: bytes=1000-, asking for
        // everything from byte 1000 on.
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        Response response = executeWithRetry(builder);
        if (response == null) {
            throw new IOException("response is null.");
        }
        boolean isRedirect;
        // These codes count as redirects. A redirect without Location falls through to the success
        // check below, where a 3xx is not successful and gives a plain HttpStatusException.
        switch (response.code()) {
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
            String location = response.header("Location");
            if (location != null) {
                // Closed first, so the connection is released whatever the Location holds.
                response.close();
                throw new HttpStatusException(response.code(), new URL(location));
            }
        }

        if (!response.isSuccessful()) {
            response.close();
            throw new HttpStatusException(response.code());
        }

        // The server's Content-Range decides where writing starts, not the requested offset: a 206
        // with bytes 1000-4999/5000 gives start 1000, while a 200 without the header restarts at 0
        // and writes the whole file.
        long start = 0;
        String contentRange = response.header("Content-Range");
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

        ResponseBody body = response.body();
        long length = body.contentLength();
        // contentSize is the expected end position: start 1000 and Content-Length 4000 give 5000,
        // so receive must report 4000 bytes. An unknown length (-1) or an empty body (0) skips the
        // check.
        long contentSize = length > 0 ? start + length : -1;
        try {
            long gotLength = receive(url, body.byteStream(), dest, start, length);
            if (contentSize != -1 && contentSize != (start + gotLength)) {
                throw new IOException("Wrong transfer size.");
            }
        } finally {
            // Closed even when receive fails, so the connection is released.
            body.close();
        }
        // The server's Last-Modified time is copied to the written file; a failure to set it is
        // only logged.
        String modified = response.header("Last-Modified");
        if (modified != null) {
            long modifiedTime = Transfer.parseHttpDate(modified);
            if (dest != null && modifiedTime > 0 && !DocumentFileUtils.setLastModified(context, dest, modifiedTime)) {
                Log.e(getClass().getName(), "set modified time error: " + dest.getPath());
            }
        }
    }

    @Override
    public final void upload(final Uri source, final long offset, final long end, long lastModified, final URL url) throws HttpStatusException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", "paprika/1.0");
        if (lastModified > 0) builder.header("Last-Modified", Transfer.formatHttpDate(lastModified));
        // Content-Range is sent only when resuming, with end as both last byte and total: offset
        // 100 and end 500 give bytes 100-500/500.
        if (offset > 0) {
            try {
                builder.header("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", offset, end, end));
            } catch (IllegalArgumentException e) { e.printStackTrace(); }
        }
        final MediaType mediaType = MediaType.parse("application/octet-stream");
        builder.method("PUT", new RequestBody() {
            @Override
            public final MediaType contentType() {
                return mediaType;
            }

            @Override
            public final long contentLength() {
                // The declared body length is end - offset, 400 bytes in the example above.
                return end - offset;
            }

            @Override
            public final void writeTo(BufferedSink sink) throws IOException {
                // Runs each time a trial writes the request, so a retried PUT streams the range
                // from the Uri again.
                HttpDownloader.this.send(source, offset, end, url, sink.outputStream());
            }
        });
        Response response = null;
        try {
            response = executeWithRetry(builder);
            if (!response.isSuccessful()) {
                throw new HttpStatusException(response.code());
            }
        } finally {
            // Only the body is closed; on failure the status is thrown after the connection is
            // released.
            if (response != null) {
                response.body().close();
            }
        }
    }

    @Override
    public final void cancel() {
        // Besides the base cancellation, aborts the active call so that a blocked execute or
        // stream read fails at once.
        super.cancel();
        if (call != null) call.cancel();
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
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
        // A zero read timeout makes OkHttp wait for data without limit, so a slow peer is not
        // dropped in the middle of a transfer.
        builder.readTimeout(millis, TimeUnit.MILLISECONDS);
        // Redirects are returned to download rather than followed.
        builder.followRedirects(false);
        httpClient = builder.build();
    }

    public HttpDownloader(Context context) {
        super(context);
    }
}

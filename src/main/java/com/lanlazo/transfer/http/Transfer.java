/*
 * Base for moving one file's bytes over HTTP. It gives subclasses a receive loop that copies a
 * stream into a Uri from a byte position on, and a send loop that copies a byte range of a Uri
 * into a stream. Both loops check the shared cancelled flag on every buffer and report the
 * absolute position to the listener. Static helpers read and write RFC 1123 dates in GMT.
 */
package com.lanlazo.transfer.http;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.util.DocumentFileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Moves file bytes between a Uri and a URL; subclasses choose how (a client request or a passive
 * server). Progress goes to the listener after every buffer.
 */
public abstract class Transfer {
    public interface Listener {
        void onFileProgress(URL url, Uri uri, long progress, long total, int retryCount) throws FileNotFoundException;
    }

    protected final Context context;
    /**
     * The flag is atomic so that a cancel from another thread reaches a loop that is already
     * running. It is never reset, so a cancelled Transfer stays cancelled.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    protected Listener listener;
    /** The expected size of the file in progress reports; 0 takes the size from the exchange. */
    protected long size;

    public Transfer(Context context) {
        this.context = context;
    }

    public abstract void upload(Uri source, long offset, long end, long lastModified, URL url) throws IOException;

    public abstract void download(URL url, Uri dest, long offset) throws IOException;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Writes the stream into dest from byte start on (dest null reads and drops it) and returns
     * the bytes read; length -1 reads to the end of the stream.
     */
    protected long receive(URL url, InputStream in, Uri dest, long start, long length) throws IOException {
        // Example: size 0, start 20000 and length 30000 give a total of 50000, while length -1
        // with size 0 gives -1.
        long total = size > 0 ? size : (length >= 0 ? start + length : -1);
        // The output stream cuts dest at start, so bytes before start are kept and everything
        // after them is replaced.
        OutputStream out = dest == null ? null : DocumentFileUtils.openOutputStream(context, dest, start);
        long read = 0;
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Each read asks for no more than what is left of length, so the stream is never read
            // past the range. An early end of stream leaves the loop without an error, and the
            // returned count is then below length.
            while ((length < 0 || read < length) && (n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, length - read))) != -1) {
                // The check comes after a read, so the buffer just read is not written once the
                // transfer is cancelled.
                if (cancelled.get()) throw new IOException("Cancelled");
                if (out != null) out.write(buffer, 0, n);
                read += n;
                if (listener != null) listener.onFileProgress(url, dest, start + read, total, 0);
            }
        } finally {
            if (out != null) out.close();
        }
        return read;
    }

    /** Writes the bytes of src from start up to end into out. */
    protected void send(Uri src, long start, long end, URL url, OutputStream out) throws IOException {
        InputStream in = DocumentFileUtils.openInputStream(context, src);
        try {
            long skipped = 0;
            // skip may move fewer bytes than asked, hence the loop. A call that moves nothing ends
            // the send with "Cannot seek".
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) throw new IOException("Cannot seek to " + start);
                skipped += n;
            }
            byte[] buffer = new byte[8192];
            long position = start;
            while (position < end) {
                if (cancelled.get()) throw new IOException("Cancelled");
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, end - position));
                if (n == -1) throw new IOException("Unexpected end of " + src);
                out.write(buffer, 0, n);
                position += n;
                // end is exclusive: start 0 and end 100 send bytes 0 to 99. The progress total
                // falls back to end when size is unset.
                if (listener != null) listener.onFileProgress(url, src, position, size > 0 ? size : end, 0);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * A new formatter is made on every call, because SimpleDateFormat keeps mutable state and must
     * not be shared across threads.
     */
    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** Milliseconds of an RFC 1123 date, or 0 when it cannot be read. */
    public static long parseHttpDate(String date) {
        try {
            return httpDateFormat().parse(date).getTime();
        } catch (ParseException e) {
            // The epoch itself also parses to 0, so a 0 result does not tell a failure from that
            // date.
            return 0;
        }
    }

    public static String formatHttpDate(long time) {
        return httpDateFormat().format(new Date(time));
    }
}

/*
 * Queues transfers instead of running them. upload and download only append a Request to the
 * shared list. runAndClear hands the whole list to a subclass's transferAll, then empties it even
 * when the transfer throws, so each batch starts from an empty queue.
 */
package com.lanlazo.transfer.http;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class BatchTransfer extends Transfer {
    /**
     * Locked by code that iterates it from other threads, as the clear in runAndClear is.
     */
    protected final List<Request> requests = new ArrayList<>();

    /**
     * Subclasses run every queued request here; threadNum is the parallelism hint, which
     * ParallelBatchTransfer uses as its pool size.
     */
    protected abstract void transferAll(int threadNum) throws IOException;

    public BatchTransfer(Context context) {
        super(context);
    }

    /**
     * ranged marks a request queued by upload, which alone carries a lastModified value.
     */
    protected final class Request {
        boolean ranged = false;
        URL url;
        Uri uri;
        long offset;
        long end;
        long lastModified;
        public Request(URL url, Uri uri, long offset) {
            this.url = url;
            this.uri = uri;
            this.offset = offset;
        }
        public Request(URL url, Uri uri, long offset, long end, long lastModified) {
            ranged = true;
            this.url = url;
            this.uri = uri;
            this.offset = offset;
            this.end = end;
            this.lastModified = lastModified;
        }
    }

    @Override
    public final void upload(Uri source, long offset, long end, long lastModified, URL url) {
        requests.add(new Request(url, source, offset, end, lastModified));
    }

    @Override
    public final void download(URL url, Uri dest, long offset) {
        requests.add(new Request(url, dest, offset));
    }

    public final void runAndClear(int threadNum) throws IOException {
        try {
            transferAll(threadNum);
        } finally {
            synchronized (requests) { requests.clear(); }
        }
    }
}

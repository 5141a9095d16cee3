/*
 * Runs a queued batch in parallel as outbound HTTP calls. Each request becomes one task on a fixed
 * pool of max(threadNum, 1) threads and uses its own HttpDownloader: a PUT for requests queued by
 * upload and a GET for those queued by download. Running downloaders are listed in
 * activeDownloads, so cancel and setSize reach them from other threads. The first failure cancels
 * the whole batch, and once the pool drains the first recorded error is thrown.
 */
package com.lanlazo.transfer.http;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ParallelBatchTransfer extends BatchTransfer {
    private final List<HttpDownloader> activeDownloads = Collections.synchronizedList(new ArrayList<HttpDownloader>());

    @Override
    protected final void transferAll(int threadNum) throws IOException {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(threadNum, 1));
        // Workers that fail together add to it at once, so it is synchronized.
        final List<IOException> errors = Collections.synchronizedList(new ArrayList<IOException>());
        for (final BatchTransfer.Request request: requests) {
            // Once cancelled, no more tasks are submitted, and tasks already queued return without
            // starting a transfer.
            if (cancelled.get()) break;
            pool.execute(new Runnable() {
                @Override
                public final void run() {
                    if (cancelled.get()) return;
                    try {
                        HttpDownloader downloader = new HttpDownloader(context);
                        downloader.setListener(listener);
                        downloader.setSize(size);

                        // Listed only while its transfer runs, so cancel reaches downloaders in
                        // flight and not finished ones.
                        activeDownloads.add(downloader);
                        try {
                            if (request.ranged) {
                                downloader.upload(request.uri, request.offset, request.end, request.lastModified, request.url);
                            } else {
                                downloader.download(request.url, request.uri, request.offset);
                            }
                        } finally {
                            activeDownloads.remove(downloader);
                        }
                    } catch (IOException e) {
                        // One failure cancels the batch, which stops the other workers through
                        // their downloaders.
                        cancel();
                        errors.add(e);
                    }
                }
            });
        }
        // No new tasks are accepted, but queued ones still run.
        pool.shutdown();
        // Waits at most 1800 × 10 s, which is 5 hours; an interrupt cancels the batch and fails it.
        for (int i = 0; i < 1800; ++i) {
            try {
                if (pool.awaitTermination(10, TimeUnit.SECONDS)) break;
            } catch (InterruptedException e) {
                cancel();
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted");
            }
        }
        // Only the first error is thrown; the others are dropped.
        if (errors.size() > 0) {
            throw errors.get(0);
        }
    }

    public ParallelBatchTransfer(Context context) {
        super(context);
    }

    @Override
    public final void cancel() {
        super.cancel();
        synchronized (activeDownloads) {
            for (HttpDownloader downloader: activeDownloads) {
                downloader.cancel();
            }
        }
    }

    @Override
    public final void setSize(long size) {
        super.setSize(size);
        synchronized (activeDownloads) {
            for (HttpDownloader downloader: activeDownloads) {
                // Passes this.size, the value after super.setSize, to every active worker.
                downloader.setSize(this.size);
            }
        }
    }
}

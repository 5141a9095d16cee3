/*
 * Stand-in for Google Play services' PendingResult (play-services-base), which is not served from
 * Maven Central. Written for this project: the stand-in work runs when the callback is set, on the
 * main looper, and the callback gets its result there, as Play services delivers results on the
 * main thread whichever thread asked.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class PendingResult<R extends Result> {
    private final Callable<R> work;

    public PendingResult(Callable<R> work) {
        this.work = work;
    }

    /**
     * The work starts only here; in Play services the call goes ahead whether or not a callback is
     * set.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                R result;
                try {
                    result = work.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                callback.onResult(result);
            }
        });
    }
}

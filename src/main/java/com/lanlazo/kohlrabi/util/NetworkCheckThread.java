/*
 * Checks whether a URL can be reached without blocking the caller's thread, then hands the result
 * to the callback.
 */
package com.lanlazo.kohlrabi.util;

public final class NetworkCheckThread extends Thread {
    final NetworkChecker owner;
    final String url;
    final NetworkChecker.NetworkCheckCallback callback;

    public NetworkCheckThread(NetworkChecker owner, String url, NetworkChecker.NetworkCheckCallback callback) {
        this.owner = owner;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean result = NetworkChecker.isUrlReachable(url);
        // The callback runs on this worker thread, not on the thread that started it.
        callback.onResult(result);
    }
}

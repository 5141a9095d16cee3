/*
 * Decides whether a URL can be reached. isUrlReachable returns false straight away when no network
 * is active and connected; otherwise it opens an HTTP connection and reports whether the connect
 * succeeded. The call blocks for up to the connect timeout, so it belongs on a worker thread such
 * as NetworkCheckThread.
 */
package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanlazo.kohlrabi.main.MainApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class for check network and url's connection.
 */
public final class NetworkChecker {
    private static NetworkChecker instance = null;

    /**
     * Receives the reachability result from NetworkCheckThread.
     */
    public interface NetworkCheckCallback {
        void onResult(boolean result);
    }

    private NetworkChecker() { }

    public static NetworkChecker getInstance() {
        if (instance == null) instance = new NetworkChecker();
        return instance;
    }

    public static boolean isUrlReachable(final String url) {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            HttpURLConnection urlc = null;

            try {
                urlc = (HttpURLConnection) new URL(url).openConnection();
                // Limits only the connect phase to 3000 ms; no response is read, so no read
                // timeout applies.
                urlc.setConnectTimeout(3000);
                // Success means only that a connection was opened; no response code is checked, so
                // a server that returns an error status still counts as reachable.
                urlc.connect();
                urlc.disconnect();
                isConnected = true;
            } catch (MalformedURLException e) {
                // A malformed URL and a failed connect are both reported as unreachable.
                isConnected = false;
            } catch (IOException e) {
                isConnected = false;
            }
        }
        return isConnected;
    }
}

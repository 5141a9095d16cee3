/*
 * Loads a fixed url into a WebView when run; UrlBar.search posts it to the WebView so the load
 * runs on the UI thread rather than the network-check thread.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.webkit.WebView;

final class LoadUrlRunnable implements Runnable {
    final WebView webView;
    final String url;
    final UrlBar urlBar;

    LoadUrlRunnable(final UrlBar urlBar, final WebView webView, final String url) {
        this.urlBar = urlBar;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public final void run() {
        webView.loadUrl(url);
    }
}

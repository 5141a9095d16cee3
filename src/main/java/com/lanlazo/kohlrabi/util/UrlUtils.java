/*
 * Static helpers for URL strings: a validity check by java.net.URL parsing, scheme and www prefix
 * stripping, http scheme adding, and file-name guessing through Android's URLUtil. Host extraction
 * combines the parsing with the prefix helpers.
 */
package com.lanlazo.kohlrabi.util;

import android.webkit.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("ALL")
public final class UrlUtils {
    private static UrlUtils instance = null;
    public static UrlUtils getInstance() {
        if (instance == null)
            instance = new UrlUtils();
        return instance;
    }
    private UrlUtils() { }

    public static boolean isValidUrl(String url) {
        try {
            // Only parsing matters here. URL needs a known protocol, so "example.com" without a
            // scheme counts as invalid.
            URL u = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }

    public static String stripWebPrefix(String host) {
        return host.replaceFirst("^(http://www\\.|https://www\\.|http://|https://|www\\.)", "");
    }

    public static String ensureHttpScheme(String address) {
        String trimmed = address.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return "http://" + address;
        }
        return address;
    }

    public static String guessFileName(String url) {
        // With no Content-Disposition or MIME type, URLUtil derives the name from the URL alone.
        String r = URLUtil.guessFileName(url, null, null);
        if (r == null) return null;
        return r;
    }

    public static String guessFileNameFromDisposition(String url, String contentDisposition) {
        String r = URLUtil.guessFileName(url, contentDisposition, null);
        if (r == null) return null;
        return r;
    }

    /** Extract host without scheme or www prefix (e.g. "example.com"). */
    public static String getStrippedHost(String url) {
        try {
            return stripWebPrefix(new URL(url).getHost());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Extract host with an http scheme prepended (e.g. "http://example.com"). */
    public static String getHostWithScheme(String url) {
        try {
            return ensureHttpScheme(new URL(url).getHost());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}

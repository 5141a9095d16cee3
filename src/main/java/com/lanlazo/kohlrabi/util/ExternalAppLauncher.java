/*
 * Decides whether a URL should open in a separate browser app. The URL's stripped host is compared
 * with the stripped host of each configured redirect URL; on an exact match the URL is handed to
 * the fallback browser activity through ShareLauncher and true is returned. It returns false when
 * there is no redirect list, no host, no match or no fallback browser.
 */
package com.lanlazo.kohlrabi.util;

import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for launching an external app for matching URLs
 */
public final class ExternalAppLauncher {
    private static ExternalAppLauncher instance = null;

    private ExternalAppLauncher() { }

    public static ExternalAppLauncher getInstance() {
        if (instance == null) instance = new ExternalAppLauncher();
        return instance;
    }

    public static boolean launchAppForUrl(String url) {
        String[] sa = AppSettings.getInstance().getRedirectUrls();
        boolean found = false;
        if (sa != null) {
            List<String> list = new ArrayList<>(Arrays.asList(sa));
            String host = UrlUtils.getInstance().getStrippedHost(url);
            if (host != null) {
                for (String s : list) {
                    // The URL's host must equal a redirect host exactly after both are stripped
                    // the same way; a null redirect host never matches.
                    if (host.equals(UrlUtils.getInstance().getStrippedHost(s))) {
                        found = true;
                        break;
                    }
                }
            }
        }
        if (!found) { return false; }

        ResolveInfo ri = AppSettings.getInstance().getFallbackBrowserInfo();
        if (ri != null) {
            // The fallback browser's package and activity name are the launch target.
            ShareLauncher.getInstance().launchTargetIfNeeded(ri.activityInfo.packageName, ri.activityInfo.name, url, null);
            return true;
        }
        return false;
    }
}

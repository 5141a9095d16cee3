package com.lanlazo.kohlrabi.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanlazo.kohlrabi.main.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every method used by callers is static; getInstance() only makes sure the single instance
 * exists.
 */
@SuppressWarnings("ALL")
public final class ActivityResolver {
    private static ActivityResolver instance = null;
    public static ActivityResolver getInstance() {
        if (instance == null)
            instance = new ActivityResolver();
        return instance;
    }
    private ActivityResolver() { }


    // ------------------------------------------------------------------
    // Shared query helpers
    // ------------------------------------------------------------------

    /** Query activities that accept {@code ACTION_SEND text/plain} intents. */
    private static List<ResolveInfo> querySendTargets() {
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        return pm.queryIntentActivities(intent, 0);
    }

    /** Query activities that accept {@code ACTION_VIEW http://www.google.com}. */
    private static List<ResolveInfo> queryBrowserTargets() {
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.google.com"));
        return pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
    }

    /** Query activities that accept {@code ACTION_VIEW} with the given URL, minus known browsers. */
    public static List<ResolveInfo> queryOtherBrowsers(String urlStr) {
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setData(Uri.parse(urlStr));
        List<ResolveInfo> viewTargets = pm.queryIntentActivities(i, PackageManager.MATCH_ALL);
        List<ResolveInfo> browserTargets = queryBrowserTargets();

        List<ResolveInfo> queriedOtherBrowsers = new ArrayList<>();
        for (ResolveInfo viewTarget : viewTargets) {
            boolean isBrowser = false;
            for (ResolveInfo browserTarget : browserTargets) {
                if (viewTarget.activityInfo.name.equals(browserTarget.activityInfo.name)
                        && viewTarget.activityInfo.packageName.equals(browserTarget.activityInfo.packageName)) {
                    isBrowser = true;
                    break;
                }
            }
            if (!isBrowser) {
                queriedOtherBrowsers.add(viewTarget);
            }
        }
        return queriedOtherBrowsers;
    }


    // ------------------------------------------------------------------
    // Resolution & sharing helpers
    // ------------------------------------------------------------------

    /**
     * Add a ResolveInfo to the list only if no existing entry has the same
     * activity (by class name and package name, or by package name alone
     * when the class name is null).
     */
    private static void addUnique(ArrayList<ResolveInfo> list, ResolveInfo info) {
        String cls = info.activityInfo.name;
        String pkg = info.activityInfo.packageName;
        for (ResolveInfo existing : list) {
            if (cls == null) {
                // Class name unknown — match only by package
                if (existing.activityInfo.packageName.equals(pkg)) {
                    return;
                }
            } else {
                if (existing.activityInfo.packageName.equals(pkg)
                        && existing.activityInfo.name.equals(cls)) {
                    return;
                }
            }
        }
        list.add(info);
    }

    /**
     * Merge order is send targets, then browsers, then URL-specific viewers. This order only
     * decides which duplicate is kept, because the result is re-sorted by label. With a null
     * urlStr the URL-specific query is skipped.
     */
    public ArrayList<ResolveInfo> queryShareTargets(String urlStr) {
        List<ResolveInfo> sendTargets = querySendTargets();
        List<ResolveInfo> browserTargets = queryBrowserTargets();

        ArrayList<ResolveInfo> targets = new ArrayList<>();
        for (ResolveInfo info : sendTargets) {
            addUnique(targets, info);
        }
        for (ResolveInfo info : browserTargets) {
            addUnique(targets, info);
        }
        if (urlStr != null) {
            List<ResolveInfo> queriedOtherBrowsers = queryOtherBrowsers(urlStr);
            for (ResolveInfo info : queriedOtherBrowsers) {
                addUnique(targets, info);
            }
        }
        return sortAndFilter(targets, true);
    }

    /**
     * Sorts the caller's list in place before copying it. The String.compareTo comparison is
     * case-sensitive, so "Zoo" sorts before "apple". Labels are loaded again on every comparison.
     */
    public ArrayList<ResolveInfo> sortAndFilter(List<ResolveInfo> list, boolean hideMyself) {
        ArrayList<ResolveInfo> finalList = new ArrayList<>();
        final PackageManager pm = MainApplication.getInstance().getPackageManager();

        Collections.sort(list, new Comparator<ResolveInfo>() {
            public int compare(ResolveInfo a, ResolveInfo b) {
                return a.loadLabel(pm).toString().compareTo(b.loadLabel(pm).toString());
            }
        });

        for (ResolveInfo info : list) {
            // When hideMyself is true, entries from this package are left out of the result.
            if (hideMyself && info.activityInfo.packageName.equals("com.lanlazo.android.flipbrowser")) {
            }
            else {
                finalList.add(info);
            }
        }
        return finalList;
    }


    // ------------------------------------------------------------------
    // Resolve mode
    // ------------------------------------------------------------------

    public static final class ResolveMode {
        public static final int SEND_TARGET		= 1;
        public static final int VIEW_TARGET		= 2;
        public static final int NONE			= 3;
        private static final int modes[] = { SEND_TARGET, VIEW_TARGET, NONE };

        protected ResolveMode() { }
    };

    /**
     * Search a list of ResolveInfo for one matching the given package and
     * (optionally) class name.  When className is null, only packageName
     * is compared.
     */
    private static ResolveInfo findMatch(List<ResolveInfo> list, String packageName, String className) {
        for (ResolveInfo info : list) {
            if (className == null) {
                if (info.activityInfo.packageName.equals(packageName)) {
                    return info;
                }
            } else {
                if (info.activityInfo.packageName.equals(packageName)
                        && info.activityInfo.name.equals(className)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Search ACTION_VIEW browser activities for a ResolveInfo matching the
     * given package and optional class name.
     * Returns null when no match is found.
     */
    private static ResolveInfo findInBrowserOrUrl(String packageName, String className, String urlStr) {
        // First check the browser targets
        List<ResolveInfo> browserTargets = queryBrowserTargets();
        ResolveInfo found = findMatch(browserTargets, packageName, className);
        if (found != null) return found;

        // Then query with the actual URL (catches apps that
        // register for the URL but are not listed by the
        // www.google.com query)
        if (urlStr != null) {
            List<ResolveInfo> urlBrowsers = queryOtherBrowsers(urlStr);
            return findMatch(urlBrowsers, packageName, className);
        }
        return null;
    }

    /**
     * Search the ACTION_SEND text/plain activity list for a ResolveInfo
     * matching the given package and optional class name.
     * Returns null when no match is found.
     */
    private static ResolveInfo findInSendTargets(String packageName, String className) {
        List<ResolveInfo> sendTargets = querySendTargets();
        return findMatch(sendTargets, packageName, className);
    }

    /**
     * The browser lookup runs first, so an activity that appears in both lists resolves as
     * VIEW_TARGET, never SEND_TARGET.
     */
    public static int resolveMode(String packageName, String className, String urlStr) {
        if (findInBrowserOrUrl(packageName, className, urlStr) != null) {
            return ResolveMode.VIEW_TARGET;
        }
        if (findInSendTargets(packageName, className) != null) {
            return ResolveMode.SEND_TARGET;
        }
        return ResolveMode.NONE;
    }

    /** Find the full ResolveInfo for a given package + class across all targets. */
    public static ResolveInfo findResolveInfo(String packageName, String className) {
        ResolveInfo info = findInBrowserOrUrl(packageName, className, null);
        if (info != null) return info;
        return findInSendTargets(packageName, className);
    }
}

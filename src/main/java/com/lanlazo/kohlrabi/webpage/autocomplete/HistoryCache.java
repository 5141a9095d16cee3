/*
 * Keeps an in-memory, newest-first list of addresses for autocomplete. The list is built once from
 * recent database history plus a bundled list of popular sites. entries is ordered only by
 * timestamp, so two entries with the same timestamp count as one, and nextFreeTime bumps a new
 * entry's time until it is unique. urlTimes maps each stripped url to the timestamp its entry
 * holds. add and remove update both structures together, so a url appears at most once.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.UrlUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public final class HistoryCache {
    public static HistoryCache instance = null;
    /**
     * Maps a stripped url to the timestamp of its entry in entries, which is how add finds the old
     * entry when a url comes in again.
     */
    public HashMap urlTimes;
    public TreeSet<HistoryEntry> entries;

    public HistoryCache() {
        this.urlTimes = new HashMap();
        this.entries = new TreeSet<>(new Comparator() {
            @Override
            public final int compare(final Object o, final Object o2) {
                // Compares the second argument to the first, which gives descending order with the
                // largest timestamp first.
                return Long.compare(((HistoryEntry) o2).timestamp, ((HistoryEntry) o).timestamp);
            }
        });
    }

    public static HistoryCache getInstance() {
        if (HistoryCache.instance == null) {
            // instance is assigned before it is filled, so the nested getInstance calls below
            // return it instead of recursing.
            HistoryCache.instance = new HistoryCache();
            final List<com.lanlazo.kohlrabi.record.db.HistoryEntry> recentHistory = RecordDatabase.getInstance().getRecentHistory();
            for (int i = 0; recentHistory.size() > i; ++i) {
                final com.lanlazo.kohlrabi.record.db.HistoryEntry historyEntry = recentHistory.get(i);
                // Argument order puts the full address first and the stripped one in url,
                // matching what remove looks up.
                getInstance().add(new HistoryEntry(historyEntry.time, historyEntry.url, UrlUtils.getInstance().stripWebPrefix(historyEntry.url), historyEntry.title, true));
            }
            // Popular sites get timestamps from the array length down to 1. With 500 names, index
            // 0 gets 500 and index 499 gets 1, so earlier names sort ahead. Their address and
            // title are null and fromHistory is false.
            final String[] stringArray = MainApplication.getInstance().getResources().getStringArray(R.array.top500sites);
            for (int j = stringArray.length - 1; j >= 0; --j) {
                getInstance().add(new HistoryEntry(stringArray.length - j, null, stringArray[j], null, false));
            }
        }
        return HistoryCache.instance;
    }

    // Finds the first timestamp from the entry's own that is not yet taken in the set.
    private long nextFreeTime(final HistoryEntry historyEntry) {
        long timestamp;
        // contains compares only timestamps, so the other fields passed here do not affect the
        // probe. For example, if 5 and 6 are taken, an entry at 5 ends up at 7.
        for (timestamp = historyEntry.timestamp; this.entries.contains(new HistoryEntry(timestamp, historyEntry.address, historyEntry.url, historyEntry.title, historyEntry.fromHistory)); ++timestamp) {
        }
        return timestamp;
    }

    public final void add(final HistoryEntry historyEntry) {
        final long timestamp = historyEntry.timestamp;
        final String address = historyEntry.address;
        final String url = historyEntry.url;
        final String title = historyEntry.title;
        final boolean fromHistory = historyEntry.fromHistory;
        if (this.urlTimes.containsKey(url)) {
            final long oldTime = (long) this.urlTimes.get(url);
            // An add whose timestamp is older than the stored one for the same url is dropped, so
            // the newest time is kept.
            if (timestamp >= oldTime) {
                // Removal matches on timestamp oldTime only, per the set's comparator.
                this.entries.remove(new HistoryEntry(oldTime, address, url, title, fromHistory));
                this.urlTimes.remove(url);
                // The free time is computed after the old entry is removed, so the slot it held
                // can be reused.
                final long nextFreeTime = this.nextFreeTime(historyEntry);
                this.entries.add(new HistoryEntry(nextFreeTime, address, url, title, fromHistory));
                this.urlTimes.put(url, nextFreeTime);
            }
        } else {
            final long nextFreeTime = this.nextFreeTime(historyEntry);
            this.entries.add(new HistoryEntry(nextFreeTime, address, url, title, fromHistory));
            this.urlTimes.put(url, nextFreeTime);
        }
    }

    public final void remove(String url) {
        // Strips the prefix so the key matches the stripped urls that add stores.
        url = UrlUtils.getInstance().stripWebPrefix(url);
        if (this.urlTimes.containsKey(url)) {
            // This is a linear scan, because entries is ordered by time and not by url.
            Iterator<HistoryEntry> iterator = getInstance().entries.iterator();
            while (iterator.hasNext()) {
                final HistoryEntry historyEntry = iterator.next();
                if (historyEntry.url.equals(url)) {
                    this.entries.remove(historyEntry);
                    this.urlTimes.remove(url);
                    // Breaks right after removing, so the iterator is never advanced after the set
                    // has been modified.
                    break;
                }
            }
        }
    }
}

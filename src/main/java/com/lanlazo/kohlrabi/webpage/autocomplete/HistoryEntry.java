package com.lanlazo.kohlrabi.webpage.autocomplete;

/**
 * In HistoryCache, title holds the full address, url the stripped one, and subtitle the page
 * title.
 */
public final class HistoryEntry {
    boolean fromHistory;
    String subtitle;
    long timestamp;
    String title;
    String url;

    public HistoryEntry(final long timestamp, final String title, final String url, final String subtitle, final boolean fromHistory) {
        this.timestamp = timestamp;
        this.title = title;
        this.url = url;
        this.subtitle = subtitle;
        this.fromHistory = fromHistory;
    }
}

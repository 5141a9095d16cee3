package com.lanlazo.kohlrabi.webpage.autocomplete;

/**
 * In HistoryCache, address holds the full address, url the stripped one, and title the page
 * title.
 */
public final class HistoryEntry {
    boolean fromHistory;
    String title;
    long timestamp;
    String address;
    String url;

    public HistoryEntry(final long timestamp, final String address, final String url, final String title, final boolean fromHistory) {
        this.timestamp = timestamp;
        this.address = address;
        this.url = url;
        this.title = title;
        this.fromHistory = fromHistory;
    }
}

/*
 * A per-day visit tally for one host, written to and read from the SITE table by RecordDatabase.
 */
package com.lanlazo.kohlrabi.record.db;

public final class SiteEntry {
    public final String url;
    public final String title;
    public final String link;
    /**
     * time and number are package-private so insertSite can read them.
     */
    long time;
    int number;

    public SiteEntry(String url, String title, String link, long time) {
        this.url = url;
        this.title = title;
        this.link = link;
        this.time = time;
        // A new tally starts at one visit.
        this.number = 1;
    }

    /**
     * Used for top-site results; time and number stay 0.
     */
    public SiteEntry(String url, String title, String link) {
        this.url = url;
        this.title = title;
        this.link = link;
    }
}

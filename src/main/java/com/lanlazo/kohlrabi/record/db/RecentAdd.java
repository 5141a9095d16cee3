/*
 * One counted visit, holding the twice-decoded URL and its time in milliseconds, for recordVisit's
 * 30-second repeat check.
 */
package com.lanlazo.kohlrabi.record.db;

public final class RecentAdd {
    public final String url;
    public final long time;

    public RecentAdd(String url, long time) {
        this.url = url;
        this.time = time;
    }
}

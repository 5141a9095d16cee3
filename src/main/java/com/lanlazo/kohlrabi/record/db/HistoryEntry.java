/*
 * Holds one HISTORY row: rowId is the table's autoincrement ID, url is unique within the table,
 * and time is whatever the caller stores in TIME.
 */
package com.lanlazo.kohlrabi.record.db;

public final class HistoryEntry {
    public final int rowId;
    public final String url;
    public final String title;
    public final String link;
    public final long time;

    public HistoryEntry(int rowId, String url, String title, String link, long time) {
        this.rowId = rowId;
        this.url = url;
        this.title = title;
        this.link = link;
        this.time = time;
    }

    public HistoryEntry(String url, String title, String link, long time) {
        // -1 marks an entry that was not read from the table; saveHistory never reads rowId.
        this.rowId = -1;
        this.url = url;
        this.title = title;
        this.link = link;
        this.time = time;
    }
}

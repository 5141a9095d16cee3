/*
 * Holds one BOOKMARK row as RecordDatabase reads or writes it. Every field is final except
 * deletion, which is -1 for a live bookmark and 1 for a removal marker kept so a sync can see the
 * removal.
 */
package com.lanlazo.kohlrabi.record.db;

public final class BookmarkEntry {
    public final String url;
    public final String title;
    public final String description;
    public final long time;
    public final String link;
    /**
     * The only mutable field; both shorter constructors leave it at the Java default of 0.
     */
    public int deletion;

    public BookmarkEntry(String url, String title, String description, long time, String link, int deletion) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.time = time;
        this.link = link;
        this.deletion = deletion;
    }

    /**
     * deletion stays 0, which is neither -1 nor 1; RecordDatabase uses this form for rows it has
     * already filtered to live ones.
     */
    public BookmarkEntry(String url, String title, String description, long time, String link) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.time = time;
        this.link = link;
    }

    /**
     * Sets time to 0 and leaves deletion at 0.
     */
    public BookmarkEntry(String url, String title, String description, String link) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.time = 0;
        this.link = link;
    }
}

package com.lanlazo.kohlrabi.record.bookmark;

import com.lanlazo.kohlrabi.util.base.ItemPredicate;

/**
 * One bookmark row. The Matcher given to it decides what a tap does.
 */
public final class BookmarkItem extends ItemPredicate {
    public String url;
    public String title;
    public String description;
    String imageUrl;
    private long timestamp;

    public BookmarkItem(String url, String title, String description, String imageUrl, long timestamp, Matcher matcher) {
        super(matcher);
        this.url = url;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
    }
}

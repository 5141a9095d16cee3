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

    public BookmarkItem(String str, String str2, String str3, String str4, long j, Matcher matcher2) {
        super(matcher2);
        url = str;
        title = str2;
        description = str3;
        imageUrl = str4;
        timestamp = j;
    }
}

/*
 * A list entry holding a video id, which the row holder uses as its cache key, plus the Matcher
 * handed on to ItemPredicate.
 */
package com.lanlazo.kohlrabi.webpage.youtube;

import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class YoutubeItem extends ItemPredicate {
    String videoId;

    public YoutubeItem(String videoId, Matcher matcher) {
        super(matcher);
        this.videoId = videoId;
    }
}

/*
 * Keeps one lazily created, process-wide table from a video id string to its Thumbnail. get only
 * reads, and gives null for an unknown id. getOrCreate stores a fresh empty entry on first use and
 * then returns that same shared object for the id, so callers fill its fields in place.
 */
package com.lanlazo.kohlrabi.webpage.youtube;

import java.util.Hashtable;

public final class ThumbnailCache {
    private static ThumbnailCache instance = null;
    private Hashtable<String, Thumbnail> cache;
    private ThumbnailCache() {
        cache = new Hashtable<>();
    }

    public static ThumbnailCache getInstance() {
        if(instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    public Thumbnail get(String key) {
        // A null key makes Hashtable throw NullPointerException here rather than return null.
        if(cache.containsKey(key) == false) {
            return null;
        }
        return cache.get(key);
    }

    /**
     * Repeated calls with the same key return the same instance, so fields set through one
     * reference are seen by every later get.
     */
    Thumbnail getOrCreate(String key) {
        Thumbnail thumbnail = get(key);
        if(thumbnail == null) {
            thumbnail = new Thumbnail();
            cache.put(key, thumbnail);
        }
        return thumbnail;
    }
}

/*
 * Holds the nested BitmapLruCache class, which declares no fields or methods.
 */
package com.lanlazo.sdk.transfer.util;

/**
 * Holder of the SDK's bitmap cache type.
 */
public final class ImageCache {
    public static final class BitmapLruCache {
    }
}

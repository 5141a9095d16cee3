/*
 * A mutable pair of a video's title and its bitmap, both null until something in this package sets
 * them.
 */
package com.lanlazo.kohlrabi.webpage.youtube;

import android.graphics.Bitmap;

public final class Thumbnail {
    String title = null;
    Bitmap bitmap = null;
}

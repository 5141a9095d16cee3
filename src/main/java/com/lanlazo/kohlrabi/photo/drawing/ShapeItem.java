/*
 * A drawn element placed by a bounding rectangle.
 */
package com.lanlazo.kohlrabi.photo.drawing;

import android.graphics.RectF;

public final class ShapeItem extends DrawItem {
	public RectF bounds;
}

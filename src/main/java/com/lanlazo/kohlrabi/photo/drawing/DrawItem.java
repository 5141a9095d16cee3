/*
 * Base record for one drawn element, holding its mode, size and paint.
 */
package com.lanlazo.kohlrabi.photo.drawing;

import android.graphics.Paint;

public class DrawItem {
	public int mode;
	public int size;
	public Paint paint;
}

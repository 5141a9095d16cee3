/*
 * A drawn text element holding its string, position and paint.
 */
package com.lanlazo.kohlrabi.photo.drawing;

import android.graphics.Paint;
import android.graphics.PointF;

public final class TextItem extends DrawItem {
	
	public String text;
	public PointF position;
	
	public void createPaint(int textColor, int size) {
		Paint resultPaint = new Paint();
		resultPaint.setColor(textColor);
		// Size 0 gives 50-pixel text; size 20 gives 70.
		resultPaint.setTextSize(size + 50);
		paint = resultPaint;
	}
}

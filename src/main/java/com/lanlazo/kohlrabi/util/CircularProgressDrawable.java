/*
 * Draws a progress ring: a full white circle as the track, then an arc in the paint's main color
 * that starts at the top and grows clockwise with progress, a percentage from 0 to 100.
 * onBoundsChange centers a square of the given diameter in the bounds and stores it in arcBounds,
 * which draw reuses for both arcs.
 */
package com.lanlazo.kohlrabi.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Drawable for showing a progress ring
 */
public final class CircularProgressDrawable extends Drawable {
    private Paint paint;
    private final RectF arcBounds = new RectF();
    private float diameter;
    private float strokeWidth;

    /**
     * Percentage of the ring to fill; draw reads it on each call, so a caller changes it and then
     * invalidates the drawable.
     */
    public float progress;

    public CircularProgressDrawable(float diameter, float strokeWidth) {
        this.diameter = diameter;
        this.strokeWidth = strokeWidth;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#6A6DFC"));
        progress=0.0f;
    }

    @Override
    public void draw(Canvas canvas) {
        // Both arcs share one Paint, so the main color is saved before the white track is drawn
        // and restored for the progress arc.
        int mainColor = this.paint.getColor();
        this.paint.setColor(Color.WHITE);
        canvas.drawArc(arcBounds, 0.0f, 360.0f, false, this.paint);
        // For example, a progress of 25 gives 25 * 360 / 100 = 90 degrees, a quarter of the ring.
        float sweepAngle = progress * 360.0f / 100.0f;
        this.paint.setColor(mainColor);
        // Canvas angles start at 3 o'clock, so a start of -90 puts the arc's beginning at 12
        // o'clock.
        canvas.drawArc(arcBounds, -90, sweepAngle, false, this.paint);
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        // Bounds of right 100 and bottom 100 with a diameter of 60 and a stroke of 6 give offsets
        // of 20 and an arc rectangle from 23 to 77, because the stroke is centered on the path and
        // the half-stroke inset keeps it inside the diameter.
        float offsetX = (bounds.right - diameter) / 2, offsetY = (bounds.bottom - diameter) / 2;
        arcBounds.left = offsetX + strokeWidth/2;
        arcBounds.right = offsetX + diameter - strokeWidth/2;
        arcBounds.top = offsetY + strokeWidth/2;
        arcBounds.bottom = offsetY + diameter - strokeWidth/2;
    }
}

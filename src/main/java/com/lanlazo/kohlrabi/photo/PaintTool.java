/*
 * Holds the shared drawing state: a Paint plus the current mode, the mode before the eraser, the
 * color, the stroke width and two flags. initPaint must run before setStrokeWidth, enableEraser or
 * setMode(NONE), because each of these uses paint. Modes are plain int constants from 1 to 5.
 * Choosing NONE turns the Paint into an eraser and records the previous drawing mode.
 */
package com.lanlazo.kohlrabi.photo;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public final class PaintTool {
    public static final class ToolMode {
        public static final int NONE = 1;
        public static final int DRAW = 2;
        public static final int RECT = 3;
        public static final int OVAL = 4;
        public static final int TEXT = 5;
        private static final int[] VALUES = {NONE, DRAW, RECT, OVAL, TEXT};

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared VALUES array.
            return VALUES.clone();
        }

        protected ToolMode() {

        }
    }

    Paint paint;
    int mode = ToolMode.DRAW;
    /**
     * Starts equal to DRAW, so the eraser falls back to DRAW before any other mode is used.
     */
    int previousMode = mode;
    int color = Color.BLACK;
    int strokeWidth = 10;
    boolean textEditable = false;
    boolean stateChanged = false;

    public final void setMode(int mode) {
        if (mode == ToolMode.NONE) {
            enableEraser();
            // Remember the last drawing mode so it can be restored later
            if (this.mode != ToolMode.NONE) {
                previousMode = this.mode;
            }
        }

        this.mode = mode;
    }

    public final void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(this.strokeWidth);
    }

    public final void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setFilterBitmap(true);
    }

    public final void enableEraser() {
        // The CLEAR transfer mode makes strokes clear the pixels they cover to transparent instead
        // of painting color.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
}

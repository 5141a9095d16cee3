/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper),
 * which is not served from Maven Central. Written for this project from its callers, not from the
 * library: only the members PhotoViewerActivity calls. It shows the image fitted into the view with
 * a crop rectangle (the whole image at first) whose edges or body can be dragged, and it crops the
 * full-resolution image to that rectangle for real. The image is decoded at once and the crop
 * result is delivered directly, although the names say "Async".
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class CropImageView extends View {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private Bitmap bitmap;
    /** Crop rectangle in image pixels. */
    private final RectF crop = new RectF();
    private final RectF shown = new RectF();
    private final Paint borderPaint = new Paint();
    private final Paint shadePaint = new Paint();
    private OnCropImageCompleteListener listener;
    private int dragEdges;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * A failed open or decode is swallowed here, leaving bitmap null so nothing is drawn and
     * touches and crop requests do nothing, unlike the library, which reports a load error to its
     * OnSetImageUriCompleteListener.
     */
    public void setImageUriAsync(Uri uri) {
        bitmap = null;
        try {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception ignored) {
        }
        if (bitmap != null) {
            crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    public void getCroppedImageAsync() {
        if (bitmap == null || listener == null) {
            return;
        }
        Rect r = new Rect();
        crop.round(r);
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
        listener.onCropImageComplete(this, new CropResult(cropped));
    }

    /** Fits the image into the view, centred, and returns the image-to-view scale. */
    private float layoutImage() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        shown.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = layoutImage();
        canvas.drawBitmap(bitmap, null, shown, null);
        float l = shown.left + crop.left * scale, t = shown.top + crop.top * scale;
        float r = shown.left + crop.right * scale, b = shown.top + crop.bottom * scale;
        canvas.drawRect(shown.left, shown.top, shown.right, t, shadePaint);
        canvas.drawRect(shown.left, b, shown.right, shown.bottom, shadePaint);
        canvas.drawRect(shown.left, t, l, b, shadePaint);
        canvas.drawRect(r, t, shown.right, b, shadePaint);
        canvas.drawRect(l, t, r, b, borderPaint);
    }

    // bits of dragEdges: 1 left, 2 top, 4 right, 8 bottom; 15 moves the whole rectangle
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float scale = layoutImage();
        float x = (event.getX() - shown.left) / scale, y = (event.getY() - shown.top) / scale;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float slop = 24 * getResources().getDisplayMetrics().density / scale;
                dragEdges = 0;
                if (Math.abs(x - crop.left) < slop) dragEdges |= 1;
                else if (Math.abs(x - crop.right) < slop) dragEdges |= 4;
                if (Math.abs(y - crop.top) < slop) dragEdges |= 2;
                else if (Math.abs(y - crop.bottom) < slop) dragEdges |= 8;
                if (dragEdges == 0 && crop.contains(x, y)) dragEdges = 15;
                lastX = x;
                lastY = y;
                return dragEdges != 0;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                lastX = x;
                lastY = y;
                if (dragEdges == 15) {
                    dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
                    dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
                    crop.offset(dx, dy);
                } else {
                    if ((dragEdges & 1) != 0) crop.left = Math.max(0, Math.min(crop.right - 1, crop.left + dx));
                    if ((dragEdges & 4) != 0) crop.right = Math.min(bitmap.getWidth(), Math.max(crop.left + 1, crop.right + dx));
                    if ((dragEdges & 2) != 0) crop.top = Math.max(0, Math.min(crop.bottom - 1, crop.top + dy));
                    if ((dragEdges & 8) != 0) crop.bottom = Math.min(bitmap.getHeight(), Math.max(crop.top + 1, crop.bottom + dy));
                }
                invalidate();
                return true;
            default:
                dragEdges = 0;
                return true;
        }
    }
}

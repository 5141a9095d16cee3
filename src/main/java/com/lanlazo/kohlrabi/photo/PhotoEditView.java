/*
 * Shows a photo that can be panned and pinch-zoomed, and lets the user annotate it with freehand
 * or eraser paths, rectangles, ovals and text. A Matrix maps image pixels to the view; touch
 * points go back through its inverse, so each finished shape is stored in `items` in image
 * coordinates and stays fixed to the picture as zoom or pan changes. onMeasure sets the starting
 * zoom and translation and decodes the preview bitmap that onDraw paints. The DrawLayer view
 * repaints the stored items plus the live stroke on top. TextInputDialog and TextOverlayView
 * create, edit and drag the current text item, reporting overlay views to the OnEventListener.
 */
package com.lanlazo.kohlrabi.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.photo.drawing.DrawItem;
import com.lanlazo.kohlrabi.photo.drawing.PathItem;
import com.lanlazo.kohlrabi.photo.drawing.ShapeItem;
import com.lanlazo.kohlrabi.photo.drawing.TextItem;
import com.lanlazo.kohlrabi.util.ScreenMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.lanlazo.kohlrabi.photo.PaintTool.ToolMode.*;

public final class PhotoEditView extends View {
    /**
     * A zoom of exactly 1 is what makes onMeasure run its first-time setup; pinches later multiply
     * it.
     */
    private float zoom = 1;
    /**
     * Image-to-view factor. The constructor's value is only read by onMeasure to pick the starting
     * zoom; after that every computeScaledSize call overwrites it with the fit scale for the zoom
     * it was given.
     */
    float imageScale = 0;
    /**
     * viewWidth and viewHeight are recorded in onMeasure; computeScaledSize divides by them, so
     * before measuring every fit scale comes out as 0.
     */
    private int imageWidth, imageHeight, viewWidth, viewHeight;
    private String filePath;
    private ScaleGestureDetector scaleDetector;
    private Matrix matrix = new Matrix();
    private float[] matrixValues = new float[9];
    /**
     * Image-coordinate corners of a rectangle or oval being dragged; startPoint and endPoint hold
     * the same corners in view coordinates for the live preview.
     */
    private PointF mappedEnd = new PointF(), mappedStart = new PointF();
    private PointF center;
    /**
     * Image size at the plain fit scale, set once in onMeasure; ScaleListener multiplies it by
     * zoom to get the displayed size.
     */
    private float fitWidth, fitHeight;
    PointF endPoint = new PointF();
    /**
     * Touch-down point mapped through the inverse matrix, used as the pan origin; downRawPos keeps
     * the screen position for TEXT-mode tap detection.
     */
    private float[] downImagePos = null, downRawPos = null;
    PointF startPoint = new PointF();
    /**
     * The same stroke is kept twice: viewPath in view coordinates for DrawLayer's live preview,
     * imagePath in image coordinates for the stored PathItem.
     */
    Path viewPath = new Path();
    private Path imagePath = new Path();
    List<DrawItem> items = new ArrayList<DrawItem>();
    private boolean isScaling = false, showPreview = false;
    /**
     * isDrawing is true only while a gesture that began inside the image is drawing; stopped makes
     * both touch and pinch handling return early.
     */
    boolean isDrawing, stopped = false;
    PaintTool settings = new PaintTool();
    /**
     * previewBitmap is the whole image decoded once in onMeasure; viewportBitmap is a decoded
     * horizontal band of the image for the current zoom.
     */
    Bitmap previewBitmap;
    Bitmap viewportBitmap;
    ImageLoader imageLoader;
    DrawLayer drawingView;
    TextOverlayView textOverlay;
    OnEventListener listener;

    public PhotoEditView(Context context, String filePath, int imageWidth, int imageHeight, float scale, PointF center) {
        super(context);

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.filePath = filePath;
        this.imageScale = scale;
        this.center = center;

        // Every touch event is also passed to this detector at the end of onTouchEvent, which is
        // how pinches reach ScaleListener.
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        imageLoader = new ImageLoader(getContext(), Uri.fromFile(new File(this.filePath)));
        settings.initPaint();
        matrix = new Matrix();
    }

    public final PaintTool getSetting() {
        return settings;
    }

    public final void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int saveCount = canvas.save();
        float[] fitCenter = getFitCenter();
        float left = getCurrentPosition().left;

        // When the view is taller than the image, the preview bitmap is drawn through the matrix;
        // otherwise a decoded band is drawn unscaled at the fit offset. The band is re-decoded on
        // every frame except during a drawing gesture, which reuses the cached one.
        if (showPreview) {
            if (!isDrawing || viewportBitmap == null)
                viewportBitmap = createViewportBitmap();
            if (getHeight() > imageHeight)
                canvas.drawBitmap(previewBitmap, matrix, null);
            else
                canvas.drawBitmap(viewportBitmap, left, fitCenter[1], null);
            // DrawLayer is redrawn with each frame so the annotations follow the image's current
            // position.
            drawingView.invalidate();
        } else {
            if (isDrawing) {

                if (viewportBitmap == null)
                    viewportBitmap = createViewportBitmap();
                if (getHeight() > imageHeight)
                    canvas.drawBitmap(previewBitmap, matrix, null);
                else
                    canvas.drawBitmap(viewportBitmap, left, fitCenter[1], null);
                drawingView.invalidate();
            } else {
                canvas.drawBitmap(previewBitmap, matrix, null);
                drawingView.invalidate();
            }
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false while stopped declines the gesture, so no further events of it arrive
        // here.
        if (stopped)
            return false;
        final float x = event.getX(), y = event.getY();
        float scale = getScale();

        // Displayed size of the visible band, imageHeight/zoom rows, at the current zoom; the call
        // also refreshes imageScale.
        float[] newSize = computeScaledSize(imageWidth, (int) (imageHeight / this.zoom), this.zoom);
        // Limits for vertical panning: maxY is 0 and minY = newSize[1]/scale - newSize[1], e.g. a
        // band 1000 px tall at matrix scale 2 gives minY = 500 - 1000 = -500. maxX centers the
        // band horizontally.
        final float maxX = (getWidth() - newSize[0]) / 2 / scale, minY = newSize[1] / scale
                - newSize[1], maxY = 0;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downImagePos = mapInverse(x, y);
                downRawPos = new float[] {event.getRawX(), event.getRawY()};

                // Only a touch that lands on the image starts drawing; anything else can only pan.
                if (isPointInside(downImagePos, y, newSize[1])) {
                    isDrawing = true;
                    float[] p = toImageCoords(x, y);
                    // Restores the tool colour in case a previous second finger turned the paint
                    // transparent.
                    settings.paint.setColor(settings.color);
                    switch (settings.mode) {
                        // NONE switches the paint to the eraser and then falls through to start a
                        // path exactly as DRAW does.
                        case NONE:
                            settings.enableEraser();
                        case DRAW:
                            viewPath.reset();
                            viewPath.moveTo(x, y);
                            imagePath.reset();
                            imagePath.moveTo(p[0], p[1]);
                            break;
                        case RECT:
                        case OVAL:
                            // Both corners start at the touch point, so a tap with no movement
                            // yields a zero-size shape.
                            startPoint.set(x, y);
                            endPoint.set(x, y);
                            mappedStart.set(p[0], p[1]);
                            mappedEnd.set(p[0], p[1]);
                            break;
                        default:
                            break;
                    }
                } else
                    isDrawing = false;

                showPreview = false;
                isScaling = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes the live stroke paint transparent while the pinch runs.
                settings.paint.setColor(Color.TRANSPARENT);
                break;
            case MotionEvent.ACTION_UP:
                // showPreview makes onDraw re-decode the viewport band now that the gesture is
                // over.
                showPreview = true;
                isScaling = false;

                DrawItem item = null;
                switch (settings.mode) {
                    case NONE:
                        item = new PathItem();
                        settings.enableEraser();
                        ((PathItem) item).path = imagePath;
                        imagePath = new Path();
                        break;
                    case DRAW:
                        item = new PathItem();
                        ((PathItem) item).path = imagePath;
                        imagePath = new Path();
                        break;
                    case RECT:
                    case OVAL:
                        item = new ShapeItem();
                        ((ShapeItem) item).bounds = toRect(mappedEnd, mappedStart);
                        break;
                    case TEXT:
                        // a short tap opens the text input at the touched position
                        if (Math.abs(event.getRawX() - this.downRawPos[0]) < 25 && Math.abs(event.getRawY() - this.downRawPos[1]) < 25) {
                            // Leaves item null: the TextItem is only added when the dialog's DONE
                            // button is pressed, and no new dialog opens while a text item is
                            // still editable.
                            if (!this.settings.textEditable) {
                                float[] p = toImageCoords(x, y);
                                new TextInputDialog(new PointF(p[0], p[1])).dialog.show();
                            }
                        }
                    default:
                        break;
                }
                // A gesture that did not draw (it started beside the image, or became a pinch)
                // adds no item.
                if (item != null && isDrawing) {
                    // The item keeps a reference to the tool's current Paint; initPaint then
                    // reinitializes the tool's paint before the next stroke.
                    item.mode = settings.mode;
                    item.paint = settings.paint;
                    settings.initPaint();
                    items.add(item);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                showPreview = false;
                // Moves are ignored while a pinch is in progress; ScaleListener handles those.
                if (!scaleDetector.isInProgress()) {
                    float[] p = this.mapInverse(x, y);
                    if (this.isDrawing && isPointInside(p, y, newSize[1])) {

                        // The listener hears onEditStarted once per stateChanged reset, on the
                        // first drawing move in any mode but TEXT; a listener must be set before
                        // drawing starts.
                        if (!settings.stateChanged
                                && settings.mode != PaintTool.ToolMode.TEXT) {
                            settings.stateChanged = true;
                            listener.onEditStarted();
                        }
                        p = toImageCoords(x, y);
                        switch (this.settings.mode) {
                            case NONE:
                            case DRAW:
                                viewPath.lineTo(x, y);
                                imagePath.lineTo(p[0], p[1]);
                                break;
                            case RECT:
                            case OVAL:
                                this.endPoint.set(x, y);
                                this.mappedEnd.set(p[0], p[1]);
                                break;
                            default:
                                break;
                        }
                        invalidate();
                        break;
                    }

                    // Panning only applies when the view is shorter than the image; a drawing
                    // gesture that has moved off the image just redraws and consumes the event.
                    if (getHeight() < imageHeight) {
                        if (isDrawing) {
                            invalidate();
                            return true;
                        }

                        this.isDrawing = false;
                        if (!isScaling) {
                            // The vertical pan is the down-to-current delta mapped through the
                            // matrix and divided by scale, then held in [minY, 0]; e.g. a mapped
                            // delta of -1400 at scale 2 gives -700, clamped to -500, which
                            // postScale turns into a translation of -1000. The horizontal part is
                            // always maxX.
                            float[] translateXY = {
                                    p[0] - downImagePos[0],
                                    p[1] - downImagePos[1]
                            };
                            matrix.mapPoints(translateXY);
                            translateXY[0] = maxX;
                            translateXY[1] /= scale;
                            if (translateXY[1] > maxY)
                                translateXY[1] = maxY;
                            if (translateXY[1] < minY)
                                translateXY[1] = minY;

                            matrix.setTranslate(translateXY[0], translateXY[1]);
                            matrix.postScale(scale, scale);
                            invalidate();
                        }
                    }
                }
                break;
        }

        return scaleDetector.onTouchEvent(event);
    }

    public final void setStop(boolean stop) {
        this.stopped = stop;
    }

    /**
     * Inverse-maps into the matrix's source space, then converts by scale/imageScale; e.g. an
     * inverse point of (100, 50) with matrix scale 2 and imageScale 0.5 becomes (400, 200).
     */
    public final float[] toImageCoords(float x, float y) {
        float[] canvasCoord = this.mapInverse(x, y);
        float scale = this.getScale();
        return new float[] {
                canvasCoord[0] * scale / this.imageScale,
                canvasCoord[1] * scale / this.imageScale
        };
    }

    /**
     * Horizontal test is relative to the inverse-mapped left fit margin and must fall within
     * imageWidth once converted to image pixels; vertical must lie strictly between 0 and maxY.
     */
    private boolean isPointInside(float[] pos, float y, float maxY) {
        float[] centerX = this.mapInverse(this.getFitCenter()[0], y);
        return pos[0] - centerX[0] > 0 && this.imageWidth > (pos[0] - centerX[0])
                * this.getScale() / this.imageScale && pos[1] > 0 && pos[1] < maxY;
    }

    /**
     * Margins that center the visible band in the view at the current zoom; also updates
     * imageScale through computeScaledSize.
     */
    private float[] getFitCenter() {
        float[] newSize = computeScaledSize(imageWidth, (int) (imageHeight / zoom), zoom);
        newSize[0] = (getWidth() - newSize[0]) / 2;
        newSize[1] = (getHeight() - newSize[1]) / 2;
        return newSize;
    }

    // also stores the resulting fit scale in imageScale
    private float[] computeScaledSize(int w, int h, float zoom) {
        float[] result = new float[2];

        float wScale = viewWidth / (imageWidth / zoom);
        float hScale = viewHeight / (imageHeight / zoom);
        float minScale = Math.min(wScale, hScale);
        float scale = minScale;

        result[0] = w * scale;
        result[1] = h * scale;

        imageScale = scale;
        return result;
    }

    private Bitmap createViewportBitmap() {
        // Image row at the top of the screen and the band height; e.g. imageHeight 4000, zoom 2
        // gives a 2000-row band, and a top of 2500 would overrun, so the last band starting at
        // 2000 is decoded instead.
        int top = (int) Math.abs(getCurrentPosition().top / imageScale);
        int height = (int) (imageHeight / zoom);
        if (top + height < imageHeight) {
            return decodeViewport(top, imageWidth, height, zoom);
        } else {
            return decodeViewport(imageHeight - height, imageWidth, height, zoom);
        }
    }

    private Bitmap decodeViewport(int top, int width, int height, float zoom) {
        float[] newSize = computeScaledSize(width, height, zoom);
        // Sample size is the band height over the target height, truncated to an integer, e.g.
        // 2000 / 921.6 gives 2; the decoded region is then scaled to the exact target size.
        // RGB_565 uses two bytes per pixel and has no alpha.
        int scale = (int) (height / newSize[1]);

        Rect r = new Rect(0, top, width, height + top);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = imageLoader.decoder.decodeRegion(r, options);
        return Bitmap.createScaledBitmap(bitmap, (int) newSize[0], (int) newSize[1], true);
    }

    /**
     * Image bounds mapped through the matrix, i.e. where the whole image currently sits on screen.
     */
    final RectF getCurrentPosition() {
        RectF r = new RectF();
        r.set(0, 0, imageWidth, imageHeight);
        matrix.mapRect(r);
        return r;
    }

    /**
     * Matrix.invert leaves the target untouched when the matrix is singular, so points then pass
     * through the identity unchanged.
     */
    private float[] mapInverse(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {
                x, y
        };
        inverse.mapPoints(p);
        return p;
    }

    /**
     * Every scale applied to the matrix in this class uses equal x and y factors, so MSCALE_X
     * stands for both.
     */
    private float getScale() {
        float[] m = new float[9];
        matrix.getValues(m);
        return m[Matrix.MSCALE_X];
    }

    // offset that brings a translation back into the allowed range
    private static float clampOffset(float orig, float max, float total) {
        float min, maxOffset;

        if (total <= max) {
            maxOffset = max - total;
            min = 0;
        } else {
            min = max - total;
            maxOffset = 0;
        }
        if (orig < min)
            return -orig + min;
        else if (orig > maxOffset)
            return -orig + maxOffset;

        return 0;
    }

    /**
     * Orders two opposite corners dragged in any direction, e.g. bottomDown (10,20) and topLeft
     * (50,80) give (10,20,50,80); when the x or y values are equal, the last branch is taken.
     */
    static RectF toRect(PointF topLeft, PointF bottomDown) {
        if (bottomDown.x < topLeft.x && bottomDown.y > topLeft.y)
            return new RectF(bottomDown.x, topLeft.y, topLeft.x, bottomDown.y);
        else if (bottomDown.x < topLeft.x && bottomDown.y < topLeft.y)
            return new RectF(bottomDown.x, bottomDown.y, topLeft.x, topLeft.y);
        else if (bottomDown.x > topLeft.x && bottomDown.y > topLeft.y)
            return new RectF(topLeft.x, topLeft.y, bottomDown.x, bottomDown.y);
        else
            return new RectF(topLeft.x, bottomDown.y, bottomDown.x, topLeft.y);
    }

    /**
     * Draws the items in list order on a canvas DrawLayer has already moved and scaled into image
     * coordinates.
     */
    public final void drawItems(Canvas c) {
        for (DrawItem item : items) {
            switch (item.mode) {
                case DRAW:
                case NONE:
                    c.drawPath(((PathItem) item).path, item.paint);
                    break;
                case RECT:
                    c.drawRect(((ShapeItem) item).bounds, item.paint);
                    break;
                case OVAL:
                    c.drawOval(((ShapeItem) item).bounds, item.paint);
                    break;
                case TEXT:
                    if (((TextItem) item).text != null) {
                        Paint paint = item.paint;
                        PointF position = ((TextItem) item).position;
                        String[] strs = ((TextItem) item).text.split("\n");
                        for (int i = 0; i < strs.length; i++) {
                            // Line i's baseline sits at y + (|ascent| + descent)(i + 1) - descent;
                            // with ascent -30 and descent 8 that is y+30, then y+68. The
                            // first-line form gives the same value.
                            if (i == 0)
                                c.drawText(strs[i], position.x, position.y + Math.abs(paint.ascent()) * (i + 1), paint);
                            else
                                c.drawText(strs[i], position.x, position.y + ((Math.abs(paint.ascent()) + paint.descent()) * (i + 1) - paint.descent()), paint);
                        }

                        // After a text item, textOverlay is laid over textOverlay.item using the
                        // same formula its constructor uses: image position times imageScale plus
                        // the image's screen offset.
                        int textWidth = textOverlay.getTextWidth();
                        int textHeight = textOverlay.getTextHeight();

                        RectF imagePos = getCurrentPosition();
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(textWidth, textHeight);
                        params.leftMargin = (int) (textOverlay.item.position.x * imageScale + imagePos.left);
                        params.topMargin = (int) (textOverlay.item.position.y * imageScale + imagePos.top);
                        textOverlay.setLayoutParams(params);
                    }
                    break;
            }
        }

    }

    public final DrawLayer getDrawingView() {
        return drawingView;
    }

    /**
     * Separate annotation view on its own hardware layer, drawn over the photo.
     */
    final class DrawLayer extends View {
        public DrawLayer(Context context) {
            super(context);
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int saveCount = canvas.save();
            RectF r = getCurrentPosition();
            float left, top;
            // Stored items are in image coordinates, so the canvas is moved to the image's screen
            // origin and scaled by imageScale first.
            canvas.translate((left = r.left), (top = r.top));
            canvas.scale(imageScale, imageScale);
            drawItems(canvas);
            canvas.restore();

            // The live stroke uses view coordinates, so it is drawn after restore. Its width is
            // scaled for display and then reset, e.g. width 10 at imageScale 0.5 shows as 5 px
            // while the stored paint keeps 10.
            if (isDrawing) {
                int stroke = settings.strokeWidth;
                Paint paint = settings.paint;
                paint.setStrokeWidth(stroke * imageScale);
                switch (settings.mode) {
                    case DRAW:
                        canvas.drawPath(viewPath, paint);
                        break;
                    case RECT:
                        canvas.drawRect(toRect(endPoint, startPoint), paint);
                        break;
                    case OVAL:
                        canvas.drawOval(toRect(endPoint, startPoint), paint);
                        break;
                    case NONE:
                        // The NONE (eraser) stroke is previewed with a transparent colour.
                        paint.setColor(Color.TRANSPARENT);
                        canvas.drawPath(viewPath, paint);
                        break;
                }
                paint.setStrokeWidth(stroke);
            }

            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * The host is told when the first edit starts and receives the TextOverlayView when it is
     * created or removed.
     */
    public interface OnEventListener {
        void onEditStarted();

        void onOverlayAdded(View v);

        void onOverlayRemoved(View v);
    }

    /**
     * A position opens it for a new text item; an existing TextItem opens it pre-filled, with the
     * cursor at the end.
     */
    final class TextInputDialog {
        AlertDialog dialog;
        EditText editText;
        private View dialogView;
        PointF position;
        TextItem item;

        public TextInputDialog(PointF pos) {
            position = pos;
            buildDialog();
        }

        public TextInputDialog(TextItem item) {
            this.item = item;
            buildDialog();
            editText.setText(item.text);
            editText.setSelection(item.text.length());
        }

        private void buildDialog() {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.dialog_text, null);
            editText = (EditText) dialogView.findViewById(R.id.et_text);
            dialog = new AlertDialog.Builder(getContext())
                    .setView(dialogView)
                    .setPositiveButton("DONE", new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            // Non-empty text either adds a new TextItem with the tool's colour and
                            // stroke width plus its overlay, marking text as editable, or updates
                            // the edited item and its overlay size. Empty text removes the current
                            // editable text item and its overlay.
                            if (editText.getText().length() != 0) {
                                if (TextInputDialog.this.item == null) {
                                    TextItem newItem = new TextItem();
                                    newItem.mode = PaintTool.ToolMode.TEXT;
                                    newItem.position = position;
                                    newItem.text = editText.getText().toString();
                                    newItem.createPaint(settings.color, settings.strokeWidth);
                                    items.add(newItem);
                                    textOverlay = new TextOverlayView(getContext(), newItem);

                                    listener.onOverlayAdded(textOverlay);
                                    settings.textEditable = true;

                                } else {
                                    textOverlay.setText(editText.getText().toString());
                                    item.text = editText.getText().toString();

                                }
                                drawingView.invalidate();
                            } else
                                if (settings.textEditable) {
                                removeTextOverlay();
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Hit area sized and placed over the current text item: dragging it moves the item, and a long
     * press in TEXT mode reopens the dialog.
     */
    final class TextOverlayView extends View {
        private PointF touchOffset = new PointF();
        TextItem item;
        private float downRawX, downRawY;
        private boolean isClick = true;

        public TextOverlayView(Context context, TextItem item) {
            super(context);
            this.item = item;
            setText(item.text);
            RectF imagePos = getCurrentPosition();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getTextWidth(), getTextHeight());
            params.leftMargin = (int) (item.position.x * imageScale + imagePos.left);
            params.topMargin = (int) (item.position.y * imageScale + imagePos.top);
            setLayoutParams(params);

            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (settings.mode == PaintTool.ToolMode.TEXT) {
                        // isClick is cleared once the finger moves past 25 px, so a drag does not
                        // open the dialog.
                        if (isClick)
                            new TextInputDialog(TextOverlayView.this.item).dialog.show();
                    }
                    return false;
                }

            });


        }

        /**
         * Width is the widest line from measureText; height is (|ascent| + descent) per line, e.g.
         * 3 lines with ascent -30 and descent 8 give 114. Both are in the item paint's unscaled
         * units.
         */
        public final void setText(String text) {
            String[] strs = text.split("\n");
            float maxWidth = 0, maxHeight = (Math.abs(item.paint.ascent()) + item.paint.descent()) * strs.length;
            for (String str : strs) {
                float width = item.paint.measureText(str);
                maxWidth = maxWidth < width ? width : maxWidth;
            }
            textWidth = (int) maxWidth;
            textHeight = (int) maxHeight;
        }

        private int textWidth, textHeight;

        /**
         * Multiplied by imageScale to get on-screen size.
         */
        final int getTextWidth() {
            return (int) (textWidth * imageScale);
        }

        final int getTextHeight() {
            return (int) (textHeight * imageScale);
        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            if (settings.mode == PaintTool.ToolMode.TEXT) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isClick = true;
                    touchOffset.set(event.getX(), event.getY());
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (Math.abs(event.getRawX() - downRawX) > 25 || Math.abs(event.getRawY() - downRawY) > 25)
                        isClick = false;

                    // The overlay follows the raw finger position minus the grab offset and the
                    // content's top offset, and the same screen point converted to image
                    // coordinates becomes the item's new position.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                    params.leftMargin = (int) (event.getRawX() - touchOffset.x);
                    params.topMargin = (int) (event.getRawY() - ScreenMetrics.getInstance().getContentTopOffset() - touchOffset.y);
                    this.setLayoutParams(params);

                    float[] mappingPos = toImageCoords(event.getRawX() - touchOffset.x,
                                                       event.getRawY() - ScreenMetrics.getInstance().getContentTopOffset() - touchOffset.y);
                    item.position = new PointF(mappingPos[0], mappingPos[1]);

                    drawingView.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Resets isClick at the end of each gesture so the next long press can open
                    // the dialog.
                    isClick = true;
                }
            }
            return super.onTouchEvent(event);
        }
    }

    public final void resetTool() {
        // Leaving TEXT mode while a text item is editable removes that item and its overlay.
        if (this.settings.mode != PaintTool.ToolMode.TEXT) {
            if (this.settings.textEditable) {
                this.removeTextOverlay();
            }
        }

        if (this.settings.mode == PaintTool.ToolMode.NONE) {
            this.viewPath.reset();
        } else {
            this.settings.paint.setXfermode(null);
        }

    }

    /**
     * Needs textOverlay to be set. Clearing textEditable lets the next TEXT-mode tap open a new
     * dialog.
     */
    public final void removeTextOverlay() {
        settings.textEditable = false;
        items.remove(textOverlay.item);
        listener.onOverlayRemoved(textOverlay);
        drawingView.invalidate();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the first measure, while zoom is still 1, does the setup below; later passes just
        // record the spec sizes.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (zoom == 1) {
            int width = this.imageWidth, height = this.imageHeight;


            viewWidth = resolveSize(width, widthMeasureSpec);
            viewHeight = resolveSize(height, heightMeasureSpec);

            float wScale = (float) viewWidth / width;
            float hScale = (float) viewHeight / height;
            float minScale = Math.min(wScale, hScale);
            // Starting zoom is the larger of image size times the constructor's scale over view
            // size, e.g. width 2000, scale 1.5, view 1000 gives 3.
            zoom = Math.max((imageWidth * imageScale / viewWidth),
                    (imageHeight * imageScale / viewHeight));

            float dx = viewWidth - (width * minScale);
            float dy = viewHeight - (height * minScale);

            // Called to refresh imageScale for the new zoom; its result is then overwritten with
            // the centering offsets.
            float[] moveToCenter = computeScaledSize(width, height, zoom);

            moveToCenter[0] = viewWidth / imageScale / 2 - center.x;
            moveToCenter[1] = viewHeight / imageScale / 2 - center.y;
            matrix.setScale(zoom, zoom);
            matrix.postTranslate(moveToCenter[0] * imageScale, moveToCenter[1] * imageScale);

            dx /= 2;
            dy /= 2;
            // Halving dx and dy and then doubling them cancels out, so fitWidth is width *
            // minScale and fitHeight is height * minScale.
            fitWidth = viewWidth - dx * 2;
            fitHeight = viewHeight - dy * 2;

            previewBitmap = decodeViewport(0, width, height, 1);

            // From zoom 2 up, onDraw starts with a decoded band instead of the whole preview.
            if (zoom >= 2)
                showPreview = true;
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public final boolean onScale(ScaleGestureDetector detector) {

            if (stopped)
                return false;

            // A pinch ends any drawing gesture, so its ACTION_UP stores nothing.
            isDrawing = false;
            isScaling = true;
            if (getHeight() < imageHeight) {
                float scaleFactor = detector.getScaleFactor(), saveZoom = zoom;
                float appliedFactor = 1;
                zoom *= scaleFactor;
                // A rejected step keeps the old zoom and leaves appliedFactor at 1. Steps are
                // rejected when zooming in past imageScale 3.5, or when zoom would drop below 1;
                // e.g. zoom 1.8 times 0.5 is 0.9, so zoom stays 1.8.
                if (imageScale > 3.5f && scaleFactor > 1)
                    zoom = saveZoom;
                else if (imageScale < 0 && scaleFactor < 1 || zoom < 1)
                    zoom = saveZoom;
                else
                    appliedFactor = scaleFactor;

                // While the scaled image still fits the view in either dimension, zoom pivots on
                // the view center; otherwise it pivots on the fingers.
                if (fitWidth * zoom <= viewWidth || fitHeight * zoom <= viewHeight)
                    matrix.postScale(appliedFactor, appliedFactor, viewWidth / 2, viewHeight / 2);
                else
                    matrix.postScale(appliedFactor, appliedFactor, detector.getFocusX(), detector.getFocusY());

                invalidate();

                // keep the image inside the view after scaling
                matrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X], y = matrixValues[Matrix.MTRANS_Y];
                // Refreshes imageScale for the new zoom before the clamp.
                computeScaledSize(imageWidth, imageHeight, zoom);
                float widthParam = fitWidth * zoom, heightParam = fitHeight * zoom;

                float widthOffset = clampOffset(x, viewWidth, widthParam), heightOffset = clampOffset(y, viewHeight, heightParam);
                if (widthOffset != 0 || heightOffset != 0) {
                    matrix.postTranslate(widthOffset, heightOffset);
                    invalidate();
                }
            }
            return true;
        }
    }

}

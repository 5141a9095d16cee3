/*
 * Shows an image file, whose path arrives in the starting intent, in a zoomable view and lets the
 * user draw on it, crop it, share it or copy it to the public Downloads directory. The file at
 * that path is the working copy: applying a drawing or a crop overwrites it in place and reloads
 * the zoomable view from it, while saving copies it out and then deletes it. The mode field moves
 * between preview, draw and crop, and each tool button only acts from preview, so only one tool
 * layout is shown at a time. Writing a drawing and saving run on a worker thread and report back
 * through a main-thread Handler, and the saving flag blocks the tool buttons, sharing and back
 * presses meanwhile.
 */
package com.lanlazo.kohlrabi.photo;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.RecordActivity;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ShareLauncher;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.webpage.download.DownloadHelper;
import com.lanlazo.kohlrabi.webpage.share.ShareAppPopup;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoViewerActivity extends AppCompatActivity {

    SubsamplingScaleImageView scaleImageView;
    ImageView colorButton;
    ImageView eraserButton;
    ImageView saveButton;
    ProgressWheel progressWheel;
    Menu optionsMenu;

    FrameLayout imageFrame;
    FrameLayout modeFrame;
    FrameLayout textFrame;
    LinearLayout cropLayout;
    CropImageView cropImageView;
    LinearLayout drawToolLayout;
    PhotoEditView drawView;

    /**
     * Path of the working image; it is read by every mode, overwritten by draw and crop, copied
     * and deleted by saveImage, and onResume starts RecordActivity once it no longer exists.
     */
    String imagePath;
    /**
     * Size handed to PhotoEditView when draw mode starts; it defaults to the screen size when the
     * intent carries none, and a completed crop replaces it with the cropped bitmap's size.
     */
    int imageWidth;
    int imageHeight;
    /**
     * True from the start of saveImage until its copy fails; while set, the draw and crop buttons,
     * sharing and back presses do nothing.
     */
    boolean saving = false;
    /**
     * Set once a drawing or crop has been written over the working file; back in preview then
     * shows the unsaved-changes dialog instead of closing at once.
     */
    boolean cropped = false;

    /**
     * One of the three MODE_ constants; only MODE_PREVIEW lets a tool start, and onBackPressed
     * picks its behaviour from it.
     */
    int mode = 0;
    static final int MODE_PREVIEW = 0;
    static final int MODE_DRAW = 1;
    static final int MODE_CROP = 2;

    /**
     * The crop view loads the current working file each time it opens, so it includes any earlier
     * drawing or crop; leaving does not reload the preview, since crop completion already did.
     */
    private void setCropMode(boolean enabled) {
        if(enabled) {
            File file = new File(imagePath);
            cropImageView.setImageUriAsync(Uri.fromFile(file));
            imageFrame.setVisibility(View.GONE);
            modeFrame.setVisibility(View.GONE);
            cropLayout.setVisibility(View.VISIBLE);
            mode = MODE_CROP;
        }else {
            imageFrame.setVisibility(View.VISIBLE);
            modeFrame.setVisibility(View.VISIBLE);
            cropLayout.setVisibility(View.GONE);
            mode = MODE_PREVIEW;
        }
        // MODE_CROP is passed rather than the new mode so updateMenu checks the crop layout's
        // visibility just set: save and share hide on entry and return on exit.
        updateMenu(optionsMenu, MODE_CROP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        Intent intent = getIntent();
        imagePath = intent.getStringExtra("PATH");
        // Without WIDTH and HEIGHT extras the image is assumed to be screen-sized.
        imageWidth = intent.getIntExtra("WIDTH", ScreenMetrics.getInstance().getScreenWidth());
        imageHeight = intent.getIntExtra("HEIGHT", ScreenMetrics.getInstance().getScreenHeight());

        textFrame = (FrameLayout) findViewById(R.id.frame_text);
        TextView cancelButton = (TextView) findViewById(R.id.tv_cancel);
        TextView doneButton = (TextView) findViewById(R.id.tv_done);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.removeTextOverlay();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first confirmed text counts as an edit, which switches the save icon through
                // onEditStarted; the text is then fixed and its editing overlay removed along with
                // the cancel and done bar.
                if(!drawView.settings.stateChanged) {
                    drawView.settings.stateChanged = true;
                    drawView.listener.onEditStarted();
                }
                drawView.settings.textEditable = false;
                drawView.listener.onOverlayRemoved(drawView.textOverlay);
            }
        });

        imageFrame = (FrameLayout) findViewById(R.id.frame_image);
        scaleImageView = (SubsamplingScaleImageView) findViewById(R.id.iv_web_page);
        scaleImageView.setImage(ImageSource.uri(imagePath));
        modeFrame = (FrameLayout) findViewById(R.id.frame_mode);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressWheel.bringToFront();

        // DRAW MODE

        ImageView drawModeButton = (ImageView) findViewById(R.id.iv_draw_mode);
        drawModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Draw mode needs the zoomable view loaded because setDrawMode copies its current
                // scale and center into the editor.
                if (mode == MODE_PREVIEW && !saving && scaleImageView.isReady()) {
                    drawToolLayout.setVisibility(View.VISIBLE);
                    setDrawMode(true);
                }
            }
        });

        drawToolLayout = (LinearLayout) findViewById(R.id.draw_tool);
        ImageView drawCloseButton = (ImageView) findViewById(R.id.iv_draw_close);
        drawCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tool button does nothing while drawView reports stopped, which covers the
                // time after the save button starts writing.
                if(!drawView.stopped) setDrawMode(false);
            }
        });

        colorButton = (ImageView) findViewById(R.id.iv_color);
        eraserButton = (ImageView) findViewById(R.id.iv_eraser);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!drawView.stopped) showColorPicker();
            }
        });
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(drawView.stopped) return;
                // The size dialog edits drawView's shared settings; confirming marks the eraser
                // icon as selected and lets resetTool take up the settings.
                new SizeDialog(v.getContext(), drawView.getSetting(), new SizeDialog.SizeCallback() {
                    @Override
                    public void onConfirm() {
                        eraserButton.setImageResource(R.drawable.eraser_chack);
                        colorButton.setImageResource(R.drawable.editpencil);
                        drawView.resetTool();
                    }
                }).dialog.show();
            }
        });
        saveButton = (ImageView) findViewById(R.id.iv_save);
        saveButton.setImageResource(R.drawable.check);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written unless an edit has been made; a text overlay still open is
                // discarded rather than drawn into the image.
                if(!drawView.getSetting().stateChanged || drawView.stopped) return;

                if(drawView.getSetting().textEditable) drawView.removeTextOverlay();
                // cropped marks the file as changed for onBackPressed, and recycling the zoomable
                // view releases its image memory before the full bitmap is decoded.
                cropped = true;
                drawView.setStop(true);

                scaleImageView.recycle();

                Uri uri = Uri.fromFile(new File(imagePath));
                // No disk cache plus a signature from the current time gives each request a new
                // cache key, so a version written by an earlier save is not served from Glide's
                // cache; ARGB_8888 keeps full colour for the PNG output.
                Glide.with(v.getContext()).load(uri).asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontTransform()
                        .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .into(new SimpleTarget<Bitmap>(){
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                final Bitmap destBitmap = resource;
                                progressWheel.setVisibility(View.VISIBLE);

                                // Draw the edit layer onto the image in horizontal strips
                                Canvas destCanvas = new Canvas(destBitmap);
                                // The edits are composed in 16 strips so each temporary bitmap is
                                // about a sixteenth of the image. Example: height 1000 gives h =
                                // (1000 + 15) / 16 = 63, strips start at 0, 63 … 945, and the last
                                // one covers rows 945 to 1007, past the end, where drawing is
                                // clipped.
                                int bunch = 16;
                                int h = (destBitmap.getHeight() + bunch - 1)/bunch;
                                for(int i = 0; i < bunch; i++) {
                                    int heightY = h*i;
                                    Bitmap temp = Bitmap.createBitmap(destBitmap.getWidth(), h, Bitmap.Config.ARGB_8888);
                                    Canvas tempCanvas = new Canvas(temp);
                                    // Shifting the strip canvas up by heightY makes drawItems'
                                    // output for rows heightY to heightY + h land at the strip's
                                    // top; the strip is then drawn back down at heightY.
                                    tempCanvas.translate(0, -heightY);
                                    drawView.drawItems(tempCanvas);
                                    destCanvas.drawBitmap(temp, 0, heightY, null);
                                    temp.recycle();
                                }

                                // Created inside the Glide callback, which runs on the main
                                // thread, so handleMessage runs there and may touch views.
                                final Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        // Reloads the zoomable view from the rewritten file, hides
                                        // progress and leaves draw mode, which removes the editor
                                        // views.
                                        scaleImageView.setImage(ImageSource.uri(imagePath));
                                        progressWheel.setVisibility(View.GONE);
                                        setDrawMode(false);
                                        super.handleMessage(msg);
                                    }
                                };
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // saveBitmap recycles destBitmap, so nothing may draw it
                                        // after this line.
                                        saveBitmap(destBitmap, imagePath);
                                        handler.sendMessage(new Message());
                                    }
                                }).start();
                            }
                        });
            }
        });

        // CROP MODE

        ImageView cropModeButton = (ImageView) findViewById(R.id.iv_crop_mode);
        cropModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike draw mode, cropping does not wait for the zoomable view, since the crop
                // view loads the file itself.
                if (mode == MODE_PREVIEW && !saving) {
                    setCropMode(true);
                }
            }
        });

        cropLayout = (LinearLayout) findViewById(R.id.linear_crop);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // The crop result overwrites the working file on the main thread, then the preview
                // reloads and the stored size follows the crop so a later draw session uses it.
                cropped = true;
                Bitmap cropped = result.getBitmap();
                saveBitmap(cropped, imagePath);
                scaleImageView.setImage(ImageSource.uri(imagePath));
                imageWidth = cropped.getWidth();
                imageHeight = cropped.getHeight();
                setCropMode(false);
            }
        });

        ImageView cropButton = (ImageView) findViewById(R.id.iv_crop);
        ImageView cropCloseButton = (ImageView) findViewById(R.id.iv_close);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cropping runs asynchronously and ends in the completion listener above.
                cropImageView.getCroppedImageAsync();
            }
        });
        cropCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropMode(false);
            }
        });
    }

    /**
     * Builds a new PhotoEditView on each entry, laid over the hidden zoomable view with the same
     * scale and center, and on exit recycles its bitmaps and removes its views; the color picker
     * opens as soon as draw mode starts.
     */
    final void setDrawMode(boolean enabled) {
        if(enabled) {
            colorButton.setImageResource(R.drawable.editpencil_chack);
            eraserButton.setImageResource(R.drawable.eraser);
            scaleImageView.setVisibility(View.GONE);

            drawView = new PhotoEditView(this, imagePath, imageWidth, imageHeight, scaleImageView.getScale(), scaleImageView.getCenter());
            showColorPicker();
            // Index 1 puts the editor above the frame's first child; its draw layer is added last,
            // on top, so progressWheel is raised again below to stay visible.
            imageFrame.addView(drawView, 1);
            imageFrame.addView(drawView.drawingView = drawView.new DrawLayer(drawView.getContext()));

            drawToolLayout.setVisibility(View.VISIBLE);
            saveButton.setImageResource(R.drawable.check);
            drawView.setOnEventListener(new PhotoEditView.OnEventListener() {
                @Override
                public void onEditStarted() {
                    // A different save icon shows there is now an edit that the save button will
                    // write.
                    saveButton.setImageResource(R.drawable.checksymbol);
                }
                @Override
                public void onOverlayAdded(View overlayView) {
                    // Text overlays live in imageFrame while textFrame shows the cancel and done
                    // buttons for them.
                    textFrame.setVisibility(View.VISIBLE);
                    imageFrame.addView(overlayView);
                }
                @Override
                public void onOverlayRemoved(View overlayView) {
                    textFrame.setVisibility(View.GONE);
                    imageFrame.removeView(overlayView);
                }
            });
            progressWheel.bringToFront();
            mode = MODE_DRAW;
        }else {
            // Bitmaps are recycled and nulled because this editor is dropped; an open text overlay
            // goes through the same removal path as the done button.
            if(drawView.previewBitmap != null) {
                drawView.previewBitmap.recycle();
                drawView.previewBitmap = null;
            }
            if(drawView.viewportBitmap != null) {
                drawView.viewportBitmap.recycle();
                drawView.viewportBitmap = null;
            }
            if(drawView.settings.textEditable) {
                drawView.listener.onOverlayRemoved(drawView.textOverlay);
            }
            imageFrame.removeView(drawView.getDrawingView());
            imageFrame.removeView(drawView);
            // INVISIBLE rather than GONE keeps the tool bar's space in the layout, and updateMenu
            // treats it as hidden.
            drawToolLayout.setVisibility(View.INVISIBLE);
            scaleImageView.setVisibility(View.VISIBLE);
            mode = MODE_PREVIEW;
        }
        // MODE_DRAW is passed so updateMenu checks the draw tool bar just shown or hidden.
        updateMenu(optionsMenu, MODE_DRAW);
    }

    final void showColorPicker() {
        // Both callbacks act on drawView's shared settings, so the picker must only open while
        // draw mode holds a drawView.
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, drawView.getSetting(), new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onApply() {
                colorButton.setImageResource(R.drawable.editpencil_chack);
                eraserButton.setImageResource(R.drawable.eraser);
                drawView.resetTool();
            }
            @Override
            public void onTextEnabled() {
                // Re-creates the text paint with the chosen color and width and sets the text
                // again so the overlay picks it up, then redraws the draw layer.
                drawView.textOverlay.item.createPaint(drawView.settings.color, drawView.settings.strokeWidth);
                drawView.textOverlay.setText(drawView.textOverlay.item.text);
                drawView.drawingView.invalidate();
            }
        });
        colorPickerDialog.dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing working file sends the user to RecordActivity; NEW_TASK with SINGLE_TOP reuses
        // an instance already on top.
        if(!new File(imagePath).exists()) {
            Intent intent = new Intent(this, RecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_save:
                saveImage();
                break;
            case R.id.action_share:
                if(!saving) {
                    ShareAppPopup shareAppPopup = new ShareAppPopup(this, "Share", ShareAppPopup.ShareTarget.IMAGE, null, false, new ShareAppPopup.OnAppSelectedListener() {
                        @Override
                        public void onAppSelected(final ResolveInfo resolveInfo) {
                            Uri uri;
                            if (Build.VERSION.SDK_INT >= 24) {
                                uri = FileProvider.getUriForFile(PhotoViewerActivity.this, getApplication().getPackageName() + ".fileprovider", new File(imagePath));
                            } else {
                                uri = Uri.fromFile(new File(imagePath));
                            }
                            ShareLauncher.getInstance().sendImageTo(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name, uri);
                        }
                    });
                    shareAppPopup.show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private static boolean isVisible(View view) {
        return (view.getVisibility() == View.VISIBLE);
    }
    /**
     * mode names which tool layout to check, not necessarily the current mode: for MODE_PREVIEW
     * both items stay visible, while for draw or crop both follow whether that layout is visible.
     * Example: after setCropMode(true) shows cropLayout, save and share both become hidden.
     */
    final void updateMenu(Menu menu, int mode) {
        boolean save = true;
        boolean share = true;

        // Both items are hidden while the tool bar of the given mode is shown
        switch(mode) {
            case MODE_DRAW:
                save = !isVisible(drawToolLayout);
                share = save;
                break;
            case MODE_CROP:
                save = !isVisible(cropLayout);
                share = save;
                break;
        }

        menu.findItem(R.id.action_share).setVisible(share);
        menu.findItem(R.id.action_save).setVisible(save);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so mode switches can update the menu later without waiting for the next prepare
        // call.
        optionsMenu = menu;
        updateMenu(menu, mode);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until saving ends.
        if(saving) return;

        UnsavedChangesDialog.DiscardCallback discardCallback = null;
        boolean isMenuMode = false;
        switch(mode) {
            case MODE_PREVIEW:
                isMenuMode = true;
                // Discarding from preview deletes the working file before closing; the dialog's
                // save option runs saveImage instead.
                discardCallback = new UnsavedChangesDialog.DiscardCallback() {
                    @Override
                    public void onDiscard() {
                        File file = new File(imagePath);
                        file.delete();
                        finish();
                    }
                };
                break;
            case MODE_DRAW:
                discardCallback = new UnsavedChangesDialog.DiscardCallback() {
                    @Override
                    public void onDiscard() {
                        setDrawMode(false);
                    }
                };
                break;
            case MODE_CROP:
                discardCallback = new UnsavedChangesDialog.DiscardCallback() {
                    @Override
                    public void onDiscard() {
                        setCropMode(false);
                    }
                };
                break;
        }


        UnsavedChangesDialog unsavedDialog = new UnsavedChangesDialog(this, discardCallback, isMenuMode);
        if(isMenuMode) {
            if(mode != MODE_PREVIEW) return;
            unsavedDialog.saveCallback = new UnsavedChangesDialog.SaveCallback() {
                @Override
                public void onSave() {
                    saveImage();
                }
            };
            // With nothing written to the working file, back leaves without asking.
            if(!cropped) {
                super.onBackPressed();
                return;
            }
        }else if(mode == MODE_DRAW && !drawView.getSetting().stateChanged) {
            setDrawMode(false);
            return;
        }

        unsavedDialog.dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the working image to Downloads, deletes the working file, then toasts the new path
     * and finishes. A copy that fails keeps the file and the screen and clears saving. The saving
     * flag makes repeated calls return early.
     */
    private void saveImage() {
        if(saving) return;

        saving = true;
        progressWheel.setVisibility(View.VISIBLE);

        final android.os.Handler handler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressWheel.setVisibility(View.GONE);

                String result = msg.getData().getString("Path");
                // A failed copy keeps the working file and this screen, so the image can be saved
                // again.
                if (result == null) {
                    saving = false;
                    Toast.makeText(PhotoViewerActivity.this, StringResources.getInstance().getString(R.string.toast_capture_save_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PhotoViewerActivity.this, StringResources.getInstance().getFormattedString(R.string.toast_capture_save, result), Toast.LENGTH_SHORT).show();

                    finish();
                }
                super.handleMessage(msg);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(imagePath);
                // Only an existing file is copied, and only then is a message posted back. The
                // file is removed only once the copy is written.
                if(file.exists()) {
                    String result = saveScreenshot();
                    if(result != null) file.delete();

                    Message messageToUI = new Message();
                    Bundle data = new Bundle();
                    data.putString("Path", result);
                    messageToUI.setData(data);
                    handler.sendMessage(messageToUI);
                }
            }
        }).start();
    }

    /**
     * Writes a lossless PNG, where the quality value of 100 has no effect, and returns whether it
     * was written. A failed write or an exception returns false, yet the path is still scanned and
     * the bitmap is always recycled, so callers must not draw the bitmap after this call.
     */
    static boolean saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return written;
        } catch (Exception ignored){
            return false;
        }finally {
            DownloadHelper.getInstance().scanFile(path);
            bitmap.recycle();
        }
    }

    /**
     * Decodes the working image and writes it as "Screenshot <time>.png" in the public Downloads
     * directory, returning that path, or null if it could not be written.
     */
    private String saveScreenshot() {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The timestamp goes only to the second, so two saves in the same second get the same name
        // and the second write replaces the first file.
        String path = String.valueOf(downloadDir)
                + "/Screenshot " + TimeUtil.getInstance().formatNow("yyyyMMdd-HHmmss") + ".png";

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        return saveBitmap(bitmap, path) ? path : null;
    }
}

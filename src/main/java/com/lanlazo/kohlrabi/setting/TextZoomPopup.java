/*
 * The whole dialog is built in the constructor: a vertical layout with a percent label over a seek
 * bar, where a progress of p stands for 50 + 10p percent. The label follows the bar through its
 * change listener. getPercent does the conversion for both the label and the OK button. show only
 * displays the dialog that is already built.
 */
package com.lanlazo.kohlrabi.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;

/**
 * Picks the web pages' text zoom, 50% to 200% in steps of 10. OK stores it as "textZoomPercent"
 * (read by PageWebView) and then calls the listener; cancel changes nothing.
 */
public final class TextZoomPopup {
    static final int MIN_PERCENT = 50;
    static final int STEP_PERCENT = 10;

    AlertDialog dialog;
    SeekBar seekBar;

    public TextZoomPopup(Context context, final OnConfirmListener listener) {
        int padding = ScreenMetrics.getInstance().dpToPx(24);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        final TextView percentView = new TextView(context);
        percentView.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(percentView);

        seekBar = new SeekBar(context);
        // Max is (200 - 50) / 10 = 15 steps, so progress 0 is 50% and 15 is 200%.
        seekBar.setMax((200 - MIN_PERCENT) / STEP_PERCENT);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                percentView.setText(getPercent() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The stored value is turned back into a step by integer division. 100 gives 5, and an
        // off-step value such as 125 gives 7, shown as 120%. Values outside 50 to 200 are clamped
        // by the seek bar.
        int percent = AppSettings.getInstance().getInt("textZoomPercent", 100);
        seekBar.setProgress((percent - MIN_PERCENT) / STEP_PERCENT);
        // Set directly because setProgress fires the listener only when the progress changes; a
        // stored 50% leaves it at 0.
        percentView.setText(getPercent() + "%");
        layout.addView(seekBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringResources.getInstance().getString(R.string.setting_item_text_zoom_title));
        builder.setView(layout);
        builder.setPositiveButton(StringResources.getInstance().getString(R.string.text_zoom_popup_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the value on the bar at the moment OK is pressed, then calls the listener,
                // which must not be null.
                AppSettings.getInstance().putInt("textZoomPercent", getPercent());
                listener.onConfirm();
            }
        });
        builder.setNegativeButton(StringResources.getInstance().getString(R.string.text_zoom_popup_cancel), null);
        dialog = builder.create();
    }

    final int getPercent() {
        return MIN_PERCENT + seekBar.getProgress() * STEP_PERCENT;
    }

    /**
     * The dialog is built once. Showing it again keeps the last bar position, even after a cancel,
     * not the stored value.
     */
    public final void show() {
        dialog.show();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}

/*
 * Builds a dialog where the user chooses a palette color, a stroke width and a drawing mode, and
 * writes the choices into a PaintTool only when the apply button is pressed. The constructor does
 * all the wiring. It seeds the draft fields selectedColor, strokeWidth and mode from the tool,
 * then attaches listeners to the palette grid, slider and radio buttons that change only those
 * fields. Apply copies the fields into the tool, dismisses the dialog and notifies the listener.
 * Close dismisses without touching the tool. The dialog is created here but not shown.
 */
package com.lanlazo.kohlrabi.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;

import java.util.ArrayList;

public final class ColorPickerDialog {
    AlertDialog dialog;
    PaintTool paintTool;
    /**
     * Draft values edited by the widgets, and copied into paintTool only on apply.
     */
    int selectedColor;
    int strokeWidth;
    int mode;
    ColorPickerListener listener;
    ImageView preview;
    private Context context;
    private View dialogView;

    public ColorPickerDialog(Context context, PaintTool paintTool, ColorPickerListener listener) {
        this.context = context;
        this.paintTool = paintTool;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_color, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(dialogView);
        dialog = builder.create();

        // Starting from the tool's color means that applying without picking a swatch keeps the
        // current color.
        selectedColor = this.paintTool.color;

        strokeWidth = this.paintTool.strokeWidth;

        // In eraser mode, preselect the mode that was active before it
        if (paintTool.mode == PaintTool.ToolMode.NONE) {
            // The eraser (NONE) has no radio button, so the dialog shows the mode recorded before
            // the eraser. If the user applies, the tool leaves eraser mode for that mode.
            mode = paintTool.previousMode;
        } else {
            mode = paintTool.mode;
        }

        RecyclerView colorRecyclerView = (RecyclerView) dialogView.findViewById(R.id.rv_color);
        // Six columns match the six entries in each palette row, so each grid row shows one row of
        // the color table.
        GridLayoutManager layoutManager = new GridLayoutManager(this.context, 6);
        colorRecyclerView.setLayoutManager(layoutManager);
        colorRecyclerView.setAdapter(new ColorAdapter());

        Button close = (Button) dialogView.findViewById(R.id.btn_close);
        Button apply = (Button) dialogView.findViewById(R.id.btn_ok);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.this.dialog.dismiss();
            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.this.paintTool.color = selectedColor;
                // The new color is applied to the tool's Paint as well as to its field, because
                // strokes are drawn with the Paint. Like setStrokeWidth, this needs
                // paintTool.initPaint to have run.
                ColorPickerDialog.this.paintTool.paint.setColor(ColorPickerDialog.this.paintTool.color);
                ColorPickerDialog.this.paintTool.setStrokeWidth(strokeWidth);
                ColorPickerDialog.this.paintTool.setMode(mode);
                ColorPickerDialog.this.dialog.dismiss();
                // The dialog is dismissed first and then the listener is told. onTextEnabled, when
                // it is called, always comes after onApply.
                ColorPickerDialog.this.listener.onApply();

                // Text input is signalled only when text mode is chosen and the tool allows
                // editing text. Text mode alone does not trigger it.
                if (mode == PaintTool.ToolMode.TEXT && ColorPickerDialog.this.paintTool.textEditable) {
                    ColorPickerDialog.this.listener.onTextEnabled();
                }
            }
        });

        final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar);
        // The slider covers widths 0 to 100, so a width of 0 can be chosen.
        seekBar.setMax(100);
        seekBar.setProgress(strokeWidth);

        final TextView sizeView = (TextView) dialogView.findViewById(R.id.tv_size);
        sizeView.setText(String.valueOf(strokeWidth));

        // The listener is attached after the initial progress and label are set, so that setup
        // does not go through it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (sizeView != null) {
                    sizeView.setText(String.valueOf(progress));
                    // Every progress change, from the user or not, overwrites the draft width. The
                    // label shows the same number.
                    strokeWidth = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radio_group);
        RadioButton drawRadio = (RadioButton) dialogView.findViewById(R.id.radio_draw);
        RadioButton rectRadio = (RadioButton) dialogView.findViewById(R.id.radio_rect);
        RadioButton ovalRadio = (RadioButton) dialogView.findViewById(R.id.radio_oval);
        RadioButton textRadio = (RadioButton) dialogView.findViewById(R.id.radio_text);

        // A mode outside DRAW, RECT, OVAL and TEXT leaves every radio button unchecked. In that
        // case mode keeps its value unless the user picks one.
        switch (mode) {
            case PaintTool.ToolMode.DRAW:
                drawRadio.setChecked(true);
                break;
            case PaintTool.ToolMode.RECT:
                rectRadio.setChecked(true);
                break;
            case PaintTool.ToolMode.OVAL:
                ovalRadio.setChecked(true);
                break;
            case PaintTool.ToolMode.TEXT:
                textRadio.setChecked(true);
                break;
            default:
                break;
        }

        // Attached after the preselection above, so only later changes of the checked button
        // update mode.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_draw:
                        mode = PaintTool.ToolMode.DRAW;
                        break;
                    case R.id.radio_rect:
                        mode = PaintTool.ToolMode.RECT;
                        break;
                    case R.id.radio_oval:
                        mode = PaintTool.ToolMode.OVAL;
                        break;
                    case R.id.radio_text:
                        mode = PaintTool.ToolMode.TEXT;
                        break;
                    default:
                        break;
                }
            }
        });

        preview = (ImageView) dialogView.findViewById(R.id.iv_color);
        // The preview starts with the tool's current color and is repainted by each swatch click.
        preview.setBackgroundColor(selectedColor);
    }

    /**
     * Callbacks for the apply button: onApply after every apply, onTextEnabled only in the
     * editable text case.
     */
    public interface ColorPickerListener {
        void onApply();

        void onTextEnabled();
    }

    /**
     * Holds one swatch button. Its color field is set in onBindViewHolder.
     */
    private final class ColorViewHolder extends RecyclerView.ViewHolder {
        Button button;
        int color;

        public ColorViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.btn_color);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads color at click time, so a recycled holder reports the color
                    // of the position it is currently bound to.
                    selectedColor = color;
                    preview.setBackgroundColor(color);
                }
            });
        }
    }

    private final class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Integer> colors = new ArrayList<>();

        private ColorAdapter() {
            loadColors();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
            return new ColorViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ColorViewHolder) holder).color = colors.get(position);
            ((ColorViewHolder) holder).button.setBackgroundColor(colors.get(position));
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }

        /**
         * Fills the adapter's list in row-major order, giving 9 rows of 6, or 54 colors, in the
         * same order as the grid cells.
         */
        private void loadColors() {
            String[][] arrColor = {
                    {"#822111", "#AC2B16", "#CC3A21", "#E66550", "#EFA093", "#F6C5BE"}
                    , {"#A46A21", "#CF8933", "#EAA041", "#FFBC6B", "#FFD6A2", "#FFE6C7"}
                    , {"#AA8831", "#D5AE49", "#F2C960", "#FCDA83", "#FCE8B3", "#FEF1D1"}
                    , {"#076239", "#0B804B", "#149E60", "#44B984", "#89D3B2", "#B9E4D0"}
                    , {"#1A764D", "#2A9C68", "#3DC789", "#68DFA9", "#A0EAC9", "#C6F3DE"}
                    , {"#1C4587", "#285BAC", "#3C78D8", "#6D9EEB", "#A4C2F4", "#C9DAF8"}
                    , {"#41236D", "#653E9B", "#8E63CE", "#B694E8", "#D0BCF1", "#E4D7F5"}
                    , {"#83334C", "#B65775", "#E07798", "#F7A7C0", "#FBC8D9", "#FCDEE8"}
                    , {"#000000", "#434343", "#666666", "#999999", "#CCCCCC", "#EFEFEF"}
            };

            // The bound of 9 is the number of rows in arrColor. Each row's own length sets how
            // many entries are read from it.
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < arrColor[i].length; j++) {
                    colors.add(Color.parseColor(arrColor[i][j]));
                }
            }
        }
    }
}

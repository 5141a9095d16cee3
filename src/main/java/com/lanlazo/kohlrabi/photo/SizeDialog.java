/*
 * Shows a stroke-width picker for a PaintTool. A seek bar from 0 to 100 starts at the tool's
 * current strokeWidth, and a label tracks every change. The chosen value is held in size and
 * reaches the tool only on OK, which also resets the tool's mode to NONE, dismisses the dialog and
 * then fires the callback. Close dismisses without touching the tool. Nothing in this class calls
 * show(), so the caller must show dialog itself.
 */
package com.lanlazo.kohlrabi.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;

public final class SizeDialog {
	
	public static interface SizeCallback{
		void onConfirm();
	}
	
	int size;
	PaintTool options;
	SizeCallback callback;
	private Context context;
	private View view;
	AlertDialog dialog;
	
	public SizeDialog(Context context, PaintTool options, SizeCallback callback) {
		this.context = context;
		this.options = options;
		this.callback = callback;
		LayoutInflater layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = layoutInflater.inflate(R.layout.dialog_size, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(view);
		dialog = builder.create();
		// The listener is attached only after setProgress, so size keeps the tool's raw width even
		// when the bar clamps. For example, a width of 150 shows the bar at 100 and the label at
		// 150, and OK without dragging writes back 150.
		this.size = options.strokeWidth;
		final SeekBar sizeSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		sizeSeekBar.setMax(100);
		sizeSeekBar.setProgress(size);
		final TextView sizeText = (TextView) view.findViewById(R.id.tv_size);
		sizeText.setText(String.valueOf(size));
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int curValue, boolean fromUser) {
				if(sizeText != null){
					sizeText.setText(String.valueOf(curValue));
					size = curValue;
				}
			}
		});
		
		Button okButton = (Button) view.findViewById(R.id.btn_ok);
		Button closeButton = (Button) view.findViewById(R.id.btn_close);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The width is stored before dismissal and the callback runs last, so onConfirm
				// sees the new width and mode.
				SizeDialog.this.options.setMode(PaintTool.ToolMode.NONE);
				SizeDialog.this.options.setStrokeWidth(size);
				dialog.dismiss();
				SizeDialog.this.callback.onConfirm();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling leaves options unchanged; any dragged value in size is discarded with
				// the dialog.
				dialog.dismiss();
			}
		});
	}

}

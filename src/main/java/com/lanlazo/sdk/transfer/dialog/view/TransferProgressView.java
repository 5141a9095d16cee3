/*
 * Progress view for a running transfer: a bar, a "transferred / total" size line, a file count and
 * a state line. TransferDialog creates it and writes to its public fields.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.util.FileUtils;
import com.lanlazo.sdk.transfer.task2.TransferTask;

public class TransferProgressView extends LinearLayout {
	public static TransferProgressView create(LayoutInflater inflater, OnClickListener onClick) {
		// A null inflater gives null, and TransferDialog then cancels.
		if(inflater == null) return null;
		TransferProgressView ret = (TransferProgressView) inflater.inflate(R.layout.ts_dialog_progress, (ViewGroup) null);

		// Initialize Callback
		ret.findViewById(R.id.cancel).setOnClickListener(onClick);

		// Assigned from the inflated layout; TransferDialog sets the progress bar, file count and
		// state line directly.
		ret.progressBar = (ProgressBar) ret.findViewById(R.id.progress);
		ret.fileSizeView = (TextView) ret.findViewById(R.id.textFileSize);
		ret.fileCountView = (TextView) ret.findViewById(R.id.textFileCount);
		ret.stateView = (TextView) ret.findViewById(R.id.textState);

		return ret;
	}
	public ProgressBar progressBar;
	private TextView fileSizeView;
	public TextView fileCountView;
	public TextView stateView;
	/**
	 * Formats both byte counts with FileUtils.formatSize. It is called once at start and again on
	 * each progress event.
	 */
	public final void updateProgress(TransferTask transfer) {
		fileSizeView.setText(String.format("%s / %s", FileUtils.formatSize(transfer.getTransferredBytes()), FileUtils.formatSize(transfer.totalBytes)));
	}

	public TransferProgressView(Context context) {
		super(context);
	}

	public TransferProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TransferProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

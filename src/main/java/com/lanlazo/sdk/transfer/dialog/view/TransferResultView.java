/*
 * Builds the final view of a transfer from the finished task. It shows the transferred size and
 * file count, the send or receive label, and either a completed mark or an error message chosen
 * from the task's cancel flags and result code. Done runs the supplied listener.
 */
package com.lanlazo.sdk.transfer.dialog.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.common.ApiTask;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.util.FileUtils;
import com.lanlazo.sdk.transfer.task2.TransferTask;

public class TransferResultView extends LinearLayout {
	public static TransferResultView create(LayoutInflater inflater, final TransferTask task, OnClickListener onClick)
	{
		// A null inflater gives null.
		if(inflater == null) return null;
		TransferResultView view = (TransferResultView) inflater.inflate(R.layout.ts_dialog_result, (ViewGroup) null);

		// Initialize Callback
		view.findViewById(R.id.done).setOnClickListener(onClick);

		TextView fileSizeView = (TextView) view.findViewById(R.id.textFileSize);
		TextView resultView = (TextView) view.findViewById(R.id.textResult);
		TextView stateView = (TextView) view.findViewById(R.id.textState);
		ImageView checkView = (ImageView) view.findViewById(R.id.markCompleted);

		// sdk_files_info receives the formatted transferred bytes and the file count.
		fileSizeView.setText(String.format(view.getContext().getString(R.string.sdk_files_info), FileUtils.formatSize(task.getTransferredBytes()), task.fileCount));
		if(task.peer.isSending()) {
			stateView.setText(R.string.send);
		} else {
			stateView.setText(R.string.receive);
		}

		// Only STATE_FINISHED_SUCCESS shows the check mark and the completed text; any other
		// status uses the highlight colour and an error message.
		if(task.status == ApiTask.STATE_FINISHED_SUCCESS) {
			checkView.setVisibility(VISIBLE);
			resultView.setText(R.string.completed);
		} else {
			checkView.setVisibility(INVISIBLE);
			resultView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.viewHighlight));
			// Stays null when no specific message applies, which selects the generic message
			// below.
			Integer messageId = null;
			// Order matters: isCancelledByOpponent is checked before cancelled, and the result code only
			// after both.
			if(task.isCancelledByOpponent()) {
				messageId = R.string.other_party_canceled;
			} else if(task.cancelled) {
				messageId = R.string.canceled;
			} else switch(task.resultCode) {
				case 524: messageId = R.string.sdk_transfer_error_bypeer; break;
				case 532: messageId = R.string.sdk_message_invalid_key; break;
				case 533: messageId = R.string.sdk_invalid_download_path; break;
				case 534: messageId = R.string.sdk_storage_full; break;
			}
			if(messageId != null) {
				resultView.setText(messageId);
			} else {
				resultView.setText(String.format(view.getContext().getString(R.string.sdk_transfer_error_with_code), task.resultCode));
			}
		}
		return view;
	}
	public TransferResultView(Context context) {
		super(context);
	}

	public TransferResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TransferResultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

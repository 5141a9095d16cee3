/*
 * Base dialog for a transfer UI. It cannot be closed by back or outside touch, and any cancel()
 * releases the running transfer through the SDK's transfer manager. TransferListener bridges the
 * task loop to the dialog. On start it runs the subclass hook, keeps the task, and registers
 * transferCallback, which swaps in and updates a progress view. On finish it shows a result view
 * when appropriate and reports a TransferStatus snapshot to statusListener.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.TransferModes;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.TransferEvents;
import com.lanlazo.sdk.transfer.type.TransferState;
import com.lanlazo.sdk.transfer.dialog.view.TransferProgressView;
import com.lanlazo.sdk.transfer.dialog.view.TransferResultView;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;

public class TransferDialog extends Dialog {
    /**
     * Set when the loop starts; set to null on finish and in releaseTransfer. A non-null value
     * means a transfer that cancelling should stop.
     */
    protected TransferTask transfer;
    /**
     * Cancel buttons in the key and progress views go through the confirmation alert rather than
     * cancelling directly.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmCancel();
        }
    };
    TransferProgressView progressView;
    /**
     * Registered on the task through onTaskAttached in TransferListener.onStarted.
     */
    private TransferTask.ProgressListener transferCallback = new TransferTask.ProgressListener() {
        @Override
        public final void onStarted(TransferTask task) {
            progressView = TransferProgressView.create((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), clickListener);
            if (progressView != null) {
                setContentView(progressView);
                // The bar's maximum is the task's progress scale, and onProgress sets
                // progressPercent against that scale.
                progressView.progressBar.setMax(TransferTask.getProgressScale());
                progressView.updateProgress(task);

                // Initialize file count, peer string
                TextView fileCountView = progressView.fileCountView;
                fileCountView.setText(String.format(progressView.getResources().getString(R.string.file_count), task.fileCount));
                TextView peerView = progressView.stateView;
                // The state line shows the send or receive label, depending on the task's peer
                // direction.
                peerView.setText(progressView.getContext().getString(task.peer.isSending() ? R.string.send : R.string.receive));
            } else {
                cancel();
            }
        }

        @Override
        public void onProgress(final TransferTask transfer, int scale, int progress, int previous, final TransferModes.TransferItem f) {
            // Reads the task's own fields for both the size text and the bar.
            progressView.updateProgress(transfer);
            progressView.progressBar.setProgress(transfer.progressPercent);
        }
    };
    /**
     * If set, it receives a TransferStatus on every finish, whether or not the dialog is still
     * showing.
     */
    public TransferEvents.ResultListener statusListener;

    /**
     * Asks the manager to cancel and drops the reference, so a second call does nothing.
     */
    protected final void releaseTransfer() {
        if (transfer != null) {
            TransferSdk.getInstance().transferManager.cancelTransfer(transfer);
            transfer = null;
        }
    }

    public TransferDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected final void showToast(int resid) {
        Toast.makeText(getContext(), resid, Toast.LENGTH_LONG).show();
    }

    protected void onTransferAttached(TaskLoop loop) {
    }

    /**
     * OK calls cancel(), whose listener releases the transfer; the negative button only closes the
     * alert and leaves the transfer running.
     */
    protected final void confirmCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.activity_message_cancel_transfer);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before a subclass's own onCreate code, since SendDialog calls super first, so the
        // SDK is initialised before its loader uses TransferSdk.getInstance().
        TransferSdk.initialize(getContext().getApplicationContext());
        // With both disabled, the dialog closes only through explicit cancel() or dismiss() calls.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((TransferDialog) dialog).releaseTransfer();
            }
        });
    }

    protected final class TransferListener extends TaskLoop.TaskListener {
        @Override
        public final void onFinished(TaskLoop loop) {
            super.onFinished(loop);
            // Cleared first so that a later cancel does not try to cancel a finished task.
            transfer = null;
            final TransferDialog dlg = TransferDialog.this;
            TransferTask t = (TransferTask) loop;
            // The result view replaces the current one only if the dialog is still showing and
            // either the loop has no result or the first file had started; otherwise the current
            // view stays.
            if (dlg.isShowing() && (!loop.hasResult() || t.firstFileStarted)) {
                dlg.progressView = null;
                // Done calls dismiss() rather than cancel(), so the cancel listener does not run.
                TransferResultView resultView = TransferResultView.create((LayoutInflater) dlg.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), t, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
                dlg.setContentView(resultView);
            }

			if(statusListener != null) {
				TransferTask transferTask = (TransferTask)loop;
				TransferStatus status = new TransferStatus(transferTask);
				statusListener.onResult(status);
			}
        }

        @Override
        public final void onStarted(TaskLoop loop) {
            super.onStarted(loop);
            onTransferAttached(loop);
            // The loop is cast to TransferTask, so this listener must only be attached to
            // TransferTask loops.
            transfer = (TransferTask) loop;
            transfer.onTaskAttached(transferCallback);
        }
    }

	/**
	 * Snapshot of a finished task. Direction is GAMMA for an upload to server, ALPHA for any other
	 * send, and BETA for a receive. Category is LOW for success with files, MAX for success with
	 * zero files, MEDIUM when cancelled, and HIGH otherwise. Counts are filled only when listReady
	 * is set and files is non-null.
	 */
	private static final class TransferStatus implements TransferEvents.ProgressSource {
		private final int direction;
		private final int category;
		private int pendingCount = 0;
		private int totalCount = 0;
		private int errorCount = 0;
		public TransferStatus(TransferTask task) {

			if(task.peer.isSending()) {
				direction = task.peer == TransferState.UPLOAD_TO_SERVER ? TransferEvents.Kind.GAMMA : TransferEvents.Kind.ALPHA;
			} else {
				direction = TransferEvents.Kind.BETA;
			}

			if(task.status == ApiTask.STATE_FINISHED_SUCCESS) {
				category = task.fileCount > 0 ? TransferEvents.Level.LOW : TransferEvents.Level.MAX;
			} else if(task.cancelled) {
				category = TransferEvents.Level.MEDIUM;
			} else {
				category = TransferEvents.Level.HIGH;
			}

			if(task.listReady)
			{
				TransferModes.TransferItem[] files = task.files;
				if(files != null) {
					totalCount = files.length;
					for(TransferModes.TransferItem entry : files) {
						if(!entry.isCompleted()) pendingCount ++;
						if(entry.hasError()) errorCount ++;
					}
				}
			}
		}

		/**
		 * Returns the direction value computed in the constructor.
		 */
		@Override
		public int getProgress() {
			return this.direction;
		}
	}
}

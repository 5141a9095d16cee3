/*
 * Shows a "generating key" layout, loads the given Uris into file items on a background task, and
 * starts a direct send from the main thread. The send is refused if no item is valid or if the
 * total size exceeds the limit. Once the transfer's loop starts, the key message it posts replaces
 * the layout with a TransferKeyView. The progress and result views are then handled by
 * TransferDialog.
 */
package com.lanlazo.sdk.transfer.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.lanlazo.common.FileModels;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.TransferCore;
import com.lanlazo.sdk.transfer.dialog.view.TransferKeyView;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SendDialog extends TransferDialog {
	/**
	 * Must be set before show(), because onCreate reads it; if it is null, a posted cancel closes
	 * the dialog at once. It is cleared when the loaded result reaches the main thread.
	 */
	public Uri[] uris;
	/**
	 * Holds the valid loaded items that were handed to sendDirect. It is only assigned on the main
	 * thread, and only when the list is non-empty.
	 */
	private List<FileModels.FileItem> items;
	/**
	 * Registered on the transfer loop in onTransferAttached. A null view, from a null inflater or
	 * an empty key, cancels the dialog instead of showing a blank one.
	 */
	private TransferTask.MessageObserver keyListener = new TransferTask.MessageObserver() {
		@Override
		public void onMessage(String key) {
			// A 6-character key is split into two groups, e.g. "123456" becomes "123 456"; keys of
			// any other length are shown unchanged.
			if(key.length() == 6) {
				key = String.format("%s %s", key.substring(0, 3), key.substring(3, 6));
			}
			final TransferKeyView keyView = TransferKeyView.create((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), key, clickListener);
			if(keyView != null) {
				setContentView(keyView);
			} else {
				cancel();
			}
		}
	};
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ts_dialog_generating_key);
		// Copies the current attributes so that only width and height change: full width, height
		// fitted to content.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is handled on ACTION_UP, so one press opens one confirmation; other keys
				// and ACTION_DOWN return false and keep default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					confirmCancel();
					return true;
				}
				return false;
			}
		});
		// Stays null only when uris is null.
		Runnable loader = null;
		// An empty list goes to the loader too, which refuses it with its message once shown; a
		// cancel() from here, before show() has finished, would leave the dialog open, so with no
		// list it is posted.
		if (uris != null) {
			loader = new TransferItemLoader(uris);
		}
		if(loader == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public final void run() {
					cancel();
				}
			});
			return;
		}
		// Runs the loader on a DEFAULT task from TransferCore, off the main thread; the loader
		// posts its result back.
		TransferCore.instance.create(TransferCore.TaskType.DEFAULT).execute(loader);
	}

	private final class TransferItemLoader implements Runnable {
        private final Parcelable[] uriArray;
        final File[] files = null;

        /**
         * Elements are cast to Uri in run(), so every entry must be a Uri.
         */
        public TransferItemLoader(Parcelable[] uriArray) {
            this.uriArray = uriArray;
        }

        @Override
        public final void run() {
            final List<FileModels.FileItem> loaded;
            if (files != null) {
                loaded = new ArrayList<FileModels.FileItem>(files.length);
                for (File file : files) {
					SdkTransferManager.LocalFileItem item = new SdkTransferManager.LocalFileItem(file);
                    if (item.isValid()) {
                        loaded.add(item);
                    }
                }
            } else if (uriArray != null) {
                loaded = new ArrayList<FileModels.FileItem>(uriArray.length);
                for (Parcelable p : uriArray) {
                    Uri uri = (Uri)p;
					// Each Uri becomes a LocalFileItem resolved with the dialog's context. Items
					// failing isValid() are dropped, so input with no valid entry ends as an empty
					// list and takes the failure branch below.
					SdkTransferManager.LocalFileItem item = new SdkTransferManager.LocalFileItem(getContext(), uri);
                    if (item.isValid()) {
                        loaded.add(item);
                    }
                }
            } else {
                loaded = null;
            }
            // The result is handled on the main thread because isShowing, toasts and content
            // changes must run there.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    uris = null;
                    // A dialog cancelled while its files loaded starts no transfer.
                    if (!isShowing()) return;
                    if (loaded != null && !loaded.isEmpty()) {
                        items = loaded;
                        // Sizes are summed as a long to avoid overflow. For example, three 8 GB
                        // files total 24 GB, which is above 21474836480 (20 × 1024³), so a toast
                        // is shown and the dialog is cancelled.
                        long total = 0;
                        for (FileModels.FileItem item : items) {
                            total += item.getSize();
                        }
                        if (total > 21474836480L) { // 20GB
                            showToast(R.string.sdk_file_max);
                            cancel();
                        } else {
							// The new TransferListener's onStarted calls onTransferAttached, which
							// is what attaches keyListener.
							TransferSdk.getInstance().transferManager.sendDirect(items, new TransferListener(), SdkTransferManager.UiMode.UI_MODE_DIALOG);
                        }
                    } else {
                        showToast(R.string.sdk_send_action_failed);
                        cancel();
                    }
                }
            });
        }
    }

	public SendDialog(Context context, int theme) {
		super(context, theme);
	}
	/**
	 * Called from TransferListener.onStarted before the transfer field is set; the observer lets
	 * key messages from the loop swap in the key view.
	 */
	@Override
	protected final void onTransferAttached(TaskLoop loop)
	{
		super.onTransferAttached(loop);
		loop.addObserver(keyListener);
	}
}

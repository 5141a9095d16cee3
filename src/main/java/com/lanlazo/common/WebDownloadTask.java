/*
 * Downloads one file from a plain web URL through the receive-task flow, with no key lookup. The
 * inner state object makes a new ParallelBatchTransfer each time it enters "transfer" mode.
 * onError runs the whole download: it names the file after the URL path, reuses or creates the
 * single ReceiveItem, and runs the batch. A progress reporter publishes the item list to the
 * listener on the first progress callback.
 */
package com.lanlazo.common;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.sdk.common.request.TransferRequest;
import com.lanlazo.device.DeviceNetwork;
import com.lanlazo.transfer.http.BatchTransfer;
import com.lanlazo.transfer.http.ParallelBatchTransfer;
import com.lanlazo.transfer.http.HttpStatusException;
import com.lanlazo.util.DocumentFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class WebDownloadTask extends ReceiveTask {
	final class WebTransferState extends TransferRequest {
		public WebTransferState() {
			super(WebDownloadTask.this.context, WebDownloadTask.this.key);
			mode = "transfer";
		}

		@Override
		public final void setState(String mode) {
			this.mode = mode;
			if ("transfer".equals(this.mode)) {
                this.transfer = new ParallelBatchTransfer(WebDownloadTask.this.context);
			}
		}
	}
	
	private String downloadUrl;
	
	public WebDownloadTask(Context context, String downloadUrl) {
		this(context, downloadUrl, null);
	}
	
	public WebDownloadTask(Context context, String downloadUrl, Uri saveUri) {		
		super(context, "Download", saveUri); // dummy key
		this.downloadUrl = downloadUrl;
		resumeEnabled = false;
	}

	@Override
	protected final TransferRequest createState(String key) {
		return new WebTransferState();
	}
	
	private final class ProgressReporter extends TransferModes.Reporter {
		boolean reported = false;
		
		protected ProgressReporter(TransferRequest transferState) {
			super(transferState);
		}

		@Override
		public final void onFileProgress(URL url, Uri uri, long progress, long total, int retryCount) throws FileNotFoundException {
			if (!reported) {
				// publish the item list once, on the first progress callback
				WebDownloadTask.this.updateState(10, 2574, WebDownloadTask.this.items);
				WebDownloadTask.this.updateState(100, 25604, WebDownloadTask.this.items[0]);
				reported = true;
			}
			super.onFileProgress(url, uri, progress, total, retryCount);
		}
	}
	
	@Override
	protected final boolean receiveFiles(TransferRequest transferState, String action, DeviceNetwork network) {
		return false;
	}
	
	@Override
	protected final void onError(TransferRequest transferState) throws TaskException {
		prepareTransfer();

        if (isFinished()) {
            transferState.setState("complete");
        } else {
            transferState.setState("transfer");
        }

		if (transferState.mode.equals("transfer")) {
			URL url;
			try {
				url = new URL(downloadUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// A download URL that cannot be parsed reaches the listener as a protocol error.
				throw new TaskException(ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
			}

			if (items == null) {
				items = new ReceiveItem[1];
			}
			
			// Up to five attempts. Only an HttpStatusException that carries a URL moves on to the
			// next attempt, using that URL; on the fifth it ends the loop too. Any other failure
			// ends the loop: IOException becomes 522, and other exceptions become
			// ERROR_RETRY_EXCEEDED.
			for (int tries = 0; tries < 5; tries++) {
				try {
					// process queue
					BatchTransfer batchTransfer = transferState.transfer;
					batchTransfer.setListener(new ProgressReporter(transferState));
					
					ReceiveItem oldItem = null;
					if (items != null) {
						oldItem = (ReceiveItem) items[0];
					}
					items = new ReceiveItem[1];
					
					URL contentUrl = url;
					
					String name = new File(contentUrl.getPath()).getName();
					if (sanitizeNames) {
						name = sanitizeName(name);
					}
					name = uniqueName(name, 0);
					Uri itemSaveUri = DocumentFileUtils.getChildUri(context, saveUri, name);
					
					// Reusing the earlier item keeps the same instance across passes; update gives
					// it the new target and name.
					if (oldItem != null) {
						items[0] = oldItem;
						items[0].update(context, itemSaveUri, name, 0, -1, 0);
					} else {
						items[0] = new ReceiveItem(context, itemSaveUri, name, 0, -1, 0, false);
					}
					
					// The retry count for this URL starts at zero on every pass.
					retryCounts.put(contentUrl, 0);
					
					try {
						writeFile(batchTransfer, contentUrl, items[0], 0);							
						batchTransfer.runAndClear(1);
					} catch (HttpStatusException e) {
						// retry with the URL carried by the exception
						url = e.url;
						if (url != null && tries < 4) {
							transferState.setState("transfer");
							continue;
						} else {
							throw e;
						}
					}
					
					break;
				} catch (IOException e) {
					throw new TaskException(522, e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					throw new TaskException(ERROR_RETRY_EXCEEDED, e.getMessage());
				}
			}
		}		
	}

	@Override
	protected final void fetchKeyInfo() {
	}

	@Override
	public final void initClient(Observer observer) {
		super.initClient(observer);
		resumeEnabled = false;
	}

	@Override
	protected final String getTaskName() {
		return "download_web";
	}	
}

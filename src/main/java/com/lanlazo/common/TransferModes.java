/*
 * Runs a keyed transfer as repeated passes: execute() fetches the key, takes one snapshot of the
 * device network, then builds a fresh TransferRequest for each pass until the subclass's
 * shouldSkip ends the loop or the task is cancelled. A pass asks the subclass for the file list,
 * moves each unfinished item with the request's Transfer from the offset already reached, and
 * finishes items as their byte counts fill up. Items, the active URL and per-URL retry counts
 * outlive a pass, so an I/O failure can resume the same file on the next pass instead of ending
 * the task.
 */
package com.lanlazo.common;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.device.DeviceNetwork;
import com.lanlazo.sdk.common.request.TransferRequest;
import com.lanlazo.transfer.http.Transfer;
import com.lanlazo.util.DocumentFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * The transfer engine shared by sending and receiving. execute() looks the key up
 * (fetchKeyInfo), then runs passes against the key's session until one is done: each pass asks
 * the session for the file list (receiveFiles), moves every unfinished item (writeFile) from
 * where it stopped, and finishes the items whose bytes are all there (finishFile).
 * Events: (10,2574,items) when the list is known or changes, then per item (100,25604) before
 * it moves, (100,25602) while it moves and (100,25605) when it is finished.
 */
public abstract class TransferModes extends BaseTask {
	public enum TransferMode { DIRECT, UPLOAD, HYBRID }

	public interface TransferConfig extends BaseTask.Session {
	}

	// The lifetime the servers give a key: 10 minutes.
	static final long KEY_LIFETIME_SECONDS = 600;
	/**
	 * Retries per file URL before an I/O failure ends the task.
	 */
	private static final int MAX_FILE_RETRY = 3;

	/**
	 * One file of a transfer. time is the file's modification time in seconds; size is -1 while
	 * unknown.
	 */
	public static class TransferItem {
		public Uri uri;
		public Uri path;
		public String name;
		public long size;
		public long time;
		/**
		 * Starts as size and is set to the bytes actually moved when the item completes.
		 */
		public long length;
		private long serverTime;
		/**
		 * Bytes present for this item, counting what was there before the task; Reporter and the
		 * session reply both write it.
		 */
		volatile long transferred;
		/**
		 * Bytes present when the current move of the item began; getTransferSize subtracts it.
		 */
		private long offset;
		boolean started;
		private boolean completed;
		private boolean failed;

		public TransferItem(Context context, Uri uri, String name, long serverTime, long size, long date) {
			init(context, uri, name, serverTime, size, date);
		}

		/**
		 * Resets all progress too, so update() makes the item count as new: not started, not
		 * completed, no error.
		 */
		synchronized void init(Context context, Uri uri, String name, long serverTime, long size, long date) {
			this.uri = uri;
			this.path = uri;
			this.name = name;
			this.serverTime = serverTime;
			this.size = size;
			this.length = size;
			this.time = date;
			transferred = 0;
			offset = 0;
			started = false;
			completed = false;
			failed = false;
		}

		public void update(Context context, Uri uri, String name, long serverTime, long size, long date) {
			init(context, uri, name, serverTime, size, date);
		}

		/**
		 * True for an item whose bytes are not to be written (see ReceiveTask).
		 */
		public boolean isSkipped() {
			return false;
		}

		Uri getPartUri() {
			return null;
		}

		/**
		 * The bytes are all in the part file, which must take the final name.
		 */
		boolean needsRename() {
			return completed && getPartUri() != null;
		}

		void setServerTime(long serverTime) {
			this.serverTime = serverTime;
		}

		public boolean isDirectory() {
			// Only file: URIs are checked on disk; any other scheme is never a directory.
			return uri != null && "file".equals(uri.getScheme()) && new File(uri.getPath()).isDirectory();
		}

		/**
		 * Bytes moved by this task, without those already there when it started.
		 */
		public long getTransferSize() {
			return transferred - offset;
		}

		public long getTransferredBytes() {
			return transferred;
		}

		public boolean isCompleted() {
			return completed;
		}

		public boolean hasError() {
			return failed;
		}
	}

	/**
	 * Takes the progress of a Transfer to the item it belongs to, found by its file or part file.
	 */
	public abstract class Reporter implements Transfer.Listener {
		protected final TransferRequest state;
		private long lastReport;

		protected Reporter(TransferRequest state) {
			this.state = state;
		}

		@Override
		public void onFileProgress(URL url, Uri uri, long progress, long total, int retryCount) throws FileNotFoundException {
			// Matched by part file or by final URI; progress for a URI that no item has is
			// dropped.
			TransferItem[] list = items;
			TransferItem item = null;
			if (list != null && uri != null) {
				for (TransferItem i : list) {
					if (i != null && (uri.equals(i.getPartUri()) || uri.equals(i.uri))) {
						item = i;
						break;
					}
				}
			}
			if (item == null) return;
			item.started = true;
			item.transferred = progress;
			// An unknown size (-1) is learned from the Transfer's total the first time one is
			// given.
			if (item.size < 0 && total >= 0) {
				item.size = total;
			}
			// lastReport starts at 0, so the first call always reports; after that, calls 150 ms
			// and 210 ms after a report give one event, at 210 ms.
			long now = System.currentTimeMillis();
			// At most five progress events a second, and always the last one.
			if (now - lastReport >= 200 || progress == total) {
				lastReport = now;
				updateState(100, 25602, item);
			}
		}
	}

	protected String key;
	protected String deviceId;
	protected String serverUrl;
	protected String downloadPrefix;
	protected TransferMode mode;
	protected long expiresTime;
	protected TransferItem[] items;
	/**
	 * Failures per file URL, kept across passes, so one file's retries add up over the whole task.
	 */
	protected Map<URL, Integer> retryCounts = new ConcurrentHashMap<URL, Integer>();
	protected DeviceNetwork network;
	private volatile TransferRequest current;
	/**
	 * The URL of the item being moved; null when a pass failed before any item started, which
	 * handleIoError takes as no retry.
	 */
	private URL activeUrl;
	private IOException ioError;

	public TransferModes(Context context) {
		super(context);
	}

	protected abstract void fetchKeyInfo() throws TaskException, IOException, JSONException;

	protected abstract boolean receiveFiles(TransferRequest request, String action, DeviceNetwork network) throws TaskException, IOException, JSONException;

	protected abstract void writeFile(Transfer transfer, URL url, TransferItem item, long readSize) throws IOException;

	protected abstract void finishFile(TransferItem item) throws FileNotFoundException;

	protected abstract boolean shouldSkip(TransferRequest request, TransferRequest prevRequest);

	@Override
	protected void execute() throws TaskException, IOException, JSONException {
		// Runs on every attempt of runRetry, so a subclass has to keep a key it already has.
		fetchKeyInfo();
		prepareDestination();
		// Taken once per run and reused by every pass.
		network = DeviceNetwork.fromContext(context);
		TransferRequest prev = null;
		while (!cancelled.get()) {
			TransferRequest request = createState(key);
			// Unless the subclass's shouldSkip returns true, only cancel ends this loop.
			if (prev != null && shouldSkip(request, prev)) break;
			current = request;
			try {
				executeRequest(request);
			} catch (Exception e) {
				// Non-I/O failures, checked or not, go straight on to run(); an I/O failure is
				// either retried on the next pass or rethrown by handleIoError.
				if (!(e instanceof IOException)) throw TransferModes.<RuntimeException>sneakyThrow(e);
				ioError = (IOException) e;
				handleIoError(request);
			}
			if (!isDone(request)) {
				// Waiting for the other side, or for the retry of a failed file.
				waitSeconds(1);
			}
			prev = request;
		}
	}

	/**
	 * A request to the key's session server, with this task's API key and device.
	 */
	protected TransferRequest createState(String key) {
		TransferRequest request = new TransferRequest(context, key);
		request.apiKey = apiKey;
		setDeviceHeaders(request);
		if (serverUrl != null) {
			try {
				// Resolved against the API base, so the server may give a full URL or a path; if
				// it is malformed, the request's serverUrl is not set.
				request.serverUrl = new URL(baseUrl, serverUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return request;
	}

	/**
	 * One pass. It declares no exception but passes on every one it meets.
	 */
	protected void executeRequest(TransferRequest request) {
		try {
			activeUrl = null;
			// The list event goes out only when the subclass says the list is new or changed.
			if (receiveFiles(request, "transfer", network)) {
				updateState(10, 2574, items);
			}
			handleState(request.mode);
			// A complete or wrong_key session moves nothing more.
			if (isDone(request)) return;
			if (request.getCount() == 0) {
				onError(request);
			} else {
				for (int i = 0; i < request.getCount() && i < items.length && !cancelled.get(); i++) {
					TransferItem item = items[i];
					if (item == null || item.isCompleted()) continue;
					// Entry i of the session reply belongs to items[i]; the loop stops at the
					// shorter of the two lists.
					URL url = new URL(request.getEntry(i).url);
					activeUrl = url;
					// Resumes from what is already there: the part file when the item has one,
					// else what the session reported.
					Uri part = item.getPartUri();
					// Example: an item with a 3 MB part file resumes at 3 MB; a skipped item
					// passes its full size as already there.
					long readSize = item.isSkipped() ? item.size
							: part != null ? (DocumentFileUtils.exists(context, part) ? DocumentFileUtils.length(context, part) : 0)
							: item.transferred;
					// offset and transferred start at the same point, so getTransferSize counts
					// only the bytes this move adds.
					item.offset = readSize;
					item.transferred = readSize;
					item.started = true;
					updateState(100, 25604, item);
					request.transfer.setListener(new Reporter(request) {});
					try {
						writeFile(request.transfer, url, item, readSize);
						request.transfer.runAndClear(1);
					} catch (IOException e) {
						// Marks the item failed and rethrows so execute() can count a retry for
						// activeUrl.
						item.failed = true;
						throw e;
					}
					item.failed = false;
					// Finishing after each item posts its 25605 as soon as that item is done, not
					// at the end of the pass.
					prepareTransfer();
				}
			}
			prepareTransfer();
			if (isFinished()) {
				// Reported to the session only when every item is complete; FileModels holds this
				// back in DIRECT mode.
				request.setState("complete");
			}
		} catch (Exception e) {
			throw TransferModes.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Called for an I/O failure of a pass: the failed file is tried again up to three times, each
	 * from where it stopped; otherwise the failure is thrown.
	 */
	protected void handleIoError(TransferRequest request) throws TaskException, IOException {
		IOException e = ioError;
		ioError = null;
		// No retry for a request marked noRetry, a cancelled task or a failure before any item
		// started.
		if (request.noRetry || cancelled.get() || activeUrl == null) throw e;
		Integer count = retryCounts.get(activeUrl);
		count = count == null ? 1 : count + 1;
		retryCounts.put(activeUrl, count);
		// Example: the fourth failure on the same URL makes count 4, which is over 3, so the error
		// goes on to run().
		if (count > MAX_FILE_RETRY) throw e;
	}

	/**
	 * "wrong_key" from the session ends the task with ERROR_NO_EXIST_KEY (532), unless an error
	 * was posted already.
	 */
	void handleState(String state) {
		if ("wrong_key".equals(state) && errorCode == ERROR_NONE) {
			postState(STATE_ERROR, 532);
		}
	}

	protected void prepareDestination() {
	}

	/**
	 * Finishes every started item whose bytes are all there and posts its 25605.
	 */
	protected void prepareTransfer() throws TaskException {
		TransferItem[] list = items;
		if (list == null) return;
		for (TransferItem item : list) {
			if (item == null || item.completed || !item.started) continue;
			// An item whose size is still -1 cannot complete until Reporter learns the real size.
			if (item.size >= 0 && item.transferred >= item.size) {
				item.completed = true;
				// length becomes the bytes actually there, which can be more than size.
				item.length = item.transferred;
				try {
					finishFile(item);
				} catch (FileNotFoundException e) {
					item.failed = true;
					// A finished file that cannot be found ends the task with error 533.
					throw new TaskException(533, e.getMessage());
				}
				updateState(100, 25605, item);
			}
		}
	}

	protected boolean isFinished() {
		TransferItem[] list = items;
		if (list == null) return false;
		// An empty item array counts as finished.
		for (TransferItem item : list) {
			if (item == null || !item.completed) return false;
		}
		return true;
	}

	/**
	 * The session gave no files. That is a protocol error unless a subclass knows better.
	 */
	protected void onError(TransferRequest request) throws TaskException {
		throw new TaskException(ERROR_SERVER_WRONG_PROTOCOL, "No contents");
	}

	protected boolean isDone(TransferRequest request) {
		// Both states end the pass loop: complete on success, wrong_key after handleState posted
		// 532.
		return "complete".equals(request.mode) || "wrong_key".equals(request.mode);
	}

	@Override
	public Object getExtra(int kind) {
		switch (kind) {
		case 256: return key;
		case 258: return deviceId;
		case 259:
			// Seconds the key has left; the full lifetime while the server has not said.
			return Long.valueOf(expiresTime > 0 ? Math.max(0, expiresTime - System.currentTimeMillis() / 1000) : KEY_LIFETIME_SECONDS);
		case 260: return mode;
		default: return super.getExtra(kind);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Read once into a local, as current may be replaced by the next pass.
		TransferRequest request = current;
		if (request != null) {
			if (request.transfer != null) request.transfer.cancel();
			request.cancel();
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original exception object propagates with its own type.
		throw (T) thrown;
	}
}

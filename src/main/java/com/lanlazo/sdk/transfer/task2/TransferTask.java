/*
 * Specializes the task loop for file transfers. When the file-list event arrives, it builds an
 * index map, an active-file set and byte totals. Events whose oldState is 100 then update that
 * bookkeeping per file and report progress to ProgressListeners on a 0..progressScale scale.
 * Observer events with state 2571 are passed to MessageObservers as strings. Getters read the peer
 * id, key, timeout and device type from the current task's results. File events are ignored until
 * a file list has been delivered.
 */
package com.lanlazo.sdk.transfer.task2;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.TransferModes;
import com.lanlazo.sdk.transfer.type.TransferMode;
import com.lanlazo.sdk.transfer.type.TransferState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TransferTask extends TaskLoop {
	public static final class FileState {
		public static final int QUEUED = 1;
		public static final int ACTIVE = 2;
		public static final int DONE = 3;
		private static final int[] values = new int[]{
				QUEUED, ACTIVE, DONE
		};

		protected FileState(){}
	}
	/**
	 * Seconds, used by getTimeoutMillis when neither a custom timeout nor a task value is
	 * available.
	 */
	public static long defaultTimeoutSeconds = 600;
	protected static int retryCount = 0;
	/**
	 * Full progress equals this value, so 10000 gives steps of 0.01 percent.
	 */
	protected static int progressScale = 10000;

	public boolean listReady;
	public boolean firstFileStarted;
	public int progressPercent;
	public TransferModes.TransferItem[] files;
	/**
	 * Maps each item to its position in files; rebuilt each time a file list is delivered.
	 */
	private HashMap<TransferModes.TransferItem, Integer> fileIndexes;
	/**
	 * Files that have started but not completed; their transferred bytes count toward progress.
	 */
	private HashSet<TransferModes.TransferItem> activeFiles;
	private int lastEvent;
	protected List<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();
	protected long customTimeout;
	private long completedBytes;
	private int completedCount;
	private boolean paused;
	public TransferState peer;
	public String transferId;

	public static abstract class ProgressListener {
		public void onStarted(TransferTask t){}
		public void onProgress(TransferTask t, int progress, int maxProgress, int index, TransferModes.TransferItem file){}
		public void onFileStarted(TransferTask t, int index, int count, TransferModes.TransferItem file){}
		public void onFileCompleted(TransferTask t, int index, int count, TransferModes.TransferItem file){}
		public void onCompleted(TransferTask t){}
	}

	public static abstract class MessageObserver extends TaskLoop.ExtraListener {
		public void onMessage(String message){}
	}

	public TransferTask()
	{
		super();
		this.fileCount = 0;
		this.totalBytes = 0;
		this.completedBytes = 0;
		// Each instance gets its own random identifier.
		this.transferId = UUID.randomUUID().toString();
	}

	public int fileCount = 0;
	public long totalBytes = 0;
	/**
	 * Progress is (completed + active transferred bytes) * scale / total, computed in long before
	 * the int cast. For example, total 2000, completed 500 and active 250 give 750 * 10000 / 2000
	 * = 3750. A total of zero reports the full scale.
	 */
	private void notifyFileEvent(int newState, int index, TransferModes.TransferItem file) {
		lastEvent = newState;

		long activeProgress = completedBytes + getActiveBytes();
		progressPercent = (totalBytes == 0 ? progressScale : (int)(activeProgress * progressScale / totalBytes));

		for(ProgressListener l : progressListeners) {
			l.onProgress(this, progressPercent, progressScale, index, file);
		}

		for(ProgressListener l : progressListeners) {
			file.getTransferredBytes();
		}
	}
	private void handleFileEvent(int newState, Object obj) {
		TransferModes.TransferItem file = (TransferModes.TransferItem)obj;

		if(fileIndexes != null) {
			// The item must come from the last delivered list. An unknown item unboxes null and
			// throws NullPointerException.
			int index = fileIndexes.get(file);

			switch (newState) {
				case 25604: {
					// Only the first file to start tells the listeners that the transfer started.
					if (!firstFileStarted) {
						firstFileStarted = true;
						for (ProgressListener l : progressListeners)
							l.onStarted(this);
					}

					activeFiles.add(file);
					for (ProgressListener l : progressListeners)
						l.onFileStarted(this, index, files.length, file);
					break;
				}
				// Listeners hear of the completion before the counters change. The progress update
				// afterwards reuses the previous lastEvent instead of a new state.
				case 25605: {
					for (ProgressListener l : progressListeners) {
						l.onFileCompleted(this, index, files.length, file);
					}

					activeFiles.remove(file);
					completedBytes += file.size;
					completedCount++;

					// For example, with three files the third completion clears the active set and
					// pins completedBytes to totalBytes, so progress reports exactly the full
					// scale.
					if (completedCount == files.length) {
						activeFiles.clear();
						completedBytes = totalBytes;
						for (ProgressListener l : progressListeners)
							l.onCompleted(this);
					}

					notifyFileEvent(lastEvent, index, file);
					break;
				}
				case 25601: {
					notifyFileEvent(FileState.QUEUED, index, file);
					break;
				}
				case 25602: {
					notifyFileEvent(FileState.ACTIVE, index, file);
					break;
				}
				case 25603: {
					notifyFileEvent(FileState.DONE, index, file);
					break;
				}
				case 25607: {
					paused = true;
					break;
				}
				case 25606: {
					paused = false;
					break;
				}
			}
		}
	}

	public static int getProgressScale() {
		return progressScale;
	}

	private long getActiveBytes() {
		long bytes = 0;
		if(activeFiles != null) {
			for(TransferModes.TransferItem f : activeFiles) {
				bytes += f.getTransferredBytes();
			}
		}
		return bytes;
	}

	@Override
	protected final void dispatchEvent(int oldState, int newState, Object obj) {
		super.dispatchEvent(oldState, newState, obj);

		// 2574 delivers the file list
		switch(newState) {
			case 2574:
				// Totals count only items that are not skipped, but completion is checked against
				// files.length. For example, sizes 100, 200 and 300 with the 200 skipped give
				// totalBytes 400 and fileCount 2.
				files = (TransferModes.TransferItem[])obj;
				HashMap<TransferModes.TransferItem, Integer> indexLookup = new HashMap<TransferModes.TransferItem, Integer>(files.length);
				for(int i = 0; i < files.length; i++) {
					indexLookup.put(files[i], i);
				}
				fileIndexes = indexLookup;
				activeFiles = new HashSet<TransferModes.TransferItem>();
				completedCount = 0;

				totalBytes = 0;
				fileCount = 0;
				completedBytes = 0;
				for(TransferModes.TransferItem f : files) {
					if (!f.isSkipped()) {
						totalBytes += f.size;
						fileCount ++;
					}
				}
				break;
		}

		if (oldState == 1)
			paused = false;

		// per-file progress events
		if(oldState == 100) {
			handleFileEvent(newState, obj);
		}
	}

	@Override
	protected void onEvent(int oldState, int newState, Object obj) {
		super.onEvent(oldState, newState, obj);

		for (Object l : rawListeners) {
		}
	}

	@Override
	protected void handleEvent(int oldState, int newState, Object obj) {
		super.handleEvent(oldState, newState, obj);

		// Only reached for observer-routed events (oldState 10), which is where the list state
		// marks listReady.
		switch(newState) {
			case 2574:
				listReady = true;
				break;
		}
	}

	@Override
	protected final void onObserverEvent(int oldState, int newState, Object obj) {
		super.onObserverEvent(oldState, newState, obj);

		// Only MessageObserver instances get the message, and the payload is cast to String.
		for(ExtraListener l : observers) {
			if (l instanceof MessageObserver) {
				MessageObserver messageObserver = (MessageObserver) l;
				switch (newState) {
					case 2571:
						messageObserver.onMessage((String) obj);
						break;
				}
			}
		}
	}

	/**
	 * This is an overload taking a ProgressListener, not the ApiTask hook, so runLoop does not
	 * call it.
	 */
	public void onTaskAttached(ProgressListener listener) {
		addProgressListener(listener);
	}

	public final void addProgressListener(ProgressListener listener) {
		progressListeners.add(listener);
	}

	public final void removeProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}

	@Override
	public final void reset() {
		super.reset();
		progressListeners.clear();
	}

	@Override
	protected final void resetTaskState() {
		firstFileStarted = false;
		super.resetTaskState();
	}

	@Override
	protected final void notifyStarted() {
		super.notifyStarted();
		listReady = false;
		firstFileStarted = false;
		paused = false;
		customTimeout = -1;
	}


	/**
	 * Returns an empty string when no task is queued.
	 */
	public String getPeerDeviceId() {
		return (String)getTaskValue(258, "");
	}

	public final long getTimeoutMillis() {
		// -1 means no custom timeout. The task value is then taken as seconds (a Long); a missing
		// value falls back to the default. For example, the default of 600 gives 600000 ms.
		Object seconds = getTaskValue(259, null);
		long timeout = (customTimeout != -1 ? customTimeout : (seconds != null ? (Long) seconds : defaultTimeoutSeconds) * 1000);
		return timeout;
	}

	public final String getKey() {
		// Null when no task is queued.
		return (String)getTaskValue(256, null);
	}
	public final long getTransferredBytes() {
		return completedBytes + getActiveBytes();
	}
	/**
	 * UNKNOWN when no task is queued or the task has no result for this key.
	 */
	public final TransferMode getDeviceType() {
		ApiTask currentTask = currentTask();
		TransferMode type = TransferMode.UNKNOWN;
		if(currentTask != null) {
			TransferModes.TransferMode m = (TransferModes.TransferMode)currentTask.getResult(260);
			type = m==null ? TransferMode.UNKNOWN : TransferMode.fromApiType(m);
		}
		return type;
	}
}

/*
 * Runs file transfers for the SDK and tracks them while they live. startTransfer configures a
 * task, queues it until TransferService is bound and then hands it to the service with the
 * TRANSFER executor. transferCallback keeps transferList newest-first and tells the registered
 * listeners. When a transfer succeeds, it writes history or device records and has received media
 * files scanned. onStart sets the store, executor and push probe and starts a device registration
 * and a ten-minute publish loop on the main handler; onStop cancels them, unbinds and deletes the
 * temp folder. A tap on the service notification reaches NotificationIntentService, which opens a
 * screen for the newest transfer.
 */
package com.lanlazo.sdk.transfer.manager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.BaseTask;
import com.lanlazo.common.FileModels;
import com.lanlazo.common.PushListenerTask;
import com.lanlazo.common.ReceiveTask;
import com.lanlazo.common.TransferModes;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.SdkConfig;
import com.lanlazo.sdk.transfer.TransferCore;
import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.activity.DummyActivity;
import com.lanlazo.sdk.transfer.activity.ReceiveActivity;
import com.lanlazo.sdk.transfer.activity.SendActivity;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.manager.base.ServiceBase;
import com.lanlazo.sdk.transfer.notification.NotificationIcon;
import com.lanlazo.sdk.transfer.service.TransferService;
import com.lanlazo.sdk.transfer.task.ContactTask;
import com.lanlazo.sdk.transfer.task.FileTransferTask;
import com.lanlazo.sdk.transfer.task.LinkTask;
import com.lanlazo.sdk.transfer.task.MessageTask;
import com.lanlazo.sdk.transfer.task.RequestTask;
import com.lanlazo.sdk.transfer.task.SendTask;
import com.lanlazo.sdk.transfer.task.ShareTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.sdk.transfer.type.TransferState;
import com.lanlazo.sdk.transfer.util.FileUtils;
import com.lanlazo.sdk.transfer.util.PathResolver;
import com.lanlazo.sdk.transfer.util.media.MediaScanner;

import java.io.File;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

public final class SdkTransferManager extends ServiceBase
{
	/** The SharedPreferences that hold the "server" setting (see TransferConfigProvider). */
	public static final String SERVER_PREFS = "com.lanlazo.sdk.transfer.server";

	/**
	 * Read only in transferCallback.onFinished, where these options decide whether a successful
	 * transfer stays in transferList or moves to the history store, and whether the peer device is
	 * recorded.
	 */
	public enum HistoryOption {
		RECORD_TRANSFER_HISTORY,
		RECORD_DEVICE_HISTORY,
	}

    /**
     * TransferSdk.class.getSimpleName() gives "TransferSdk", so the value is
     * "TransferSdk.ACTION_START_ACTIVITY"; the notification intent and the activities it starts
     * carry this action.
     */
    public static final String ACTION_START_ACTIVITY = String.format("%s.ACTION_START_ACTIVITY", TransferSdk.class.getSimpleName());
    public static final String ACTION_CLOSE = String.format("%s.ACTION_CLOSE", TransferSdk.class.getSimpleName());
    /**
     * Holds the same string as ACTION_CLOSE.
     */
    public static final String ACTION = ACTION_CLOSE;

    /**
     * Starts empty; with no option set, a successful transfer to any peer other than
     * UPLOAD_TO_SERVER stays in transferList and no record is written.
     */
    EnumSet<HistoryOption> historyOptions = EnumSet.noneOf(HistoryOption.class);

	/**
	 * transferCallback calls onTransferAdded after the task is put at the head of transferList,
	 * and calls onTransferChanged for every finished task, whether or not it succeeded.
	 */
	public interface TransferListener
	{
		void onTransferAdded(TransferTask transfer);
		void onTransferChanged(TransferTask task);
	}

    /**
     * A folder in the app cache, named after the full class name of SdkConfig; LocalFileItem
     * resolves copies into it and onStop deletes it.
     */
    private static File getTempFile(Context context) {
        return new File(context.getCacheDir(), SdkConfig.class.getName());
    }

    /**
     * The one instance, settingsProvider, becomes the options of every task started here; each
     * getter reads the TransferSdk singleton again on each call, so it follows the current
     * settings and falls back to defaults or null when there is no instance.
     */
    final class TransferConfigProvider implements ReceiveTask.ReceiveConfig, FileModels.FileInfoProvider,
            BaseTask.ServerConfig, PushListenerTask.PushConfig
    {
        /**
         * The setting "server" in the SharedPreferences SERVER_PREFS (an origin such as
         * "http://127.0.0.1:8080/") points every task at that server; unset, the hosts stay.
         */
        private String server(String path, String host) {
            String origin = TransferSdk.getInstance() == null ? null
                    : TransferSdk.getInstance().getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE).getString("server", null);
            return (origin != null ? origin : host) + path;
        }

        @Override
        public String getApiUrl() {
            return server("api/v1/", "https://api.file-transfer.example/");
        }

        @Override
        public String getPushUrl() {
            return server("push/v1/", "https://api-push.transfer.example/");
        }

        @Override
        public String getCloudUrl() {
            // The path is empty, so an origin set in SERVER_PREFS is returned as it stands.
            return server("", "https://partner.cloud-service.example/");
        }

        @Override
        public boolean isSkipExisting() {
            // Existing files are skipped only when the configured label resource id equals
            // SdkConfig.Mode.ONE; false when there is no SDK instance.
            return TransferSdk.getInstance() != null && TransferSdk.getInstance().settings.getLabelResId() == SdkConfig.Mode.ONE;
        }

        @Override
        public Uri getSaveUri() {
            Uri ret = null;
            if(TransferSdk.getInstance() != null && TransferSdk.getInstance().settings != null) {
                File dir = TransferSdk.getInstance().settings.getFile();
                if (dir != null) ret = Uri.fromFile(dir);
            }
            // The public Downloads directory is used when there is no SDK instance, no settings,
            // or no save folder.
            return ret == null ? Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) : ret;
        }

        @Override
        public String getDeviceName() {
            // Returns null when there is no SDK instance.
            return TransferSdk.getInstance() != null ? TransferSdk.getInstance().settings.getDescription() : null;
        }

        @Override
        public String getDeviceKey() {
            return TransferSdk.getInstance() != null && TransferSdk.getInstance().settings != null ? TransferSdk.getInstance().settings.getDeviceKey() : null;
        }
    }

	/**
	 * Newest first, because onStarted inserts at index 0. Finished transfers leave it only through
	 * cancelTransfer or the history branch of onFinished. NotificationIntentService reads its
	 * head.
	 */
	public List<TransferTask> transferList = new LinkedList<>();
	private TransferStore transferStore;
	private ServiceConnection serviceConnection;
	private TransferService.TransferServiceBinder serviceBinder;
	/**
	 * Created on first need. It holds tasks started before the service binder arrived, and
	 * onServiceConnected sets it back to null after handing them over.
	 */
	private List<TransferTask> pendingTransfers;
	/**
	 * A copy-on-write list, so a listener that adds or removes listeners from inside a callback
	 * does not break the loop that is calling it.
	 */
	private List<TransferListener> listeners = new CopyOnWriteArrayList<>();

	private Runnable publishNearbyTask = new Runnable() {
		@Override
		public void run() {
			// The next run, 10 * 60 * 1000 = 600000 ms or ten minutes later, is posted before
			// anything else, so the loop keeps going even when this run's task cannot start.
			handler.postDelayed(this, 10 * 60 * 1000);

            ContactTask task = new ContactTask();
			// Tells onStop that the loop ran at least once and that it must send the closing
			// ShareTask.
			publishScheduled = true;
            task.options = settingsProvider;
            try {
                // If the previous ContactTask is still busy or cannot be reused, this run's
                // publish is skipped without a report.
                task.execute(context, executor);
            } catch (TaskLoop.TaskBusyException | TaskLoop.TaskReusedException e) {
                // nothing
            }
            // Fetches the pushes waiting for this device (one get per run, see PushListenerTask).
            pushProbe.start(context);
		}
	};
	private boolean publishScheduled;
	private PushProbe pushProbe;

    /**
     * The MAIN executor, set in onStart. It stays null until then, so deleteKey, the periodic
     * tasks and the media scan depend on onStart having run.
     */
    private ExecutorService executor;

    TransferConfigProvider settingsProvider = new TransferConfigProvider();

    /**
     * Bound to the main looper, so the periodic runnables and the timeout checks all run on the
     * main thread; onStop clears everything posted to it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted once from onStart, after which it sends a RequestTask with settingsProvider; a busy
     * or reused task is only logged.
     */
    private Runnable registerDeviceTask = new Runnable() {
        @Override
        public void run() {
            RequestTask task = new RequestTask();
            task.options = settingsProvider;
            try {
                task.execute(context, executor);
            } catch (TaskLoop.TaskBusyException e) {
                e.printStackTrace();
            } catch (TaskLoop.TaskReusedException e) {
                e.printStackTrace();
            }
        }
    };

    // Cancels the watched transfer when no progress was reported within the configured timeout.
    private final class TransferTimeoutWatcher extends TaskLoop.TaskListener {

        /**
         * Comes from settings.getSize() in onStarted; a value of zero or less turns the check off.
         */
        long timeoutMs;
        /**
         * Half the timeout, clamped between 1000 and 5000 ms; see onStarted.
         */
        long checkIntervalMs;
        /**
         * Zero until the first progress callback, and checkTask never cancels while it is zero.
         */
        long lastActivity;
        TransferTask watchedTransfer;
        boolean timerStarted = false;
        /**
         * Each run either cancels the transfer or posts itself again checkIntervalMs later. It
         * stops after a cancel, or when onFinished removes it.
         */
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                boolean cancelled = false;
                // Example: with a timeout of 10000 ms and the last callback 12000 ms ago, 12000 >
                // 10000, so an unfinished transfer is cancelled.
                if (timeoutMs > 0 && lastActivity>0 && System.currentTimeMillis() - lastActivity > timeoutMs) {
                    if (watchedTransfer != null && !watchedTransfer.isCompleted()) {
                        watchedTransfer.cancel();
                        cancelled = true;
                    }
                }
                if (!cancelled && checkIntervalMs > 0) {
                    handler.postDelayed(this, checkIntervalMs);
                }
            }
        };

        /**
         * Every progress callback updates lastActivity; only onStarted also starts the polling
         * chain.
         */
        private TransferTask.ProgressListener activityListener = new TransferTask.ProgressListener() {
            @Override
            public void onStarted(TransferTask task) {
                super.onStarted(task);
                lastActivity = System.currentTimeMillis();
                // timerStarted keeps a repeated onStarted from starting a second chain of
                // checkTask.
                if (!timerStarted) {
                    timerStarted = true;
                    if (timeoutMs > 0) handler.postDelayed(checkTask, checkIntervalMs);
                }
            }

            @Override
            public void onFileStarted(TransferTask task, int current, int total, TransferModes.TransferItem item) {
                super.onFileStarted(task, current, total, item);
                lastActivity = System.currentTimeMillis();
            }

            @Override
            public void onFileCompleted(TransferTask task, int index, int total, TransferModes.TransferItem item) {
                super.onFileCompleted(task, index, total, item);
                lastActivity = System.currentTimeMillis();
            }

            @Override
            public void onProgress(TransferTask task, int index, int total, int state, TransferModes.TransferItem item) {
                super.onProgress(task, index, total, state, item);
                lastActivity = System.currentTimeMillis();
            }

            @Override
            public void onCompleted(TransferTask task) {
                super.onCompleted(task);
                lastActivity = System.currentTimeMillis();
            }
        };

        @Override
        public void onStarted(TaskLoop task) {
            super.onStarted(task);
            watchedTransfer = (TransferTask) task;
            watchedTransfer.onTaskAttached(activityListener);

            // A new watcher is made for each task in startTransfer, so these fields describe one
            // transfer. Interval examples: 30000 ms gives 15000, clamped to 5000; 6000 gives 3000;
            // 1500 gives 750, raised to 1000.
            timeoutMs = TransferSdk.getInstance().settings.getSize();
            checkIntervalMs = Math.min(Math.max(timeoutMs / 2, 1000L), 5000L);
            timerStarted = false;
        }

        @Override
        public void onFinished(TaskLoop task) {
            super.onFinished(task);
            // Stops the polling once the task finishes, so a finished transfer is no longer
            // checked.
            handler.removeCallbacks(checkTask);
        }
    }

    private TaskLoop.TaskListener transferCallback = new TaskLoop.TaskListener() {
        @Override
        public void onStarted(TaskLoop task) {
            super.onStarted(task);
            final TransferTask transfer = (TransferTask) task;
            // The head of the list is the newest task, and the notification handler relies on
            // that.
            transferList.add(0, transfer);

            // Listeners are told after the insert, so they already see the task in transferList.
            for(TransferListener l : listeners) l.onTransferAdded(transfer);
        }

        @Override
        public void onFinished(TaskLoop task) {
            super.onFinished(task);

            final TransferTask transfer = (TransferTask) task;
			// Only a completed, successful task reaches history recording and the media scan;
			// listeners are still told below for any result.
			if(task.isCompleted() && task.status == ApiTask.STATE_FINISHED_SUCCESS)
			{
				if(TransferCore.instance != null)
				{
					// Without RECORD_TRANSFER_HISTORY, and for any peer other than
					// UPLOAD_TO_SERVER, the transfer stays in the live list, and device history is
					// saved only when RECORD_DEVICE_HISTORY is set and the peer is a real device.
					if(!historyOptions.contains(HistoryOption.RECORD_TRANSFER_HISTORY) && transfer.peer != TransferState.UPLOAD_TO_SERVER)
					{
						// The peer is recorded only when it has an id and RecentDeviceTable does
						// not class that id as special.
						if(historyOptions.contains(HistoryOption.RECORD_DEVICE_HISTORY) && !TextUtils.isEmpty(transfer.getPeerDeviceId())
								&& !RecentDeviceTable.isSpecialDeviceId(transfer.getPeerDeviceId()))
						{
							// The two writes run on the DATABASE executor, off the thread that
							// delivers this callback.
							TransferCore.instance.getExecutor(TransferCore.ExecutorType.DATABASE).execute(new Runnable()
							{
								public void run()
								{
									// One read of the instance, so a release() during the write cannot clear it halfway.
									TransferSdk sdk = TransferSdk.getInstance();
									if (sdk != null){
										// The same four values go both to the profile manager and
										// to the recent-device table, so the two stay in step.
										sdk.profileManager.saveLastTransfer(
												transfer.getPeerDeviceId(),
												transfer.transferId,
												transfer.getStatusMessage(),
												transfer.endTime);
										sdk.transferStore.database.getRecentDeviceTable().updateLastTransfer(
												transfer.getPeerDeviceId(),
												transfer.transferId,
												transfer.getStatusMessage(),
												transfer.endTime);
									}
								}
							});
						}
					}
					else
					{
						// recorded transfers are kept in the history store instead of the live list
						transferList.remove(transfer);
						// Copied into a final local so the runnables below capture this store even
						// if the field changes later.
						final TransferStore store = transferStore;
						// A transfer that did not succeed and never started a file is deleted;
						// otherwise its record is saved as permanent.
						if (transfer.status != ApiTask.STATE_FINISHED_SUCCESS && !transfer.firstFileStarted) {
							store.deleteTransfer(transfer.transferId);
						} else {
							final TransferHistoryTable table = store.database.getTransferHistoryTable();
							final TransferHistoryTable.TransferRecord entry = TransferHistoryTable.TransferRecord.fromTransfer(transfer);
							entry.temporary = false;
							// The save runs on the store's executor; the change notice below goes
							// to the same executor after it.
							store.executor.execute(new Runnable()
							{
								public void run()
								{
									table.saveTransfer(entry);
								}
							});
						}
						store.executor.execute(new Runnable()
						{
							public void run()
							{
								store.notifyTransferChanged(transfer);
							}
						});
					}
				}

                // Only received files are made known to the media store.
                if (transfer.peer.isReceiving())
                {
                    // Before KitKat, one broadcast asks for the whole external storage to be
                    // scanned; if the broadcast is refused, the error is logged and ignored.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    {
						try {
							context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
						} catch (SecurityException e) {
							e.printStackTrace();
						}
                    }
                    else
                    {

						// The array is copied, so a later change to transfer.files does not affect
						// the scan running on the executor.
						final TransferModes.TransferItem[] items = transfer.files.clone();
                        Runnable scanTask = new Runnable()
                        {
                            public void run()
                            {
                                List<String> scanFiles = new LinkedList<>();
                                for (TransferModes.TransferItem item : items)
                                {
									// A file is scanned only if it exists and its extension maps
									// to a MIME type that starts with image, audio or video: a
									// file typed "image/jpeg" is added, one typed
									// "application/pdf" is not.
									File file = FileUtils.getFileFromUri(item.uri);
									String mimeType = null;

									if(file != null && file.exists()) {
										String extension = FileUtils.getExtension(file.getPath());
										if (extension != null)
											mimeType = FileUtils.getMimeType(extension);
									}

									if (mimeType != null && (mimeType.startsWith("image") || mimeType.startsWith("audio") || mimeType.startsWith("video"))) {
										scanFiles.add(FileUtils.getPathFromUri(item.uri));
									}
                                }

								// The scanner is not called when no file qualifies.
								if (!scanFiles.isEmpty()) {
									MediaScanner.getInstance().scanFiles(context, scanFiles.toArray(new String[0]));
								}
                            }
                        };
                        executor.execute(scanTask);
                    }
                }
            }

			// Every finished task, failed or cancelled included, produces onTransferChanged.
			for (final TransferListener l : listeners) l.onTransferChanged(transfer);
        }
    };


    /**
     * A file to send, either a local File or a content Uri copied into the temp folder.
     * getDisplayName, getSize and getLastModified read the file, so callers check isValid first.
     */
    public static final class LocalFileItem implements FileModels.FileItem
    {
        private Uri uri;
        private File file;
        private String displayName;

        public LocalFileItem(final File file) {
            this.file = file;
            // The Uri comes from the file's own URI, giving a file: scheme Uri.
            this.uri = Uri.parse(file.toURI().toString());
        }

        /**
         * PathResolver writes the display name into the builder and returns the Uri of the
         * resolved file. If it returns null or the file does not exist, uri and file stay null and
         * isValid is false.
         */
        public LocalFileItem(final Context context, final Uri original) {
            File tempDir = getTempFile(context);
            StringBuilder displayName = new StringBuilder();
            Uri resolved = PathResolver.resolveFile(context, original, tempDir, displayName);

            if (resolved != null) {
                File tempFile = new File(resolved.getPath());
                if (tempFile.exists()) {
                    file = tempFile;
                    uri = resolved;

                    String displayNameString = displayName.toString();
                    // An empty name is not stored, so getDisplayName falls back to the file name.
                    if (displayNameString != null && !displayNameString.isEmpty()) {
                        this.displayName = displayNameString;
                    }
                }
            }
        }
        public boolean isValid() {
            return uri != null && file != null;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
        @Override
        public String getDisplayName() {
            // Example: a copy resolved as "tmp123" with the display name "photo.jpg" reports
            // "photo.jpg"; with no display name it reports "tmp123".
            return displayName != null ? displayName : file.getName();
        }
        @Override
        public long getSize() {
            return file.length();
        }
        @Override
        public long getLastModified() {
            return file.lastModified();
        }
    }

    /**
     * Stored on each task as the "SDK_UI_MODE" extra. Only UI_MODE_ACTIVITY makes a notification
     * tap open the send, receive or progress screen; otherwise DummyActivity opens.
     */
    public enum UiMode {
        UI_MODE_ACTIVITY,
        UI_MODE_DIALOG,
    }

    /**
     * On each message it sends a MessageTask carrying the key, the device id and a localized
     * message from the resources; an empty value leaves its extra out, and the message goes under
     * "commnet".
     */
    public final class PushKeyCallback extends TransferTask.MessageObserver {

        private String deviceId;
        public PushKeyCallback(String deviceId) {
            this.deviceId = deviceId;
        }
        @Override
        public void onMessage(String key) {
            MessageTask task = new MessageTask();
            task.options = settingsProvider;
            String message = context.getResources().getString(R.string.message_push_key);
            if(!TextUtils.isEmpty(key))
                task.putExtra("key", key);
            if(!TextUtils.isEmpty(deviceId))
                task.putExtra("device_id", deviceId);
            if(!TextUtils.isEmpty(message))
                task.putExtra("commnet", message);

            // A busy or reused task is dropped without a report, so that message is not sent.
            try {
                task.start(context, executor);
            } catch (TaskLoop.TaskBusyException e) {
            } catch (TaskLoop.TaskReusedException e) {
            }
        }
    }

    /**
     * The caller's listener is added before startTransfer adds transferCallback and, when a
     * timeout is set, the timeout watcher.
     */
    public void sendDirect(final List<FileModels.FileItem> files, final TaskLoop.TaskListener listener, UiMode uiMode) {
        FileTransferTask task = new FileTransferTask();
        task.addListener(listener);
        task.setFileList(files, TransferModes.TransferMode.DIRECT);
        task.peer = TransferState.SEND_DIRECTLY;
        startTransfer(task, uiMode);
    }

	public void receive(final String keyOrUrl, final TaskLoop.TaskListener listener, UiMode uiMode) {
        LinkTask task = new LinkTask();
        if(listener != null) task.addListener(listener);
		Pattern filter = TransferSdk.getInstance().settings.getPattern();
    	if(filter == null) {
			task.extras.clear();
			task.putExtra("type", keyOrUrl.contains("://") ? 4 : 0);
			task.putExtra("key", keyOrUrl);
		} else {
			task.extras.clear();
			task.putExtra("type", 6);
			task.putExtra("key", keyOrUrl);
			task.putExtra("file_pattern", filter);
		}
        task.peer = TransferState.RECEIVE;
        startTransfer(task, uiMode);
	}

    /**
     * A null key does nothing. The SendTask runs on the MAIN executor from onStart, and a busy or
     * reused task is only logged.
     */
    public void deleteKey(final String key) {
        if (key != null) {
            final SendTask task = new SendTask();
            task.extras.clear();
            task.putExtra(SendTask.ParamKey.Key.name(), key);
            task.options = settingsProvider;
            try {
                task.start(context, executor);
            } catch (TaskLoop.TaskBusyException e) {
                e.printStackTrace();
            } catch (TaskLoop.TaskReusedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The task is fully set up before it is handed off, since it can reach the service right away.
     * Without a binder it is queued and a single bind starts; the queue is emptied in
     * onServiceConnected.
     */
    public void startTransfer(TransferTask task, UiMode mode) {
		// Normal flow
    	task.putExtra("SDK_UI_MODE", mode);
        task.options = settingsProvider;
        task.addListener(transferCallback);
        // The timeout watcher is attached only when the configured timeout is positive.
        if (TransferSdk.getInstance().settings.getSize() > 0) {
            task.addListener(new TransferTimeoutWatcher());
        }
        if (serviceBinder == null) {
            if (pendingTransfers == null) pendingTransfers = new CopyOnWriteArrayList<>();
            pendingTransfers.add(task);
        }
    	// While a bind is in progress, serviceConnection is set and serviceBinder is null, so
    	// later tasks only join the queue and no second bind starts.
    	if (serviceBinder == null && serviceConnection == null) {
    		serviceConnection = new TransferServiceConnection();
    		context.bindService(
    			new Intent(context, TransferService.class), 
    			serviceConnection, 
    			Context.BIND_AUTO_CREATE);
    	} else if (serviceBinder != null) {
    		serviceBinder.addTask(task, TransferCore.instance.getExecutor(TransferCore.ExecutorType.TRANSFER));
    	}
    }
    
    /**
     * Only a running task that is this exact object is cancelled. awaitCompletion blocks the
     * caller until it ends, and only then is the key deleted and the task removed; a task that is
     * not running stays in the list.
     */
    public void cancelTransfer(TransferTask task) {
    	for (TransferTask t : transferList) {
    		if (t.isRunning() && t == task) {
    			t.cancel();
    			t.awaitCompletion();
    			// The key of a cancelled send is of no use any more: it is deleted on the server.
    			if (t.peer.isSending()) deleteKey(t.getKey());
    			transferList.remove(task);
    			break;
    		}
    	}
    }
    
    /**
     * The same listener added twice gets each callback twice; removeListener drops one copy at a
     * time.
     */
    public void addListener(TransferListener l) {
    	listeners.add(l);
    }
    public void removeListener(TransferListener l) {
    	listeners.remove(l);
    }

    /**
     * On connect, sets up the service notification and then hands over queued tasks. On
     * disconnect, clears both fields so the next startTransfer binds again.
     */
    private final class TransferServiceConnection implements ServiceConnection
    {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		serviceBinder = (TransferService.TransferServiceBinder) service;

    		String title = context.getString(R.string.notification_title_service);
    		TransferService.setNotificationTitle(serviceBinder.service, title);

            SdkConfig.TransferOptions options = TransferSdk.getInstance().settings;
            // The configured tag icon is used if set; otherwise the SDK's default small icon. The
            // large icon likewise falls back to a bundled drawable.
            if(options.getTag() != null)
                serviceBinder.setIcon(options.getTag());
            else
                serviceBinder.setIcon(NotificationIcon.getSmallIcon());

            if(options.getThumbnail() != null)
                serviceBinder.setLargeIcon(options.getThumbnail());
            else
            {
                serviceBinder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_default));
            }

            Intent notificationIntent = new Intent(context, NotificationIntentService.class);
            notificationIntent.setAction(ACTION_START_ACTIVITY);
            // Request code 0 with FLAG_UPDATE_CURRENT means each connect updates the same
            // PendingIntent instead of adding a new one.
            PendingIntent notificationPendingIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            TransferService.setNotificationIntent(serviceBinder.service, notificationPendingIntent);
     
            // Queued tasks reach the service in the order they were started.
            if (pendingTransfers != null) {
                for (TransferTask task : pendingTransfers) {
                    serviceBinder.addTask(task, TransferCore.instance.getExecutor(TransferCore.ExecutorType.TRANSFER));
                }
                // Set to null so the next start before binding makes a new queue.
                pendingTransfers = null;
            }
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		serviceBinder = null;
    		serviceConnection = null;
    	}
    }

    /**
     * Throws IllegalStateException when no SDK instance exists. Both runnables are posted rather
     * than run, so they start on the main thread after onStart returns.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(TransferSdk.getInstance() != null)
        {
            transferStore = TransferSdk.getInstance().transferStore;
			executor = TransferCore.instance.getExecutor(TransferCore.ExecutorType.MAIN);
            pushProbe = new PushProbe(context, settingsProvider);
            handler.post(registerDeviceTask);
            handler.post(publishNearbyTask);
        }
        else {
            throw new IllegalStateException();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removes every pending runnable on the handler: the publish loop, device registration and
        // any timeout check.
        handler.removeCallbacksAndMessages(null);

        if (publishScheduled)
        {
            handler.removeCallbacks(publishNearbyTask);
            publishScheduled = false;

            // This runs only if the publish loop was scheduled, and it is executed with a null
            // executor.
            ShareTask task = new ShareTask();
            task.options = settingsProvider;
            try {
                task.execute(context, null);
            } catch (TaskLoop.TaskBusyException e) {
                // nothing
            } catch (TaskLoop.TaskReusedException e) {
                // nothing
            }
        }

        if(serviceConnection != null)
        {
            context.unbindService(serviceConnection);
            // An unbind calls no onServiceDisconnected: cleared here, the next startTransfer binds again.
            serviceConnection = null;
            serviceBinder = null;
        }

        // Deletes every copy that LocalFileItem made, so items built from content Uris no longer
        // work after stop; a failed delete is ignored.
        File tempDir = getTempFile(context);
        if (tempDir.exists() && tempDir.isDirectory()) {
            try {
                FileUtils.deleteRecursively(tempDir);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * The intent reaches it on a worker thread; the work is posted to the main looper before it
     * reads the manager and starts an activity.
     */
    public static class NotificationIntentService extends IntentService {

        public NotificationIntentService() {
            super(NotificationIntentService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            // Intents with any other action are ignored.
            if(action.equals(ACTION_START_ACTIVITY))
            {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        if (TransferSdk.getInstance() != null)
                        {
                            SdkTransferManager manager = TransferSdk.getInstance().transferManager;
                            // This is the most recently started transfer, because onStarted
                            // inserts at index 0, or null when no transfer is live any more.
                            TransferTask task = manager.transferList.isEmpty() ? null : manager.transferList.get(0);
                            Intent startIntent = null;

                            // Dialog mode, a task without the extra, or no task opens DummyActivity.
                            if (task != null && task.hasExtra("SDK_UI_MODE") && task.getExtra("SDK_UI_MODE").equals(UiMode.UI_MODE_ACTIVITY))
                            {
                                // Before the first file starts, the send or receive screen opens
                                // so the transfer can be set up again; once files are moving,
                                // ActivityActivity shows the progress.
                                if (!task.firstFileStarted)
                                {
                                    if (task.peer.isSending()) {
                                        startIntent = new Intent(manager.context, SendActivity.class);
                                        // The send screen reads the files to send from "uri".
                                        List<FileModels.FileItem> files = (List<FileModels.FileItem>) task.getExtra("file_list");
                                        Uri[] uris = new Uri[files.size()];
                                        for (int i = 0; i < uris.length; i++) uris[i] = files.get(i).getUri();
                                        startIntent.putExtra("uri", uris);
                                    } else {
                                        startIntent = new Intent(manager.context, ReceiveActivity.class);
                                        // The receive screen starts on the key in "key".
                                        startIntent.putExtra("key", (String) task.getExtra("key"));
                                    }
                                    startIntent.setAction(ACTION_START_ACTIVITY);
                                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                else
                                {
                                    startIntent = new Intent(manager.context, ActivityActivity.class);
                                    startIntent.setAction(ACTION_START_ACTIVITY);
                                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                            }
                            else
                            {
                                startIntent = new Intent(manager.context, DummyActivity.class);
                                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            // The start comes from a service context, which is why each branch
                            // adds FLAG_ACTIVITY_NEW_TASK.
                            NotificationIntentService.this.startActivity(startIntent);
                        }
                    }
                });
            }
        }
    }
}

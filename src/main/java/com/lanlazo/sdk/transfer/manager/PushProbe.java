/*
 * Probes a push server with a PushListenerTask while holding a partial wake lock for at most 30
 * seconds. A MessageHandler receives the task's state callbacks: it keeps the latest push id,
 * broadcasts device registration changes in-process, and on every finish outcome calls
 * onProbeFinished. If a push id arrived, onProbeFinished starts a SessionTask with that key and
 * leaves the lock held for the transfer listener to release; otherwise, or if the task cannot
 * start, it releases the lock. probeClient is cleared only in onProbeFinished, so start ignores
 * calls while a probe runs.
 */
package com.lanlazo.sdk.transfer.manager;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.BaseTask;
import com.lanlazo.common.PushListenerTask;
import com.lanlazo.common.core.Keys;
import com.lanlazo.sdk.transfer.TransferCore;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.manager.base.ServiceBase;
import com.lanlazo.sdk.transfer.manager.base.StorageService;
import com.lanlazo.sdk.transfer.task.SessionTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

public class PushProbe {
	public interface ProbeCallback {

	}

	/**
	 * Ties the transfer request back to this probe: finishing releases the wake lock, and each key
	 * is accepted or refused through shouldProbe.
	 */
	private final class ProbeCallbackAdapter extends TransferRequests.TransferListener {
		@Override
		public void onFinished() {
			releaseWakeLock();
		}

		@Override
		public boolean accept(Keys.KeyInfo p, ReceivedKeysTable.ReceivedKey k) {
			return shouldProbe(p, k);
		}
	}

	private final int timeoutMs = 30000;
	private PushListenerTask probeClient;
	private PowerManager.WakeLock wakeLock;
	Context context;
	private ProbeCallback probeResult;
	private StorageService storage;
	private BaseTask.Session config;

	public PushProbe(Context c, BaseTask.Session config) {
		this.context = c;
		PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notification");
		// With reference counting, each acquire needs its own release, and releaseWakeLock gives
		// one release per call.
		this.wakeLock.setReferenceCounted(true);
		this.config = config;
	}

	/**
	 * The context c is handed to the task, while the broadcasts and the transfer request use the
	 * constructor's context.
	 */
	public final synchronized void start(Context c) {
		if (this.probeClient != null) {
			Log.e("WakefulPushServerProbe", "probe(): Already Running. EXIT");
			return;
		}

		// Because the acquire is timed, the lock lapses after 30 s even if no release arrives.
		this.wakeLock.acquire(timeoutMs);
		this.probeResult = null;
		this.probeClient = new PushListenerTask(c);
		if (this.config != null) {
			this.probeClient.setConfig(config);
		}

		MessageHandler handler = new MessageHandler();
		this.probeClient.setListener(handler);
		this.probeClient.start();
	}

	/**
	 * Synchronized with start, so clearing probeClient and starting a new probe cannot interleave.
	 */
	final synchronized void onProbeFinished(String pushId) {
		this.probeClient = null;
		if (!TextUtils.isEmpty(pushId)) {
			if (storage == null) {
				// Looked up once and reused. This relies on a StorageService instance having been
				// constructed.
				storage = (StorageService)ServiceBase.findInstance(StorageService.class);
			}

			ReceivedKeysTable db = storage.getReceivedKeysTable();
			// The request carries the received-keys table, the session config and the adapter,
			// whose onFinished releases the wake lock.
			TransferRequests.TransferRequest req = new TransferRequests.TransferRequest(context, new ProbeCallbackAdapter(), db, this.config);
			SessionTask task = new SessionTask();
			if (!TextUtils.isEmpty(pushId)) {
				task.putExtra("key", pushId);
			}
			if (req.options != null) {
				task.options = req.options;
			}

			task.addListener(new TransferRequests.TransferRequest.KeyStoringListener(req, task));

			try {
				// After a successful start the lock stays held until the adapter's onFinished or
				// the 30 s timeout.
				task.start(req.context, TransferCore.instance.create(TransferCore.ExecutorKind.SESSION));

			} catch (TaskLoop.TaskBusyException e) {
				e.printStackTrace();
				releaseWakeLock();
			} catch (TaskLoop.TaskReusedException e) {
				e.printStackTrace();
				releaseWakeLock();
			}
		} else {
			releaseWakeLock();
		}
	}

	final void releaseWakeLock() {
		// isHeld is checked first, so a call after the timed lock has lapsed does nothing instead
		// of making release throw.
		if (this.wakeLock.isHeld()) this.wakeLock.release();
	}

	/**
	 * Accepts every key; being public and non-final, it can be narrowed by a subclass.
	 */
	public boolean shouldProbe(Keys.KeyInfo p, ReceivedKeysTable.ReceivedKey k) {
		return true;
	}

	private final class MessageHandler implements ApiTask.StateListener {
		/**
		 * Each start creates a new handler, so the id starts as null for every probe.
		 */
		private String pushId = null;

		@Override
		public void onStateChanged(int what, int arg1, Object arg2) {
			// Under state 110, codes 28161 and 28164 carry a push id and 28166 carries a
			// DeviceRegistration; other codes are ignored.
			if (what == 110) {
				if (arg1 == 28161 || arg1 == 28164) {
					try {
						// Keeps the latest reported id for onProbeFinished. A value of another type is
						// logged, and the previous id is kept.
						pushId = (String)arg2;
					} catch(ClassCastException e) {
						e.printStackTrace();
					}
				} else if (arg1 == 28166) {
					try {
						PushListenerTask.DeviceRegistration result = ((PushListenerTask.DeviceRegistration)arg2);
						// A null registration sends nothing, and a payload of another type is
						// logged.
						if (result != null) {
							Intent i = new Intent("PushServerProbeDaemon.ACTION_MYDEVICE_STATE_CHANGED");
							i.putExtra("PushServerProbeDaemon.EXTRA_DEVICE_ID",result.deviceId);
							i.putExtra("PushServerProbeDaemon.EXTRA_MYDEVICE_REGISTERED",result.registered);
							LocalBroadcastManager.getInstance(context).sendBroadcast(i);
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			} else if (what == ApiTask.STATE_ERROR) {
				// A network error is only logged here.
				if (arg1 == ApiTask.ERROR_SERVER_NETWORK) {
					Log.e("WakefulPushServerProbe", "NETWORK ERROR OCCURS. SHOULD RESTART AS SOON AS THE NETWORK IS AVAILABLE.");
				}
			} else if (what == ApiTask.STATE_FINISHED) {
				if(arg1 == ApiTask.STATE_FINISHED_CANCEL) {
					Log.e("WakefulPushServerProbe", "FINISHED CANCEL");
				} else if(arg1 == ApiTask.STATE_FINISHED_ERROR) {
					Log.e("WakefulPushServerProbe", "FINISHED ERROR");
				} else if(arg1 == ApiTask.STATE_FINISHED_SUCCESS) {
					Log.e("WakefulPushServerProbe", "FINISHED SUCCESS");
				}
				// Every finish outcome hands over to onProbeFinished with the last stored id, which may
				// still be null.
				onProbeFinished(pushId);
			}
		}
	}
}

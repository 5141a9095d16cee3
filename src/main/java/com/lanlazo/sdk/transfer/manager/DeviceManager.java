/*
 * Loads recent-device records for callers. It answers from an LRU cache of up to 500 entries when
 * it can, and otherwise queues the request and schedules one shared fetch job on an executor. The
 * job drains the queue, removes duplicate ids and runs a DeviceContactTask for them. It writes
 * each returned DeviceInfo into the recent device table, re-reads the row into the cache and calls
 * registered listeners by priority, then answers each drained request from the cache. onStart must
 * run before requestDevice, because it creates the queue and executor and binds the store.
 */
package com.lanlazo.sdk.transfer.manager;

import android.content.ContentValues;
import android.util.LruCache;
import android.util.Pair;

import com.lanlazo.common.BaseTask;
import com.lanlazo.common.DeviceInfo;
import com.lanlazo.sdk.transfer.TransferCore;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.util.Logger;
import com.lanlazo.sdk.transfer.manager.base.ServiceBase;
import com.lanlazo.sdk.transfer.task.DeviceContactTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

public final class DeviceManager extends ServiceBase {
	public interface Listener {
		void onDeviceLoaded(String deviceId, RecentDeviceTable.Device device);
	}

	/**
	 * Sets the order in which notifyListeners calls registered listeners: every High one first,
	 * then Middle, then Low.
	 */
	public enum Priority {
		High,
		Middle,
		Low
	}

	/**
	 * When set, it becomes the options of each DeviceContactTask the fetch job builds.
	 */
	public BaseTask.Session session;
	private TransferStore database;
	private LinkedList<Pair<Priority, Listener>> listeners;
	private ConcurrentLinkedQueue<Pair<String, Listener>> pendingRequests;
	private ExecutorService executor;
	/**
	 * Filled by the fetch job and by cacheEntry, and read by requestDevice and notifyLoaded; at
	 * most 500 devices, keyed by device id.
	 */
	private LruCache<String, RecentDeviceTable.Device> cache = new LruCache<String, RecentDeviceTable.Device>(500);

	@Override
	public void onStart() {
		super.onStart();
		database = TransferSdk.getInstance().transferStore;
		// If the shared store is not set, onStart throws rather than leaving database null.
		if (database == null) {
			throw new IllegalStateException();
		}
		listeners = new LinkedList<Pair<Priority, Listener>>();
		pendingRequests = new ConcurrentLinkedQueue<Pair<String, Listener>>();
		executor = TransferCore.instance.create(TransferCore.ExecutorKind.DEVICE);
	}

	/**
	 * A null id is ignored. On a cache hit the listener is called at once on the caller's thread,
	 * so it must not be null then. On a miss it is called later on the executor thread, and only
	 * if the fetch leaves the device in the cache.
	 */
	public void requestDevice(String deviceId, Listener listener) {
		if (deviceId == null) return;
		RecentDeviceTable.Device device = cache.get(deviceId);
		if (device == null) {
			pendingRequests.offer(Pair.create(deviceId, listener));
			// Each miss schedules the same Runnable, and a run that finds the queue already
			// drained by an earlier run returns at once.
			executor.execute(fetchTask);
		} else {
			listener.onDeviceLoaded(deviceId, device);
		}
	}

	/**
	 * An entry with the same device id is replaced; d must not be null, since its deviceId is
	 * read.
	 */
	public void cacheEntry(RecentDeviceTable.Device d) {
		if (cache != null) {
			cache.put(d.deviceId, d);
		}
	}


	private Runnable fetchTask = new Runnable() {
		@Override
		public void run() {
			if (pendingRequests.isEmpty()) return;
			try {
				// Requests queued during this 200 ms pause are drained in the same run and share
				// one task.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			List<Pair<String, Listener>> copied = new LinkedList<Pair<String, Listener>>();
			// This list is answered at the end of the run. Each request is taken off the queue as
			// it is copied, so one queued meanwhile waits for the next run.
			Pair<String, Listener> request;
			while ((request = pendingRequests.poll()) != null) copied.add(request);

			// Duplicate ids collapse here: three requests for A and one for B give ids {A, B},
			// while all four requests stay in copied to be answered.
			Set<String> set = new HashSet<String>();
			for (int i = 0; i < copied.size(); i++) {
				set.add(copied.get(i).first);
			}

			if (set.size() > 0) {
				String[] ids = set.toArray(new String[set.size()]);
				DeviceContactTask task = new DeviceContactTask();
				if (session != null) {
					task.options = session;
				}

				if (ids != null) {
					task.putExtra("device_ids", ids);
				}
				task.putExtra("download_image", Boolean.valueOf(false));

				// If execute throws a busy or reused exception, it is logged and the run still
				// checks the task's result and answers the drained requests.
				try {
					task.execute(context, null);
				} catch (TaskLoop.TaskBusyException e) {
					Logger.logException(this, e);
				} catch (TaskLoop.TaskReusedException e) {
					Logger.logException(this, e);
				}

				if (!task.hasResult()) {
					DeviceInfo[] deviceInfo = null;

					if (task.currentTask() != null) {
						// result slot holding the device info array
						Object res = task.currentTask().getResult(256);
						if (res != null) {
							deviceInfo = (DeviceInfo[])res;
						}
					}

					if (deviceInfo != null) {
						for (DeviceInfo it : deviceInfo) {
							if (it != null) {
								// Each returned device is written with a fresh modified_date and
								// then read back, so the cache holds the row as stored, including
								// columns not set here.
								ContentValues values = new ContentValues();
								values.put(RecentDeviceTable.Column.device_id.toString(), it.deviceId);
								values.put(RecentDeviceTable.Column.device_name.toString(), it.deviceName);
								values.put(RecentDeviceTable.Column.os_type.toString(), it.osType);
								values.put(RecentDeviceTable.Column.profile_name.toString(), it.profileName);
								values.put(RecentDeviceTable.Column.has_push_id.toString(), it.hasPushId);
								values.put(RecentDeviceTable.Column.modified_date.toString(), System.currentTimeMillis());

								database.database.getRecentDeviceTable().updateDevice(values);
								RecentDeviceTable.Device d = database.database.getRecentDeviceTable().getDevice(it.deviceId);
								cache.put(it.deviceId, d);
								// Registered listeners hear of each device as it is stored, before
								// the per-request listeners are answered at the end of the run.
								notifyListeners(it.deviceId, d);
							}
						}
					}
				}
			}

			// notify listeners
			notifyLoaded(copied);
		}

		// Called for every drained request, even when the fetch failed; a request whose id is
		// still not cached, or whose listener is null, gets no call.
		private void notifyLoaded(List<Pair<String, Listener>> l) {
			for (int i = 0; i < l.size(); i++) {
				Pair<String, Listener> p = l.get(i);
				RecentDeviceTable.Device d = cache.get(p.first);
				if (p.second != null) {
					if (d != null) {
						p.second.onDeviceLoaded(l.get(i).first, d);
					}
				}
			}
		}
	};

	/**
	 * Special ids are skipped. Only the device id and the last-transfer columns are written, and
	 * this method does not touch the cache.
	 */
	public void saveLastTransfer(String deviceId, String id, String title, long timestamp) {
		if (RecentDeviceTable.isSpecialDeviceId(deviceId)) return;

		ContentValues values = new ContentValues();
		values.put(RecentDeviceTable.Column.device_id.toString(), deviceId);
		values.put(RecentDeviceTable.Column.last_transfer_id.toString(), id);
		values.put(RecentDeviceTable.Column.last_transfer_message.toString(), title);
		values.put(RecentDeviceTable.Column.last_transfer_time.toString(), timestamp);
		database.database.getRecentDeviceTable().updateDevice(values);
	}

	/**
	 * Three passes make every High listener run before any Middle, and Middle before Low, with
	 * list order kept within a priority. Listeners run while the list's lock is held.
	 */
	private void notifyListeners(String deviceId, RecentDeviceTable.Device d) {
		if (d == null) return;
		synchronized (listeners) {
			for (Pair<Priority, Listener> it : listeners) {
				if (it.first == Priority.High) {
					it.second.onDeviceLoaded(deviceId, d);
				}
			}

			for (Pair<Priority, Listener> it : listeners) {
				if (it.first == Priority.Middle) {
					it.second.onDeviceLoaded(deviceId, d);
				}
			}

			for (Pair<Priority, Listener> it : listeners) {
				if (it.first == Priority.Low) {
					it.second.onDeviceLoaded(deviceId, d);
				}
			}
		}
	}
}

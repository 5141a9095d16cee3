/*
 * Builds three device lists when ContentModel.execute calls load: devices reported by a
 * ReceiveTask, devices reported by a HistoryTask, and saved devices from the local
 * RecentDeviceTable. Options come from the inherited values map (device_id, include_my_devices,
 * include_nearby_devices, include_hidden, include_web) and must be put before loading. The two
 * task-backed lists are sorted by display name, and the saved list puts the most recent transfer
 * first. Only the saved list survives a Bundle round trip through writeState and readState.
 */
package com.lanlazo.sdk.transfer.content;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanlazo.common.DeviceInfo;
import com.lanlazo.sdk.transfer.type.OsType;
import com.lanlazo.sdk.transfer.content.base.ContentModel;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable.Device;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.manager.base.ServiceBase;
import com.lanlazo.sdk.transfer.manager.base.StorageService;
import com.lanlazo.sdk.transfer.task.HistoryTask;
import com.lanlazo.sdk.transfer.task.ReceiveTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceListModel extends ContentModel {

	private static final String TAG = DeviceListModel.class.getSimpleName();

	/**
	 * Load replaces these three lists as whole objects at its end rather than filling them in
	 * place, so a reader sees either the previous result or the complete new one.
	 */
	private ArrayList<Device> myDevices = new ArrayList<Device>();
	public ArrayList<Device> nearbyDevices = new ArrayList<Device>();
	public ArrayList<Device> savedDevices = new ArrayList<Device>();

	@Override
	public final void load(Context context) throws TaskLoop.TaskReusedException, TaskLoop.TaskBusyException {

		final ArrayList<Device> myDevices = new ArrayList<Device>();
		final ArrayList<Device> nearbyDevices = new ArrayList<Device>();
		final ArrayList<Device> savedDevices = new ArrayList<Device>();

		String deviceId = (String) get("device_id", null);
		// A non-empty device_id turns off both task lookups and narrows the saved lookup to that
		// one id. The flags must be stored as Boolean, or the cast throws and execute records an
		// Error.
		boolean doLoadMyDevices = TextUtils.isEmpty(deviceId) && (Boolean) get("include_my_devices", false);
		boolean doLoadNearbyDevices = TextUtils.isEmpty(deviceId) && (Boolean) get("include_nearby_devices", false);

		if (doLoadMyDevices) {
			loadMyDevices(context, myDevices);
		}

		loadSavedDevices(savedDevices, deviceId);

		if(doLoadNearbyDevices) {
			loadNearbyDevices(context, nearbyDevices);
		}

		this.myDevices = myDevices;
		this.nearbyDevices = nearbyDevices;
		this.savedDevices = savedDevices;
	}

	/**
	 * Defaults to false, so devices whose OS type parses as web are dropped from every list unless
	 * include_web is put as true.
	 */
	private boolean shouldIncludeWeb() {
		return (Boolean) get("include_web", false);
	}

	private List<Device> loadMyDevices(Context context, List<Device> result) throws TaskLoop.TaskReusedException, TaskLoop.TaskBusyException {

		final ReceiveTask task = new ReceiveTask();
		// The SDK's session config carries the server these lookups go to.
		if (TransferSdk.getInstance() != null) task.options = TransferSdk.getInstance().profileManager.session;
		task.execute(context, null);
		final boolean includeWeb = shouldIncludeWeb();

		// When task.getDevices() is null nothing is added, and an empty list is sorted and
		// returned.
		if(!task.hasResult()) {
			if(task.getDevices() == null) {
			} else {
				for (DeviceInfo d : task.getDevices()) {
					if(!includeWeb && OsType.parse(d.osType).isWeb()) continue;
					Device device = new Device();
					device.deviceId = d.deviceId;
					device.deviceName = d.deviceName;
					device.profileName = d.profileName;
					device.setOsType(d.osType);
					// Every device from this task is marked as having a push id, unlike nearby
					// devices, which copy the flag from their record.
					device.hasPushId = true;
					result.add(device);
				}
			}
		}

		// String.compareTo is case-sensitive, so "Zed" sorts before "alpha" because uppercase
		// letters have lower code points.
		Collections.sort(result, new Comparator<Device>() {
			@Override public int compare(Device lhs, Device rhs) {
				return lhs.getDisplayName().compareTo(rhs.getDisplayName());
			}
		});

		return result;
	}

	private List<Device> loadNearbyDevices(Context context, List<Device> result) throws TaskLoop.TaskReusedException, TaskLoop.TaskBusyException {

		final HistoryTask task = new HistoryTask();
		// The SDK's session config carries the server these lookups go to.
		if (TransferSdk.getInstance() != null) task.options = TransferSdk.getInstance().profileManager.session;
		task.start(context, null);
		final boolean includeWeb = shouldIncludeWeb();

		if(!task.hasResult()) {
			if(task.getDevices() == null) {
			} else {
				for (DeviceInfo d : task.getDevices()) {
					if(!includeWeb && OsType.parse(d.osType).isWeb()) continue;
					Device device = new Device();
					device.hasPushId = d.hasPushId;
					device.deviceId = d.deviceId;
					device.deviceName = d.deviceName;
					device.profileName = d.profileName;
					device.setOsType(d.osType);
					result.add(device);
				}
			}
		}

		Collections.sort(result, new Comparator<Device>() {
			@Override public int compare(Device lhs, Device rhs) {
				return lhs.getDisplayName().compareTo(rhs.getDisplayName());
			}
		});

		return result;
	}

	private List<Device> loadSavedDevices(List<Device> result, String deviceId) {
		final boolean includeHidden = (Boolean) get("include_hidden", false);
		final boolean includeWeb = shouldIncludeWeb();

		RecentDeviceTable deviceTable = ((StorageService) ServiceBase.findInstance(StorageService.class)).getDeviceTable();
		// With an id, at most one device is added, and none if the table has no row for it.
		if(deviceId != null) {
			Device device = deviceTable.getDevice(deviceId);
			if (device != null) result.add(device);
		} else {
			List<Device> recentDevices = deviceTable.getAllDevices();
			result.addAll(recentDevices);
		}

		// Walking backwards lets remove(i) drop entries without shifting the indexes still to be
		// visited. Hidden rows go unless include_hidden is true.
		for(int i=result.size()-1; i>=0; i--){
			if((!includeHidden && result.get(i).isHidden) || (!includeWeb && result.get(i).osType.isWeb())) {
				result.remove(i);
			}
		}

		Collections.sort(result, new Comparator<Device>() {
			@Override
			public int compare(Device lhs, Device rhs) {
				// Newest first: for times 900 and 500 the 900 device compares as -1 and comes
				// first, and equal times keep their order because Collections.sort is stable.
				return lhs.lastTransferTime == rhs.lastTransferTime ? 0 : lhs.lastTransferTime > rhs.lastTransferTime ? -1 : 1;
			}
		});

		return result;
	}


	@Override
	public final void readState(Bundle bundle) {
		super.readState(bundle);
		// nearbyDevices and myDevices are not stored, so they keep their current contents.
		if(bundle.containsKey(bundleKey(TAG))) {
			savedDevices = bundle.getParcelableArrayList(bundleKey(TAG));
		}
	}

	@Override
	public final void writeState(Bundle bundle) {
		super.writeState(bundle);
		// Writes only after an uncanceled finish, under
		// "com.lanlazo.sdk.transfer.content.DeviceListModel_DeviceListModel" as built by
		// bundleKey(TAG).
		if(isFinished() && savedDevices != null)
			bundle.putParcelableArrayList(bundleKey(TAG), savedDevices);
	}
}

/*
 * Fetches the account's device list from the server and exposes it as an extra. execute builds one
 * DeviceInfo per JSON entry, in response order, and getExtra returns that array for kind 256.
 * isCacheable reports the task as cacheable.
 */
package com.lanlazo.common;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceListTask extends BaseTask {

	private DeviceInfo[] devices;
	private boolean withDetails = false;
	
	@Override
	public final Object getExtra(int kind) {
		Object extra = null;
		switch(kind) {
		case 256: extra = devices; break;
		default: extra = super.getExtra(kind); break;
		}
		return extra;
	}

	@Override
	public final boolean isCacheable() {
		return true;
	}

	@Override
	protected final void execute() throws IOException, JSONException {
		JSONObject json = client.request(new URL(baseUrl, "user/device/list"), null);
		// Cleared first, so a response whose "device" field is null or missing leaves devices null
		// rather than holding the previous list.
		devices = null;
		if(!json.isNull("device")) {
			JSONArray jsonDevices = json.getJSONArray("device");
			devices = new DeviceInfo[jsonDevices.length()];
			for(int i=0; i<jsonDevices.length(); i++) {
				JSONObject jsonDevice = (JSONObject) jsonDevices.get(i);
				DeviceInfo device = new DeviceInfo(jsonDevice, withDetails);
				devices[i] = device;
			}
		}
	}

	@Override
	protected final String getTaskName() {
		return "task_get_device_list";
	}

	public DeviceListTask(Context context) {
		super(context);
	}
}

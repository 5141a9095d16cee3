/*
 * Asks device/nearby for devices, optionally narrowed by history ids, and keeps them as result
 * 256; parseDevices also serves ContactLookupTask.
 */
package com.lanlazo.common.api;

import android.content.Context;

import com.lanlazo.common.BaseTask;
import com.lanlazo.common.DeviceInfo;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The devices nearby (those that published themselves lately); result 256 is a DeviceInfo[].
 * With history ids the list is limited to those devices.
 */
public final class HistoryFilesTask extends BaseTask {
	private final String[] historyIds;
	private DeviceInfo[] devices;

	public HistoryFilesTask(Context context, String[] historyIds) {
		super(context);
		this.historyIds = historyIds;
	}

	@Override
	protected void execute() throws IOException, JSONException {
		// Without history ids the request is sent with a null body.
		JSONObject body = null;
		if (historyIds != null) {
			body = new JSONObject().put("history_ids", new JSONArray(Arrays.asList(historyIds)));
		}
		devices = parseDevices(client.request(new URL(baseUrl, "device/nearby"), body), false);
	}

	/**
	 * The "device" list of a reply; null when it has none.
	 */
	static DeviceInfo[] parseDevices(JSONObject json, boolean fetchProfile) throws JSONException {
		JSONArray array = json.optJSONArray("device");
		if (array == null) return null;
		DeviceInfo[] list = new DeviceInfo[array.length()];
		for (int i = 0; i < list.length; i++) {
			// An element that is not an object makes getJSONObject throw JSONException, which
			// run() maps to ERROR_SERVER_WRONG_PROTOCOL; an empty array gives an empty
			// DeviceInfo[].
			list[i] = new DeviceInfo(array.getJSONObject(i), fetchProfile);
		}
		return list;
	}

	@Override
	public Object getExtra(int kind) {
		// null until execute() succeeds, or when the reply had no device list.
		return kind == 256 ? devices : super.getExtra(kind);
	}

	@Override
	protected String getTaskName() {
		return "task_nearby_devices";
	}
}

/*
 * Posts the given device ids and phone numbers to device/lookup and keeps the parsed devices as
 * result 256; downloadImage is handed on to each DeviceInfo.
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
 * Looks devices up by device id or phone number; result 256 is the DeviceInfo[] the server knows.
 */
public final class ContactLookupTask extends BaseTask {
	private final String[] deviceIds;
	private final String[] phoneNumbers;
	private final boolean downloadImage;
	private DeviceInfo[] devices;

	public ContactLookupTask(Context context, String[] deviceIds, String[] phoneNumbers, boolean downloadImage) {
		super(context);
		this.deviceIds = deviceIds;
		this.phoneNumbers = phoneNumbers;
		this.downloadImage = downloadImage;
	}

	@Override
	protected void execute() throws IOException, JSONException {
		JSONObject body = new JSONObject();
		// A null array leaves its field out; with both null the body is an empty object.
		if (deviceIds != null) body.put("device_ids", new JSONArray(Arrays.asList(deviceIds)));
		if (phoneNumbers != null) body.put("phone_numbers", new JSONArray(Arrays.asList(phoneNumbers)));
		JSONObject json = client.request(new URL(baseUrl, "device/lookup"), body);
		// Shares the parser of HistoryFilesTask; a reply without a device array leaves result 256
		// null.
		devices = HistoryFilesTask.parseDevices(json, downloadImage);
	}

	@Override
	public Object getExtra(int kind) {
		return kind == 256 ? devices : super.getExtra(kind);
	}

	@Override
	protected String getTaskName() {
		return "task_lookup_contact";
	}
}

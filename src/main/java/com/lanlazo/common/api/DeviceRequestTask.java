/*
 * Sends the configured device key and name to device/register; the reply is not read, so only a
 * thrown failure changes the outcome, through the error mapping in BaseTask.run.
 */
package com.lanlazo.common.api;

import android.content.Context;

import com.lanlazo.common.BaseTask;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device (its key and name, from the config) with the server.
 */
public final class DeviceRequestTask extends BaseTask {
	public DeviceRequestTask(Context context) {
		super(context);
	}

	@Override
	protected void execute() throws IOException, JSONException {
		JSONObject body = new JSONObject();
		// Both come from setConfig; without it they hold whatever DeviceInfo starts with.
		body.put("device_key", deviceInfo.deviceId);
		body.put("device_name", deviceInfo.deviceName);
		client.request(new URL(baseUrl, "device/register"), body);
	}

	@Override
	protected String getTaskName() {
		return "task_register_device";
	}
}

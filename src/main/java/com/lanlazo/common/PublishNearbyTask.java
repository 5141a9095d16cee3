/*
 * Publishes this device for nearby discovery by sending its last known location and current
 * network details to the server in one request, and ignores the reply.
 */
package com.lanlazo.common;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

import com.lanlazo.device.DeviceNetwork;
import com.lanlazo.device.LocationInfo;

public final class PublishNearbyTask extends BaseTask {
	
	@Override
	protected final String getTaskName() {
		return "task_publish_nearby";
	}

	@Override
	protected final void execute() throws IOException, JSONException {
		// Both values are read when execute runs, not when the task is built.
		LocationInfo loc = LocationInfo.getLastKnown(getContext());
		DeviceNetwork network = DeviceNetwork.fromContext(getContext());
		client.request(new URL(baseUrl, "device/nearby/publish"), null, loc, network);
	}

	public PublishNearbyTask(Context context) {
		super(context);
	}
}

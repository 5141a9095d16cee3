/*
 * Sends one request to the server's device/nearby/close endpoint and ignores the reply; a failure
 * propagates as IOException or JSONException.
 */
package com.lanlazo.common;

import android.content.Context;

import com.lanlazo.device.JsonSerializable;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public final class NearbyCloseTask extends BaseTask {

	public NearbyCloseTask(Context context) {
		super(context);
	}

	@Override
	protected final String getTaskName() {
		return "task_close_nearby";
	}

	@Override
	protected final void execute() throws IOException, JSONException {
        client.request(new URL(baseUrl, "device/nearby/close"), null, new JsonSerializable[0]);
	}
}

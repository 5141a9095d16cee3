/*
 * Pushes a transfer key to another device, with an optional comment and a Base64 thumbnail in the
 * JSON body. execute builds the URL from the encoded key and the receiver id. It treats a reply
 * without "received_device_id", or an HTTP 404, as error 522 (ERROR_SEND_KEY_FAILED). getExtra
 * turns the three-state response field into a PushResponse for kind 256.
 */
package com.lanlazo.common;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushKeyTask extends BaseTask {

	private String key;
	private String comment;
	private String receiverDeviceId;
	private String thumbnail;
	private Boolean response;

	public enum PushResponse {ACCEPT, REJECT, NO_RESPONSE}
	
	@Override
	protected final String getTaskName() {
		return "task_push_key";
	}

	@Override
	protected final void execute() throws TaskException, IOException, JSONException {
		try {
			JSONObject json = new JSONObject();
			json.put("comment", comment);
			json.put("thumbnail", thumbnail);
			// Only the key is URL-encoded; the receiver id is appended as given.
			URL url = new URL(baseUrl, "key/push/" + (URLEncoder.encode(key, "UTF-8")) + "/" + receiverDeviceId);
			json = client.request(url, json);
			String id = json.optString("received_device_id", null);
			if(id == null) throw new TaskException(522);
		} catch (IOException e) {
			if(client.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new TaskException(522);
			}
			// Other I/O errors, including other HTTP statuses, propagate unchanged.
			throw e;
		}
	}

	@Override
	public final Object getExtra(int kind) {
		Object extra = null;
		switch (kind) {
		case 256:
			// null maps to NO_RESPONSE, true to ACCEPT and false to REJECT.
			extra = response == null ? PushResponse.NO_RESPONSE : (response ? PushResponse.ACCEPT : PushResponse.REJECT);
			break;
		default: extra = super.getExtra(kind); break;
		}
		return extra;
	}

	public PushKeyTask(Context context, String key, String receiverDeviceId, String comment, byte[] thumbnail) {
		super(context);
		this.key = key;
		this.receiverDeviceId = receiverDeviceId;
		this.comment = comment;
		if(thumbnail != null) {
			// NO_WRAP keeps the encoded text on one line; a null thumbnail leaves the field null,
			// and that null is what goes into the request body.
			this.thumbnail = Base64.encodeToString(thumbnail, Base64.NO_WRAP);
		}
	}

	@Override
	public final String getErrorName(int errorCode) {
		String errorName = null;
		switch(errorCode) {
		case 522:
			errorName = "ERROR_SEND_KEY_FAILED";
			break;
		default:
			errorName = super.getErrorName(errorCode);
			break;
		}
		return errorName;
	}
}

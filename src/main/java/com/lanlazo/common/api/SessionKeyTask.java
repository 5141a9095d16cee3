/*
 * Requests key/info with the key as an encoded path segment and copies each reply field into a
 * Keys.KeyInfo, missing numbers becoming 0 and missing strings null. A 404 is turned into error
 * 532 rather than an exception; other failures go on to BaseTask.run.
 */
package com.lanlazo.common.api;

import android.content.Context;
import android.util.Base64;

import com.lanlazo.common.BaseTask;
import com.lanlazo.common.core.Keys;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what the server knows of a key sent to this device; result 256 is its Keys.KeyInfo. An
 * unknown key ends with ERROR_NO_EXIST_KEY (532).
 */
public final class SessionKeyTask extends BaseTask {
	private final String key;
	private Keys.KeyInfo keyInfo;

	public SessionKeyTask(Context context, String key) {
		super(context);
		this.key = key;
	}

	@Override
	protected void execute() throws IOException, JSONException {
		JSONObject json;
		try {
			// URLEncoder encodes for forms, turning a space into +, but a path needs %20. Example:
			// "a b" becomes a+b, then a%20b.
			json = client.request(new URL(baseUrl, "key/info/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20")), null);
		} catch (IOException e) {
			if (client.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				postState(STATE_ERROR, 532);
				// Returns instead of throwing, so keyInfo stays null and run() adds no error of
				// its own.
				return;
			}
			throw e;
		}
		Keys.KeyInfo info = new Keys.KeyInfo();
		info.key = json.getString("key");
		info.sentAt = json.optInt("sent_at");
		info.expireAt = json.optInt("expire_at");
		info.fileCount = json.optInt("file_count");
		info.fileSize = json.optLong("file_size");
		info.comment = json.optString("comment", null);
		String thumbnail = json.optString("thumbnail", null);
		// Invalid Base64 makes Base64.decode throw IllegalArgumentException, which run() reports
		// as a protocol error.
		info.thumbnail = thumbnail != null ? Base64.decode(thumbnail, Base64.NO_WRAP) : null;
		info.deviceId = json.optString("device_id", null);
		info.deviceName = json.optString("device_name", null);
		info.profileName = json.optString("profile_name", null);
		info.osType = json.optString("os_type", null);
		keyInfo = info;
	}

	@Override
	public Object getExtra(int kind) {
		return kind == 256 ? keyInfo : super.getExtra(kind);
	}

	@Override
	public String getErrorName(int code) {
		return code == 532 ? "ERROR_NO_EXIST_KEY" : super.getErrorName(code);
	}

	@Override
	protected String getTaskName() {
		return "task_key_info";
	}
}

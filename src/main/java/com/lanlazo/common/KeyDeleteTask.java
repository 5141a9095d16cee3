/*
 * Deletes one or more transfer keys on the server and keeps the keys the server confirms. A single
 * key goes in the URL path. Several keys go as a JSON array in one batch request, and the per-key
 * results are filtered on code 200. A 404, or no confirmed key on the single path, becomes
 * ERROR_NO_EXIST_KEY; getResult(256) returns the confirmed keys.
 */
package com.lanlazo.common;

import android.content.Context;

import com.lanlazo.device.JsonSerializable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KeyDeleteTask extends BaseTask {
	/**
	 * Task-specific codes: stateName names 522, and getResult answers 256.
	 */
	private static final int ERROR_NO_EXIST_KEY = 522;
	private static final int RESULT_CODE_DELETED_KEY = 256;

	private String[] keys;
	private String[] deletedKeys;
	
	public KeyDeleteTask(Context context, String key) {
		super(context);
		this.keys = new String[1];
		keys[0] = key;
	}

	public KeyDeleteTask(Context context, String[] keys) {
		super(context);
		this.keys = keys;
	}
	
	
	@Override
	protected final String getTaskName() {
		return "task_delete_key";
	}

	@Override
	protected final void execute() throws TaskException, IOException, JSONException {
		try {
			if (keys.length == 1) {
				// URL-encoding keeps a key that holds slashes or spaces inside one path segment.
				URL apiUrl = new URL(baseUrl, "key/delete/" + URLEncoder.encode(keys[0], "UTF-8"));
                JSONObject object = client.request(apiUrl, null, new JsonSerializable[0]);
                String key = object.optString("key", null);

				// A reply without "key" leaves deletedKeys null, which ends in ERROR_NO_EXIST_KEY
				// below.
				if (key != null) {
					deletedKeys = new String[1];
					deletedKeys[0] = key;
				}
			} else {
				URL apiUrl = new URL(baseUrl, "key/delete");
				
				JSONObject request = new JSONObject();
				JSONArray keyArray = new JSONArray();
				for (String key : keys) {
					keyArray.put(key);
				}
				request.put("keys", keyArray);
				
				JSONArray response = client.requestArray(apiUrl, request);
				List<String> deletedKeyList = new ArrayList<String>();
				// Entries whose code is not 200 are left out. Example: three keys answered with
				// 200, 404 and 200 give a two-element result.
				for (int i = 0, c = response.length(); i < c; i++) {
					JSONObject entry = response.optJSONObject(i);
					String key = entry.optString("key", null);
					if (entry.optInt("code", 0) == 200) {
						deletedKeyList.add(key);
					}
				}
				// Unlike the single-key path, this yields an empty array rather than null when
				// nothing was deleted, so the null check below passes.
				deletedKeys = deletedKeyList.toArray(new String[deletedKeyList.size()]);
			}
		} catch (IOException e) {
			// Only a 404 status becomes a task error; any other I/O failure is rethrown unchanged.
			if (client.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new TaskException(ERROR_NO_EXIST_KEY, e.getMessage());
			} else {
				throw e;
			}
		}
		if (deletedKeys == null) {
			throw new TaskException(ERROR_NO_EXIST_KEY);
		}
	}

	@Override
	public final String stateName(int state) {
		switch (state) {
		case ERROR_NO_EXIST_KEY: return "ERROR_NO_EXIST_KEY";
		default: return super.stateName(state);
		}
	}
	
	@Override
	public final Object getResult(int resultCode) {
		switch (resultCode) {
		case RESULT_CODE_DELETED_KEY: return deletedKeys;
		default: return super.getResult(resultCode);
		}
	}
}

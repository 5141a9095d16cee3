package com.lanlazo.sdk.common.request;

import android.content.Context;

import com.lanlazo.device.JsonSerializable;
import com.lanlazo.sdk.common.client.TransferSession;
import com.lanlazo.transfer.http.BatchTransfer;
import com.lanlazo.transfer.http.ParallelBatchTransfer;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One exchange with a key's session server: it sends the action ("query" or "transfer" to
 * receive, "upload" to send) with the files already on this side, and gets back the session
 * state in mode ("transfer", "complete", "wrong_key") and the list of contents with their URLs.
 */
public class TransferRequest extends TransferSession {
	public static final class FileInfo {
		final String name;
		final long size;
		final long time;

		public FileInfo(String name, long size, long time) {
			this.name = name;
			this.size = size;
			this.time = time;
		}
	}

	/**
	 * One file of the session: size is the file's size for a receiver and the bytes the server
	 * already holds for a sender; times are in seconds.
	 */
	public static class ContentItem {
		public final String name;
		public final String url;
		public final long size;
		public final long serverTime;
		public final long time;

		public ContentItem(String name, String url, long size, long serverTime, long time) {
			this.name = name;
			this.url = url;
			this.size = size;
			this.serverTime = serverTime;
			this.time = time;
		}
	}

	protected final Context context;
	protected final String key;
	public String mode;
	// The device on the other side of the session, once there is one.
	public String deviceId;
	public boolean linkSharing;
	public BatchTransfer transfer;
	public ContentItem[] contents;
	public boolean noRetry;
	public URL serverUrl;
	private FileInfo[] files;

	public TransferRequest(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	public void setState(String mode) {
		this.mode = mode;
	}

	public void setFiles(FileInfo[] files) {
		this.files = files;
	}

	public int getCount() {
		return contents == null ? 0 : contents.length;
	}

	public ContentItem getEntry(int index) {
		return contents[index];
	}

	public void fetchContents(String mode, String key, JsonSerializable body) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("action", mode);
		json.put("key", key != null ? key : this.key);
		if (files != null) {
			JSONArray array = new JSONArray();
			for (FileInfo f : files) {
				array.put(new JSONObject().put("name", f.name).put("size", f.size).put("time", f.time));
			}
			json.put("files", array);
		}
		JSONObject response = request(serverUrl, json, body);
		setState(response.optString("state", mode));
		deviceId = response.optString("device_id", null);
		JSONArray array = response.optJSONArray("contents");
		if (array != null) {
			contents = new ContentItem[array.length()];
			for (int i = 0; i < contents.length; i++) {
				JSONObject o = array.getJSONObject(i);
				contents[i] = new ContentItem(o.getString("name"), new URL(serverUrl, o.getString("url")).toString(),
						o.optLong("size", -1), o.optLong("server_time", 0), o.optLong("time", 0));
			}
			transfer = new ParallelBatchTransfer(context);
		}
	}
}

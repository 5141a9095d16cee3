/*
 * Builds the list of files to send from File objects or FileItems, asks the server for a key
 * carrying their names, sizes, times and an optional thumbnail, then plugs into the TransferModes
 * loop as the sending side. Each pass reports the file list to the key's session, takes from its
 * reply how many bytes of each file the server already has, and uploads the rest from that offset.
 * The result slots add the share link and the direct timeout to the key data that TransferModes
 * gives.
 */
package com.lanlazo.common;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.lanlazo.device.DeviceNetwork;
import com.lanlazo.sdk.common.request.TransferRequest;
import com.lanlazo.transfer.http.Transfer;
import com.lanlazo.util.DocumentFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends files: it creates a key on the server for the list (posting (10,2571,key)), then uploads
 * each file to the URL the key's session gives, from the bytes the server already holds. In
 * DIRECT mode the session waits for a receiver before the upload starts and the task ends when
 * the receiver has everything; in UPLOAD and HYBRID modes it ends once the server has the files.
 */
public class FileModels extends TransferModes {
	public interface FileItem {
		Uri getUri();
		String getDisplayName();
		long getSize();
		long getLastModified();
	}

	public interface FileInfoProvider extends TransferModes.TransferConfig {
		String getDeviceName();
		String getDeviceKey();
	}

	/**
	 * Adapts a plain File to FileItem; each call reads the file's name, length or time from disk
	 * again.
	 */
	private static final class LocalFile implements FileItem {
		private final File file;

		LocalFile(File file) {
			this.file = file;
		}

		@Override
		public Uri getUri() {
			return Uri.fromFile(file);
		}

		@Override
		public String getDisplayName() {
			return file.getName();
		}

		@Override
		public long getSize() {
			return file.length();
		}

		@Override
		public long getLastModified() {
			return file.lastModified();
		}
	}

	private byte[] thumbnail;
	private Uri thumbnailUri;
	private String requestedKey;
	private String link;
	/**
	 * Reported as extra 4098; it starts at the key lifetime and the server's direct_timeout
	 * replaces it.
	 */
	private long directTimeout = KEY_LIFETIME_SECONDS;
	/**
	 * Set by the first non-empty file list, so the list event 2574 is posted once.
	 */
	private boolean listed;

	public FileModels(Context context, File[] files) {
		this(context, files, TransferMode.DIRECT);
	}

	public FileModels(Context context, File[] files, TransferMode mode) {
		this(context, files, mode, (byte[]) null);
	}

	public FileModels(Context context, File[] files, TransferMode mode, byte[] thumbnail) {
		this(context, files, mode, thumbnail, null);
	}

	public FileModels(Context context, File[] files, TransferMode mode, byte[] thumbnail, String key) {
		this(context, toItems(files), mode, thumbnail, key);
	}

	public FileModels(Context context, File[] files, TransferMode mode, Uri thumbnail) {
		this(context, files, mode, thumbnail, null);
	}

	public FileModels(Context context, File[] files, TransferMode mode, Uri thumbnail, String key) {
		this(context, toItems(files), mode, thumbnail, key);
	}

	public FileModels(Context context, List<FileItem> files) {
		this(context, files, TransferMode.DIRECT);
	}

	public FileModels(Context context, List<FileItem> files, TransferMode mode) {
		this(context, files, mode, (byte[]) null);
	}

	public FileModels(Context context, List<FileItem> files, TransferMode mode, byte[] thumbnail) {
		this(context, files, mode, thumbnail, null);
	}

	public FileModels(Context context, List<FileItem> files, TransferMode mode, byte[] thumbnail, String key) {
		super(context);
		init(files, mode, key);
		this.thumbnail = thumbnail;
	}

	public FileModels(Context context, List<FileItem> files, TransferMode mode, Uri thumbnail) {
		this(context, files, mode, thumbnail, null);
	}

	public FileModels(Context context, List<FileItem> files, TransferMode mode, Uri thumbnail, String key) {
		super(context);
		init(files, mode, key);
		this.thumbnailUri = thumbnail;
	}

	private static List<FileItem> toItems(File[] files) {
		List<FileItem> list = new ArrayList<FileItem>();
		for (File f : files) list.add(new LocalFile(f));
		return list;
	}

	private void init(List<FileItem> files, TransferMode mode, String key) {
		// A null mode falls back to DIRECT, the same default the shorter constructors use.
		this.mode = mode != null ? mode : TransferMode.DIRECT;
		this.requestedKey = key;
		items = new TransferItem[files.size()];
		for (int i = 0; i < items.length; i++) {
			FileItem f = files.get(i);
			// Modification time goes in as whole seconds: 5500 ms becomes 5, and writeFile sends
			// 5000 ms back. Every item starts with no server time and no bytes moved.
			items[i] = new TransferItem(context, f.getUri(), f.getDisplayName(), 0, f.getSize(), f.getLastModified() / 1000);
		}
	}

	@Override
	protected String getTaskName() {
		return "send";
	}

	/**
	 * Creates the key once; a retried run keeps it.
	 */
	@Override
	protected void fetchKeyInfo() throws TaskException, IOException, JSONException {
		if (key != null) return;
		JSONObject body = new JSONObject();
		body.put("mode", mode.name().toLowerCase());
		// requestedKey may be null, in which case JSONObject.put drops the entry and the field is
		// left out of the body.
		body.put("key", requestedKey);
		body.put("device_name", deviceInfo.deviceName);
		JSONArray files = new JSONArray();
		for (TransferItem item : items) {
			files.put(new JSONObject().put("name", item.name).put("size", item.size).put("time", item.time));
		}
		body.put("files", files);
		// A byte[] thumbnail given to a constructor wins; otherwise the Uri, if there is one, is
		// read in full.
		byte[] thumb = thumbnail != null ? thumbnail : readThumbnail();
		if (thumb != null) {
			body.put("thumbnail", Base64.encodeToString(thumb, Base64.NO_WRAP));
		}
		JSONObject json = client.request(new URL(baseUrl, "key/create"), body);
		key = json.getString("key");
		// The session server may be absent; createState then leaves the request's serverUrl unset.
		serverUrl = json.optString("server", null);
		// 0 when absent, which makes extra 259 report the full key lifetime.
		expiresTime = json.optLong("expires_time", 0);
		link = json.optString("link", null);
		directTimeout = json.optLong("direct_timeout", directTimeout);
		String modeName = json.optString("mode", null);
		if (modeName != null) {
			// The server may switch the mode; a name TransferMode does not know makes valueOf
			// throw IllegalArgumentException, which run() reports as ERROR_SERVER_WRONG_PROTOCOL.
			mode = TransferMode.valueOf(modeName.toUpperCase());
		}
		updateState(10, 2571, key);
	}

	private byte[] readThumbnail() throws IOException {
		if (thumbnailUri == null) return null;
		InputStream in = DocumentFileUtils.openInputStream(context, thumbnailUri);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 8 KB chunks into memory; the stream is closed even when reading fails.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Asks the session where each file goes and how much of it the server holds; true the first
	 * time the list comes, which is when the transfer starts.
	 */
	@Override
	protected boolean receiveFiles(TransferRequest request, String action, DeviceNetwork network) throws TaskException, IOException, JSONException {
		TransferRequest.FileInfo[] files = new TransferRequest.FileInfo[items.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = new TransferRequest.FileInfo(items[i].name, items[i].size, items[i].time);
		}
		request.setFiles(files);
		// Sends this side's list and reads back the session's content entries, which are matched
		// to items by index.
		request.fetchContents("upload", key, network);
		// The receiver, as the session names it: result 258.
		deviceId = request.deviceId;
		// An empty reply leaves listed unset, so the 2574 list event waits for a pass that has
		// files; executeRequest then calls onError.
		if (request.getCount() == 0) return false;
		for (int i = 0; i < request.getCount() && i < items.length; i++) {
			TransferRequest.ContentItem content = request.getEntry(i);
			items[i].setServerTime(content.serverTime);
			// Finished items keep their count; for the rest, the server's size is where the upload
			// resumes, and a negative size counts as 0. Example: a 10 MB file the server holds 4
			// MB of resumes at 4 MB.
			if (!items[i].isCompleted()) {
				items[i].transferred = Math.max(0, content.size);
			}
		}
		boolean first = !listed;
		listed = true;
		return first;
	}

	/**
	 * "wait": no receiver has come yet.
	 */
	@Override
	protected void onError(TransferRequest request) throws TaskException {
		if (!"wait".equals(request.mode)) {
			// Any other empty reply still fails as a protocol error.
			super.onError(request);
		}
	}

	@Override
	protected void writeFile(Transfer transfer, URL url, TransferItem item, long readSize) throws IOException {
		// item.time is in seconds, so it is turned back into milliseconds for the upload.
		transfer.upload(item.uri, readSize, item.size, item.time * 1000, url);
	}

	@Override
	protected void finishFile(TransferItem item) {
	}

	/**
	 * In DIRECT mode the files are only done when the receiver has them, which the session
	 * tells with "complete".
	 */
	@Override
	protected boolean isFinished() {
		// So in DIRECT mode executeRequest never sets the state to complete itself, and the loop
		// runs until the session reports complete.
		return super.isFinished() && mode != TransferMode.DIRECT;
	}

	@Override
	protected boolean shouldSkip(TransferRequest request, TransferRequest prevRequest) {
		// Ends the TransferModes loop: once a pass saw complete or wrong_key, the next one is not
		// run.
		return isDone(prevRequest);
	}

	@Override
	public Object getExtra(int kind) {
		switch (kind) {
		// The share link from key/create, null until the key exists.
		case 4096: return link;
		case 4098: return Long.valueOf(directTimeout);
		default: return super.getExtra(kind);
		}
	}

	@Override
	public String getErrorName(int errorCode) {
		switch (errorCode) {
		case 532: return "ERROR_NO_EXIST_KEY";
		default: return super.getErrorName(errorCode);
		}
	}
}

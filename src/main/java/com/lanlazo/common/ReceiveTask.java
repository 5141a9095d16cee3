/*
 * Downloads the files behind a transfer key into a save folder, writing each file to a part file
 * and renaming it when done. fetchKeyInfo resolves the key to its device, server and transfer
 * mode. receiveFiles exchanges file lists with the server, gives each entry a unique local name,
 * checks free space and reports whether new work appeared. writeFile streams each item into its
 * part file, and finishFile renames it and sets its time. Errors 533 to 535 are marked not to
 * retry.
 */
package com.lanlazo.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.device.DeviceNetwork;
import com.lanlazo.transfer.http.Transfer;
import com.lanlazo.sdk.common.request.TransferRequest;
import com.lanlazo.util.DocumentFileUtils;
import com.lanlazo.util.HashUtils;

public class ReceiveTask extends TransferModes {

	protected Uri saveUri;
	/**
	 * Reset to true by setConfig; finishFile uses it to choose between the item's time and the
	 * current time.
	 */
	protected boolean useServerTime = true;
	protected boolean resumeEnabled = true;
	protected boolean skipExisting = true;
	/**
	 * Set by prepareDestination from the probe result and read when new items are named.
	 */
	protected boolean sanitizeNames = false;
	private String[] excludeNames;
	private Pattern excludePattern;
	/**
	 * Set only for link-sharing keys and returned as extra kind 4096.
	 */
	private String termsUrl;
	/**
	 * When given, overrides any configured saveUri in run.
	 */
	protected Uri initialUri;

	public interface ReceiveConfig extends TransferConfig {
		public Uri getSaveUri();
		public boolean isSkipExisting();
	}

	public ReceiveTask(Context context, String key) {
		super(context);
		this.key = key;
	}

	public ReceiveTask(Context context, String key, Uri initialUri) {
		super(context);
		this.key = key;
		this.initialUri = initialUri;
	}

	public ReceiveTask(Context context, String key, Pattern excludePattern) {
		super(context);
		this.key = key;
		this.excludePattern = excludePattern;
	}

	/**
	 * Replaces backslash, ?, :, *, ", > , < and | with an underscore and tabs with spaces, so
	 * "a?b\tc" becomes "a_b c"; slashes are kept.
	 */
	protected static String sanitizeName(String name) {
		return name.replaceAll("[\\\\?:*\"><|]", "_").replaceAll("\t", " ");
	}

	// Keeps sub folders of a received name below the save folder
	private static String relativeName(String name) {
		// Empty parts are dropped and dot parts replaced, so "/a//../b" gives "a/_/b" and "/"
		// gives "_".
		StringBuilder sb = new StringBuilder();
		for(String part : name.split("/")) {
			if(part.isEmpty()) continue;
			if(part.equals(".") || part.equals("..")) part = "_";
			if(sb.length() > 0) sb.append('/');
			sb.append(part);
		}
		return sb.length() > 0 ? sb.toString() : "_";
	}
	
	@Override
	public final String getErrorName(int errorCode) {
		String errorName = null;
		switch(errorCode) {
		case 532: errorName = "ERROR_NO_EXIST_KEY"; break;
		case 533: errorName = "ERROR_FILE_NO_DOWNLOAD_PATH"; break;
		case 534: errorName = "ERROR_FILE_NO_DISK_SPACE"; break;
		case 535: errorName = "ERROR_FILE_DISK_NOT_MOUNTED"; break;
		case 536: errorName = "ERROR_LINK_SHARING_KEY"; break;
		default: errorName = super.getErrorName(errorCode); break;
		}
		return errorName;
	}

	@Override
	public final String getErrorCategory(int errorCode) {
		String category = null;
		switch(errorCode) {
		case 533:
		case 534:
		case 535:
			category = "FILE_ACCESS_ERROR";
			break;
		default:
			category = super.getErrorCategory(errorCode);
			break;
		}
		return category;
	}

	@Override
	public final Object getExtra(int kind) {
		Object extra = null;
		switch (kind) {
		case 4096: extra = termsUrl; break;
		default: extra = super.getExtra(kind); break;
		}
		return extra;
	}

	@Override
	protected void executeRequest(TransferRequest request) {
		try {
			super.executeRequest(request);
		} catch (Exception e) {
			if(e instanceof TaskException) {
				int code = ((TaskException) e).code;
				// File system errors will not go away by retrying
				if(code == 535 || code == 534 || code == 533) {
					request.noRetry = true;
				}
			}
			// Rethrows the exception unchanged; sneakyThrow lets checked exceptions pass through
			// this override, which declares none.
			throw ReceiveTask.<RuntimeException>sneakyThrow(e);
		}
	}

	@Override
	protected final void handleIoError(TransferRequest request) throws TaskException, IOException {
		try {
			super.handleIoError(request);
		} catch (IOException e) {
			// An I/O error from the base handler becomes 534 when the save folder has no free
			// space, or when the error is ENOSPC (read from the errno cause on API 21 and later,
			// from the message text before); anything else is rethrown.
			if(DocumentFileUtils.getFreeSpace(getContext(), saveUri) == 0) {
				throw new TaskException(534, e.getMessage());
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e.getCause() instanceof ErrnoException && ((ErrnoException)e.getCause()).errno == OsConstants.ENOSPC) {
				throw new TaskException(534, e.getMessage());
			} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
				throw new TaskException(534, e.getMessage());
			}
			throw e;
		}
	}

	@Override
	final void handleState(String state) {
		// The error is posted first, and the state still reaches the base handler.
		if("wrong_key".equals(state)) {
			postState(STATE_ERROR, 532);
		}
		super.handleState(state);
	}

	@Override
	protected String getTaskName() {
		return "recv";
	}

	@Override
	public void setConfig(Observer config) {
		super.setConfig(config);
		if(config instanceof ReceiveConfig) {
			saveUri = ((ReceiveConfig) config).getSaveUri();
			// Resume and server times are forced on whenever a ReceiveConfig is applied;
			// skipExisting comes from the config.
			useServerTime = true;
			skipExisting = ((ReceiveConfig) config).isSkipExisting();
			resumeEnabled = true;
		}
	}

	@Override
	protected final void prepareDestination() {
		try {
			// The mount check applies only when the save path lies under external storage.
			if(saveUri.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					postState(STATE_ERROR, 535);
					throw new TaskException(535, "Disk not mounted");
				}
			}
			// Creation is tried once and the check repeated, so a folder that still does not exist
			// fails with 533.
			if(!DocumentFileUtils.exists(context, saveUri)) {
				DocumentFileUtils.mkdir2(context, saveUri);
			}
			if(!DocumentFileUtils.exists(context, saveUri)) {
				postState(STATE_ERROR, 533);
				throw new TaskException(533, "Cannot find path");
			}
			// Probe whether names with special characters can be created in the destination
			Uri probe = DocumentFileUtils.getChildUri(context, saveUri, ".?");
			if(!DocumentFileUtils.exists(context, probe)) {
				DocumentFileUtils.createFile(context, probe);
			}
			// If ".?" could be created, names keep their characters. Otherwise sanitizeNames turns
			// on sanitizeName for every received name.
			if(DocumentFileUtils.exists(context, probe)) {
				sanitizeNames = false;
				DocumentFileUtils.delete(context, probe);
			} else {
				sanitizeNames = true;
				// "._" is what sanitizeName makes of the probe name, so a leftover file by that
				// name is removed as well.
				Uri sanitizedProbe = DocumentFileUtils.getChildUri(context, saveUri, "._");
				if(DocumentFileUtils.exists(context, sanitizedProbe)) {
					DocumentFileUtils.delete(context, sanitizedProbe);
				}
			}
			super.prepareDestination();
		} catch (Exception e) {
			throw ReceiveTask.<RuntimeException>sneakyThrow(e);
		}
	}

	@Override
	protected void fetchKeyInfo() throws TaskException, IOException, JSONException {
		try {
			// URLEncoder writes spaces as "+", so they are turned into %20 for the path segment.
			URL url = new URL(baseUrl, "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
			JSONObject json = client.request(url, null);
			// A link-sharing key is not received here: its auth key and device id are saved for
			// the link-sharing download, and the task fails with 536.
			if(json.optBoolean("is_link_sharing", false)) {
				termsUrl = json.optString("terms_url", null);
				String authKey = json.optString("authz_key", null);
				String authDeviceId = json.optString("device_id", null);
				LinkSharingDownloadTask.saveAuthKey(context, authKey, authDeviceId);
				throw new TaskException(536);
			}
			// The key as the server returns it replaces the one entered; a reply without a key
			// counts as a wrong key (532), as does an HTTP 404.
			key = json.optString("key", key);
			deviceId = json.optString("device_id", null);
			serverUrl = json.optString("server", null);
			if(json.optString("key", null) == null) {
				throw new TaskException(532);
			}
			// A missing mode means direct; an unknown mode name leaves mode unchanged.
			String modeName = json.optString("mode", "direct");
			if(modeName.equals("direct")) {
				mode = TransferMode.DIRECT;
			} else if(modeName.equals("upload")) {
				mode = TransferMode.UPLOAD;
			} else if(modeName.equals("hybrid")) {
				mode = TransferMode.HYBRID;
			}
			expiresTime = json.optLong("expires_time", 0);
		} catch (IOException e) {
			if(client.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new TaskException(532);
			}
			throw e;
		}
	}

	@Override
	protected boolean receiveFiles(TransferRequest request, String action, DeviceNetwork network)	throws TaskException, IOException, JSONException {
		boolean hasNew = false;
		// At most two passes. When resume is on and no items exist yet, a "transfer" request is
		// first sent as "query", free space is checked, and the second pass sends "transfer"; the
		// loop breaks once the request mode is not "query".
		for(int pass = 0; pass < 2; pass++) {
			boolean diff = false;
			if("transfer".equals(action)) {
				if(items == null) {
					if(resumeEnabled) {
						action = "query";
					} else {
						diff = true;
					}
				}
			}
			if(items != null) {
				TransferRequest.FileInfo[] files = new TransferRequest.FileInfo[items.length];
				for(int i=0; i<files.length; i++) {
					// Sizes come from the part file, or from the final file when there is no part
					// file or the item needs a rename; -1 means no file, and skipped items report
					// their full size.
					Uri path = items[i].getPartUri();
					if(path == null || items[i].needsRename()) {
						path = items[i].uri;
					}
					long size = -1;
					if(items[i].isSkipped()) {
						size = items[i].size;
					} else if(DocumentFileUtils.exists(context, path)) {
						size = DocumentFileUtils.length(context, path);
					}
					files[i] = new TransferRequest.FileInfo(items[i].name, size, DocumentFileUtils.lastModified(context, path) / 1000);
				}
				request.setFiles(files);
			}
			request.fetchContents(action, null, network);
			int count = request.getCount();
			if(count > 0) {
				if(items != null) {
					if(items.length != count) {
						// Growing the array leaves null slots, which the loop below fills as new
						// items.
						items = Arrays.copyOf(items, count);
					}
				} else {
					items = new ReceiveItem[count];
				}
				for(int i=0; i<count; i++) {
					TransferRequest.ContentItem fileEntry = request.getEntry(i);
					if(items[i] != null) {
						items[i].setServerTime(fileEntry.serverTime);
						// An unchanged size does not count as new work; a changed size updates the
						// item and sets hasNew.
						if(fileEntry.size == items[i].size) continue;
						items[i].size = fileEntry.size;
					} else {

						// New names are made relative, then sanitized if the probe failed, then
						// made unique against existing files and earlier items.
						String name = relativeName(fileEntry.name);
						if(sanitizeNames) name = sanitizeName(name);
						name = uniqueName(name, fileEntry.size);
						Uri uri = DocumentFileUtils.getChildUri(context, saveUri, name);
						// The last argument becomes isSkipped(). It is false with no exclusion
						// set or with a name in excludeNames, and otherwise true unless
						// excludePattern matches. Skipped items are read but not written.
						items[i] = new ReceiveItem(context, uri, name, fileEntry.serverTime, fileEntry.size, fileEntry.time,
								(excludeNames == null && excludePattern == null) ? false
								: (excludeNames != null && Arrays.asList(excludeNames).contains(name)) ? false
								: (excludePattern == null || !excludePattern.matcher(name).matches()));
						// A complete file already at the final name is renamed to its part name,
						// so the next file list reports it through its part file at full size.
						if(resumeEnabled && !items[i].isSkipped() && DocumentFileUtils.exists(context, uri)) {
							if(DocumentFileUtils.length(context, uri) == fileEntry.size) {
								DocumentFileUtils.rename(context, items[i].uri, DocumentFileUtils.getName2(context, items[i].getPartUri()));
							}
						}
					}
					hasNew = true;
				}
			}
			// Without resume, partial files left from earlier attempts are dropped
			if(diff && items != null) {
				for(TransferItem item : items) {
					if(item != null) {
						DocumentFileUtils.delete(context, item.getPartUri());
					}
				}
			}
			if(!"query".equals(request.mode)) break;
			// diskSize is the bytes still needed: each unskipped item's size minus what its part
			// file holds. For sizes 600 and 400 with 200 bytes already in the first part this
			// gives 800; with 800 bytes free the limit is 760, so 534 is thrown. A free space of
			// -1 skips the check.
			long diskSize = 0;
			for(TransferItem item : items) {
				if(item.isSkipped()) continue;
				diskSize += item.size;
				long remSize = 0;
				Uri file = item.getPartUri();
				if(DocumentFileUtils.exists(context, file)) {
					remSize = DocumentFileUtils.length(context, file);
				}
				diskSize += -remSize;
			}

			long freeSpace = DocumentFileUtils.getFreeSpace(getContext(), saveUri);
			if(freeSpace != -1) {
				if(diskSize > (freeSpace * 95 / 100)) {
					throw new TaskException(534, "ENOSPC (No space left on device)");
				}
			}
			action = "transfer";
		}
		return hasNew;
	}

	public final class ReceiveItem extends TransferItem {
		private Uri partUri;
		private boolean skipped;
		ReceiveItem(Context context, Uri uri, String name, long serverTime, long size, long date, boolean skipped) {
			super(context, uri, name, serverTime, size, date);
			this.skipped = skipped;
		}
		@Override
		final synchronized void init(Context context, Uri uri, String name, long serverTime, long size, long date) {
			super.init(context, uri, name, serverTime, size, date);
			// A name that would pass 255 characters once the 13-character part suffix is added
			// gets a part file named by the MD5 of the name, in the same folder; shorter names
			// just get the suffix appended.
			if(DocumentFileUtils.getName2(context, uri).length() + 13 > 255) {
				partUri = DocumentFileUtils.getChildUri(context, DocumentFileUtils.getParentUri(context, uri), HashUtils.md5(DocumentFileUtils.getName2(context, uri)) + ".sendanywhere");
			} else {
				partUri = Uri.parse(uri.toString() + ".sendanywhere");
			}
		}

		@Override
		public final boolean isSkipped() {
			return skipped;
		}
		@Override
		final Uri getPartUri() {
			return partUri;
		}
	}

	/**
	 * When resuming, an existing file of exactly the expected size makes the name available so the
	 * file is reused. Otherwise, with skipExisting on, an existing file blocks the name, and so
	 * does any earlier item with the same name.
	 */
	private boolean isNameAvailable(String name, long size) {
		Uri uri = DocumentFileUtils.getChildUri(context, saveUri, name);
		if(resumeEnabled) {
			if(DocumentFileUtils.exists(context, uri)) {
				if(DocumentFileUtils.length(context, uri) == size) {
					return true;
				}
			}
		}
		if(skipExisting) {
			if(DocumentFileUtils.exists(context, uri)) {
				return false;
			}
		}
		boolean existsInItems = false;
		if(items != null) {
			for(TransferItem item : items) {
				if(item == null) continue;
				if(name.equals(item.name)) {
					existsInItems = true;
					break;
				}
			}
		}
		if(existsInItems) {
			return false;
		}
		return true;
	}

	/**
	 * Tries "name(1)" to "name(99)" and keeps the extension, so "photo.jpg" becomes "photo(1).jpg"
	 * and ".hidden", whose dot sits at position 0, becomes ".hidden(1)". If no candidate is free,
	 * the name is returned unchanged.
	 */
	protected final String uniqueName(String name, long size) {
		if(!isNameAvailable(name, size)) {
			String front = name;
			String ext = "";
			int pos = name.lastIndexOf('.');
			if(pos > 0) {
				front = name.substring(0, pos);
				ext = name.substring(pos);
			}
			for(int i=1; i<100; i++) {
				String str = String.format("%s(%d)%s", front, i, ext);
				// An over-long candidate is cut before the extension by the overflow, so a
				// 258-character candidate loses 3 characters from its front.
				if(str.length() > 255) {
					String frontCut = front.substring(0, front.length() - (str.length() - 255));
					str = String.format("%s(%d)%s", frontCut, i, ext);
				}
				if(isNameAvailable(str, size)) {
					name = str;
					break;
				}
			}
		}
		return name;
	}

	@Override
	protected final void writeFile(Transfer download, URL url, TransferItem item, long readSize) throws IOException {
		if(!item.isSkipped()) {
			Uri dest = item.uri;
			Uri partUri = item.getPartUri();
			// Parent folders are created because relativeName keeps sub folders in item names.
			Uri parent = DocumentFileUtils.getParentUri(context, dest);
			if(!DocumentFileUtils.exists(context, parent)) {
				DocumentFileUtils.mkdirs2(context, parent);
			}
			download.download(url, partUri, readSize);
		} else {
			// Skipped items are read for their full size with no destination file.
			download.download(url, null, item.size);
		}
	}

	@Override
	protected final void finishFile(TransferItem item) throws FileNotFoundException {
		if(!item.isSkipped()) {
			// An existing file at the final name is deleted first; the part file is renamed using
			// only the last path segment of the name, since it already sits in the target's
			// folder.
			if(item.needsRename()) {
				if(DocumentFileUtils.exists(context, item.uri)) {
					DocumentFileUtils.delete(context, item.uri);
				}
				if(!DocumentFileUtils.rename(context, item.getPartUri(), new File(item.name).getName())) {
					Log.e(getClass().getName(), "Rename error: " + item.getPartUri() + " -> " + item.uri);
				}
			}
			// Item times are in seconds, so 5 becomes 5000 ms; a zero time, or useServerTime off,
			// uses the current time, and a failure is only logged.
			if(!DocumentFileUtils.setLastModified(context, item.uri, useServerTime && item.time > 0 ? item.time * 1000 : System.currentTimeMillis())) {
				Log.e(getClass().getName(), "set modified time error: " + item.uri.getPath());
			}
		}
	}

	@Override
	protected final boolean shouldSkip(TransferRequest request,	TransferRequest prevRequest) {
		// If the previous request is not done and the task is not cancelled, this request's own
		// state decides; otherwise the previous request's state does.
		boolean prevDone = isDone(prevRequest);
		if(!prevDone && !cancelled.get()) {
			return isDone(request);
		}
		return prevDone;
	}

	@Override
	public void run() {
		// initialUri wins over a configured saveUri; without either, a fixed folder on external
		// storage is used.
		if(initialUri != null) {
			this.saveUri = initialUri;
		} else if(this.saveUri == null) {
			this.saveUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SendAnywhere"));
		}
		super.run();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

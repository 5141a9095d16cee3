/*
 * Adds no behaviour of its own: each constructor passes the key and its option, an initial Uri or
 * an exclude pattern, straight to ReceiveTask.
 */
package com.lanlazo.common.api;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.common.ReceiveTask;

import java.util.regex.Pattern;

/**
 * The name LinkTask knows the key download by: it is ReceiveTask.
 */
public class DownloadTask extends ReceiveTask {
	public DownloadTask(Context context, String key) {
		super(context, key);
	}

	public DownloadTask(Context context, String key, Uri initialUri) {
		super(context, key, initialUri);
	}

	public DownloadTask(Context context, String key, Pattern excludePattern) {
		super(context, key, excludePattern);
	}
}

/*
 * Lazily created singleton that passes pending file chooser callbacks to WebPageRackActivity,
 * which takes one and sets its field back to null.
 */
package com.lanlazo.kohlrabi.webpage;

import android.net.Uri;
import android.webkit.ValueCallback;

public final class FileCallbackHolder {
	private static FileCallbackHolder instance = null;
	
	public static FileCallbackHolder getInstance() {
		if (instance == null)
			instance = new FileCallbackHolder();
		return instance;
	}
	
	private FileCallbackHolder() { }
	
	ValueCallback<Uri> singleCallback = null;
	ValueCallback<Uri[]> multiCallback = null;
}

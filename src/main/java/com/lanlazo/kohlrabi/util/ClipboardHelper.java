/*
 * Wraps the system ClipboardManager for plain text. copyText is static and replaces the primary
 * clip. pasteText goes through the lazily created single instance and reads only the first item.
 */
package com.lanlazo.kohlrabi.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Plain-text copy and paste through the system clipboard.
 */
public final class ClipboardHelper {
	private static ClipboardHelper instance = null;

	private ClipboardHelper() {
	}

	public static ClipboardHelper getInstance() {
		if (instance == null)
			instance = new ClipboardHelper();
		return instance;
	}

	public static void copyText(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	/**
	 * The first clip item as text, or null when the clipboard holds nothing.
	 */
	public final String pasteText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return null;
		// coerceToText also turns URI or intent items into text, so clips that are not plain text
		// can still give a string.
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		return text == null ? null : text.toString();
	}
}

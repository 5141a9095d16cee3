package com.lanlazo.kohlrabi.util;

import com.lanlazo.kohlrabi.main.MainApplication;

/**
 * App strings read through the application context, so code without a Context of its own can use
 * them. Every method is static; getInstance exists for the callers that go through it.
 */
public final class StringResources {
	private static StringResources instance = null;

	private StringResources() {
	}

	public static StringResources getInstance() {
		if (instance == null)
			instance = new StringResources();
		return instance;
	}

	public static String getString(int resId) {
		return MainApplication.getInstance().getString(resId);
	}

	public static String getString(int resId, Object... formatArgs) {
		return MainApplication.getInstance().getString(resId, formatArgs);
	}

	public final String getFormattedString(int resId, Object... formatArgs) {
		return getString(resId, formatArgs);
	}

	public static String get(int resId) {
		return getString(resId);
	}
}

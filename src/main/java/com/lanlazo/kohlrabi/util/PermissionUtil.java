/*
 * One real check, isGranted: true below API 23, otherwise whatever Settings.canDrawOverlays
 * reports. init and every instance method lead to it, so all of them give the same answer.
 */
package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The one permission the browser needs before it can open a page: drawing the floating coin and
 * its pages over other apps (granted at install time below API 23). Storage and location are
 * asked for only when a page needs them (PermissionDialogHelper).
 */
public final class PermissionUtil {
	private static PermissionUtil instance = null;

	private PermissionUtil() {
	}

	public static PermissionUtil getInstance() {
		if (instance == null)
			instance = new PermissionUtil();
		return instance;
	}

	public static PermissionUtil init() {
		return getInstance();
	}

	public static boolean isGranted(Context context) {
		// The version test comes first, so canDrawOverlays, which exists only from API 23, is
		// never called on older systems.
		return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
	}

	public final boolean hasRequiredPermissions(Context context) {
		return isGranted(context);
	}

	public final boolean isPermissionGranted(Context context) {
		return isGranted(context);
	}

	public final boolean hasPermission(Context context) {
		return isGranted(context);
	}
}

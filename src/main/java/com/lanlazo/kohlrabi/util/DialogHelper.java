/*
 * Each builder returns a dialog that is created but not shown: one with title and message, one
 * that adds a custom view, and one that changes the window type when the context is not an
 * activity.
 */
package com.lanlazo.kohlrabi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Builds AlertDialogs that are not shown yet; callers add their buttons with setButton and call
 * show.
 */
public final class DialogHelper {
	private static DialogHelper instance = null;

	private DialogHelper() {
	}

	public static DialogHelper getInstance() {
		if (instance == null)
			instance = new DialogHelper();
		return instance;
	}

	/**
	 * For contexts that are not an activity (the application or the overlay service): the dialog
	 * gets a system-alert window, which needs no activity token.
	 */
	public final AlertDialog createAlertDialog(Context context, String title, String message) {
		// The type is set on the created dialog before it is shown, which is when its window is
		// added.
		AlertDialog dialog = createDialog(context, title, message);
		if (!(context instanceof Activity))
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return dialog;
	}

	public final AlertDialog createDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		return builder.create();
	}

	/**
	 * The custom view is placed below the message in the same dialog.
	 */
	public final AlertDialog createDialogWithView(Context context, String title, String message, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setView(view);
		return builder.create();
	}
}

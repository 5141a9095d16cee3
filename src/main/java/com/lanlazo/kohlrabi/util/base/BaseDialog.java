/*
 * Builds an untitled, cancelable, centered dialog from a subclass's view and layout changes, and
 * offers show and dismiss on it. The constructor runs initialize and so createDialog, which calls
 * createView and adjustLayoutParams; only after that does the object become the static instance.
 * Dismissal, by dismiss or by the user, nulls the dialog and clears the static instance if it
 * still points here.
 */
package com.lanlazo.kohlrabi.util.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public abstract class BaseDialog {

	private static BaseDialog instance = null;

	public Dialog dialog = null;
	private boolean shown = true;

	public Context context;

	/**
	 * -1 makes createDialog use TYPE_APPLICATION; any other value is given to setType as it
	 * stands.
	 */
	protected int windowType = -1;

	public BaseDialog(Context context) {
		this.context = context;
		initialize();
		instance = this;
	}

	protected void initialize() {
		createDialog();
	}

	public static BaseDialog getInstance() {
		return instance;
	}

	protected abstract View createView();

	protected abstract LayoutParams adjustLayoutParams(LayoutParams params);

	protected void createDialog() {
		dialog = new Dialog(context);
		// Window features must be requested before setContentView, so this comes first.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(windowType == -1)
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		else
			dialog.getWindow().setType(windowType);

		View v = createView();
		dialog.setContentView(v);

		dialog.setCancelable(true);

		// Starts from the window's current attributes, then sets full width and wrap-content
		// height as defaults that adjustLayoutParams may override.
		LayoutParams l = new LayoutParams();
		l.copyFrom(dialog.getWindow().getAttributes());
		dialog.getWindow().setGravity(Gravity.CENTER);
		l.width = LayoutParams.MATCH_PARENT;
		l.height = LayoutParams.WRAP_CONTENT;

		l = adjustLayoutParams(l);
		dialog.getWindow().setAttributes(l);

		// However the dialog is dismissed, the dialog and, unless a newer dialog took it, the
		// static instance are cleared, so show does nothing afterwards.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				shown = false;
				BaseDialog.this.dialog = null;
				if (instance == BaseDialog.this)
					instance = null;
			}
		});
	}

	public final void show() {
		if (dialog != null)
			dialog.show();
	}

	public final void dismiss() {
		shown = false;
		if (dialog != null)
			dialog.dismiss();
		if (instance == this)
			instance = null;
	}

}

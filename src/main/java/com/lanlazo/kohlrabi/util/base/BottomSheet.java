/*
 * Wraps a subclass's view in a support-library bottom sheet dialog, built once in the constructor;
 * show and dismiss do nothing if no dialog was made.
 */
package com.lanlazo.kohlrabi.util.base;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import com.lanlazo.kohlrabi.util.ScreenMetrics;

public abstract class BottomSheet
{
	private BottomSheetDialog dialog = null;
	public Context context;


	public BottomSheet(Context context)
	{
		this.context = context;

		setupSheet();
	}
	
	protected abstract View createView();

	protected void setupSheet()
	{
		View v = createView();
		dialog = new BottomSheetDialog(context);
		dialog.setContentView(v);

		// After setContentView the view's parent is the sheet frame that carries the
		// BottomSheetBehavior.
		View parent = (View) v.getParent();
		BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);

		// Screen height less the status bar, so even collapsed the sheet shows up to the status
		// bar.
		int maxHeight = ScreenMetrics.getInstance().getScreenHeight() - ScreenMetrics.getInstance().statusBarHeight;
		behavior.setPeekHeight(maxHeight);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}
	
	public final void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	public final void dismiss() {
		if (dialog != null) dialog.dismiss();
	}

}

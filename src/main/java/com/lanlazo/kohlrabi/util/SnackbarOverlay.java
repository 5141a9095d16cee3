/*
 * Holds the state for showing a snackbar in a separate system window rather than inside an
 * activity: the context and its window manager, the message, duration, optional action and dismiss
 * callback, and the Snackbar once built. SnackbarOverlayFrame and SnackbarCoordinator read and
 * write these package-private fields, and createOverlayParams gives the layout for the window the
 * coordinator is added to.
 */
package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public final class SnackbarOverlay {
    public static final class SnackbarAction {
        final CharSequence text;
        final View.OnClickListener listener;
        public SnackbarAction(final CharSequence text, final View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    public final Context context;
    public SnackbarAction action;
    Snackbar.Callback dismissCallback;
    public final WindowManager windowManager;
    final int duration;
    final CharSequence message;
    Snackbar snackbar;

    public SnackbarOverlay(final Context context, final CharSequence message) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.message = message;
        // Duration 0 is Snackbar.LENGTH_LONG.
        this.duration = 0;
    }

    public final static WindowManager.LayoutParams createOverlayParams(final int windowType, final IBinder windowToken) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Layout direction 0 is left-to-right, so the relative bottom-center gravity resolves to
        // plain absolute gravity.
        params.gravity = android.support.v4.view.GravityCompat.getAbsoluteGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this bar's window reach the windows behind it.
        // The window stays focusable, so it can still get key events such as back.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.type = windowType;
        // The token attaches the new window to an existing one; the caller passes the frame's
        // token.
        params.token = windowToken;
        return params;
    }
}

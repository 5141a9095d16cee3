/*
 * A frame whose attachment starts the snackbar. Once it has a window token, it creates a
 * SnackbarCoordinator with an AppCompat theme and adds it as a second window tied to that token.
 */
package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.lanlazo.android.flipbrowser.R;

public final class SnackbarOverlayFrame extends FrameLayout {
    final SnackbarOverlay overlay;

    public SnackbarOverlayFrame(final SnackbarOverlay overlay, final Context context) {
        super(context);
        this.overlay = overlay;
    }

    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        final SnackbarOverlay overlay = this.overlay;
        // The AppCompat theme wrapper gives the support-library snackbar views the theme
        // attributes they inflate with.
        final SnackbarCoordinator coordinator = new SnackbarCoordinator(overlay, new ContextThemeWrapper(overlay.context, R.style.Theme_AppCompat), this);
        // The window token exists only after attachment, so the coordinator window can only be
        // added here.
        overlay.windowManager.addView(coordinator, SnackbarOverlay.createOverlayParams(1000, getWindowToken()));
    }
}

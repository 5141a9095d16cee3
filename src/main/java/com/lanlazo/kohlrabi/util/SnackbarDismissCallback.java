/*
 * When the snackbar is dismissed, removes both overlay windows (the coordinator and the frame)
 * from the overlay's window manager. It then forwards the dismissal to the overlay's own callback
 * when one is set.
 */
package com.lanlazo.kohlrabi.util;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

final class SnackbarDismissCallback extends Snackbar.Callback {
    final SnackbarOverlay overlay;
    final CoordinatorLayout layout;
    final View view;

    SnackbarDismissCallback(final SnackbarOverlay overlay, final CoordinatorLayout layout, final View view) {
        super();
        this.overlay = overlay;
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final void onDismissed(final Snackbar snackbar, final int n) {
        super.onDismissed(snackbar, n);
        // Both parents are checked so that removeView runs only on views that are still attached.
        // Once they are gone, a later dismissal skips removal.
        if (this.layout.getParent() != null && this.view.getParent() != null) {
            this.overlay.windowManager.removeView(this.layout);
            this.overlay.windowManager.removeView(this.view);
        }
        if (this.overlay.dismissCallback != null) {
            this.overlay.dismissCallback.onDismissed(snackbar, n);
        }
    }
}

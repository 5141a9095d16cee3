/*
 * Hosts a Snackbar inside its own window-level CoordinatorLayout. On attach it builds the snackbar
 * from the owning SnackbarOverlay's message and duration and stores it back on the overlay. It
 * then styles the text and action, wires a SnackbarDismissCallback that later removes this view
 * and the companion frame, and shows it. While the snackbar is visible, a released back key is
 * also passed to the page rack.
 */
package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.SnackbarContentLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.webpage.WebPageRack;

final class SnackbarCoordinator extends CoordinatorLayout {
    final SnackbarOverlay overlay;
    final FrameLayout frame;

    SnackbarCoordinator(final SnackbarOverlay overlay, final Context context, final FrameLayout frame) {
        super(context);
        this.overlay = overlay;
        this.frame = frame;
    }

    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        final SnackbarOverlay overlay = this.overlay;
        final FrameLayout layout = this.frame;
        // Passing this coordinator as the anchor keeps the snackbar inside this window. Storing
        // the result on the overlay lets dispatchKeyEvent reach it later.
        overlay.snackbar = Snackbar.make(this, overlay.message, overlay.duration);
        ((TextView) overlay.snackbar.getView().findViewById(R.id.snackbar_text)).setSingleLine(true);
        final Snackbar snackbar = overlay.snackbar;
        final int parseColor = Color.parseColor("#5595FE");
        ((SnackbarContentLayout) ((android.view.ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(parseColor);
        // setCallback takes out the callback it set before and adds the new one, so repeated
        // attachment does not stack callbacks.
        final SnackbarDismissCallback callback = new SnackbarDismissCallback(overlay, this, layout);
        // Replace the previously set callback with the dismiss callback
        snackbar.setCallback(callback);
        // The action is optional. Without one, the bar shows only the message.
        if (overlay.action != null) {
            overlay.snackbar.setAction(overlay.action.text, overlay.action.listener);
        }
        overlay.snackbar.show();
    }

    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // Only ACTION_UP of back is handled, so one press acts once. The event is still passed to
        // super afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && this.overlay.snackbar != null) {
            final Snackbar snackbar = this.overlay.snackbar;
            if (snackbar.isShown()) {
                if (ServiceViewManager.getInstance() != null) {
                    WebPageRack.getInstance().handleBackPressed();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}

package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.graphics.Color;
import android.support.design.internal.SnackbarContentLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.webpage.WebPageRack;

import java.util.ArrayList;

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
        // The snackbar is built only once this view is attached, because it needs the coordinator
        // as its parent.
        overlay.snackbar = Snackbar.a(this, overlay.message, overlay.duration);
        ((TextView) overlay.snackbar.d.findViewById(R.id.snackbar_text)).setSingleLine(true);
        final Snackbar snackbar = overlay.snackbar;
        final int parseColor = Color.parseColor("#5595FE");
        ((SnackbarContentLayout) snackbar.d.getChildAt(0)).getActionView().setTextColor(parseColor);
        final Snackbar snackbar2 = overlay.snackbar;
        // h_4 holds the callback last stored by this code. It is taken out of f before the new
        // callback is added, so repeated attachment does not stack callbacks.
        final SnackbarDismissCallback callback = new SnackbarDismissCallback(overlay, this, layout);
        // Replace the previously set callback with the dismiss callback
        if (snackbar2.h_4 != null) {
            final android.support.design.widget.b_2.a_2<Snackbar> previous;
            if ((previous = snackbar2.h_4) != null && snackbar2.f != null) {
                snackbar2.f.remove(previous);
            }
        }
        if (snackbar2.f == null) {
            snackbar2.f = new ArrayList<>();
        }
        snackbar2.f.add(callback);
        snackbar2.h_4 = callback;
        // The action is optional. Without it the snackbar shows only the message.
        if (overlay.action != null) {
            overlay.snackbar.a(overlay.action.text, overlay.action.listener);
        }
        overlay.snackbar.a();
    }

    public final boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the key-up of BACK is acted on, so one press is handled once. The event always goes
        // on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && this.overlay.snackbar != null) {
            final android.support.design.widget.b_2 snackbar = this.overlay.snackbar;
            if (android.support.design.widget.p.a().c(snackbar.g)) {
                if (ServiceViewManager.getInstance() != null) {
                    WebPageRack.getInstance().handleBackPressed();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}

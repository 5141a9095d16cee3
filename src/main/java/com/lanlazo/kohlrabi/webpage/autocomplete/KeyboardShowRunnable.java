/*
 * Shows the soft keyboard for a UrlBar. While its tab is in the editing toolbar state, it also
 * makes the rack's mask frame visible. As a Runnable it can be posted to run later.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

public final class KeyboardShowRunnable implements Runnable {
    final UrlBar urlBar;

    public KeyboardShowRunnable(final UrlBar urlBar) {
        this.urlBar = urlBar;
    }

    @Override
    public final void run() {
        ((InputMethodManager) urlBar.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(urlBar, InputMethodManager.SHOW_IMPLICIT);

        if (urlBar.tab.state == WebPageRoot.ToolbarState.STATE_EDITING) {
            WebPageRack rack = WebPageRack.getInstance();
            // Nothing is shown when the rack has no mask frame.
            if (rack.maskFrame != null) {
                rack.maskFrame.setVisibility(View.VISIBLE);
            }
        }
    }
}

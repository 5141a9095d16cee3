package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

/**
 * Shows the soft keyboard for the URL bar and, while its tab is editing, the rack's mask.
 */
public final class KeyboardShowRunnable implements Runnable {
    final UrlBar urlBar;

    public KeyboardShowRunnable(final UrlBar urlBar) {
        this.urlBar = urlBar;
    }

    @Override
    public final void run() {
        ((InputMethodManager) urlBar.getContext().getSystemService("input_method")).showSoftInput(urlBar, 1);

        // urlBar.tab must be set by the time this runs.
        if (urlBar.tab.state == WebPageRoot.ToolbarState.STATE_EDITING) {
            WebPageRack rack = WebPageRack.getInstance();
            if (rack.maskFrame != null) {
                rack.maskFrame.setVisibility(View.VISIBLE);
            }
        }
    }
}

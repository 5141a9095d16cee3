/*
 * Checks the bar shown for a text selection on a real served page. The action mode puts the page
 * into the menu state. Each button then loads a script into the WebView, and RunningApp.bridge
 * plays the script's answer back through the kohlrabi interface, as the page would. The copy path
 * ends on the clipboard, and the share path ends in a chooser whose entry starts an ACTION_SEND.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.webpage.RunningApp;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Text selected in a page: the bar's copy, share and select-all, answered by the page's script. */
@RunWith(RobolectricTestRunner.class)
public class SelectionBarTest {
    @Test
    public void selectionIsCopiedSharedAndExtended() throws Exception {
        // RunningApp serves the given bytes at /a and opens the browser around them; it is closed
        // in finally so the server and overlay never outlive the test.
        RunningApp app = new RunningApp(Map.of("/a", "<html><body>hello world</body></html>".getBytes()));
        try {
            WebPageRoot page = app.open(app.url("/a"));
            app.load(page, app.url("/a"));
            MainApplication android = MainApplication.getInstance();
            View bar = page.controller.selectionBar.bar;

            // A null callback is enough: the page's own action-mode handling swaps in the
            // selection bar and moves the toolbar to STATE_MENU.
            page.webView.startActionMode(null, 0);
            assertEquals(WebPageRoot.ToolbarState.STATE_MENU, page.state);
            assertEquals(View.VISIBLE, bar.getVisibility());
            bar.findViewById(R.id.iv_all).performClick();
            // Select-all is done by script in the page, so only the loaded javascript URL shows it
            // ran.
            assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("document.execCommand('selectall'"));
            bar.findViewById(R.id.iv_copy).performClick();
            // Copy sends a script that reads the selection and returns it through
            // kohlrabi.getTextCopy. The toast and the return to browsing happen right away, before
            // the text comes back.
            assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("kohlrabi.getTextCopy(txt);})()"));
            assertEquals(android.getString(R.string.toast_copy), ShadowToast.getTextOfLatestToast());
            assertEquals(WebPageRoot.ToolbarState.STATE_BROWSING, page.state);
            // Plays the script's callback with "hello", which the bridge writes to the clipboard.
            RunningApp.bridge(page.webView, "kohlrabi", "getTextCopy", "hello");
            ClipboardManager clipboard = (ClipboardManager) android.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // Installs an app that accepts plain-text ACTION_SEND, so the share list has a Notes
            // entry to click.
            RunningApp.install("org.notes", "Notes", IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
            page.webView.startActionMode(null, 0);
            bar.findViewById(R.id.iv_share).performClick();
            assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("kohlrabi.getShare(txt);})()"));
            // The shared text arrives only through this callback; the chooser opens after it.
            RunningApp.bridge(page.webView, "kohlrabi", "getShare", "hello");
            RunningApp.click(RunningApp.popup().getWindow().getDecorView(), "Notes");
            Intent shared = shadowOf(android).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            app.close();
        }
    }
}

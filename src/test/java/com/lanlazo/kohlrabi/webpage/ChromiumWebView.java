/*
 * A Robolectric shadow for WebView, active only in tests that name it in @Config(shadows = ...).
 * Each @Implementation method replaces the matching WebView method in those tests. The loaded list
 * is static and nothing in this class clears it, so it collects URLs from every WebView created
 * under the shadow.
 */
package com.lanlazo.kohlrabi.webpage;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The parts of the real WebView that Robolectric's WebView leaves out and these tests need: it
 * has a handler, passes a long press to the view's listener, answers requestFocusNodeHref from the hit-test result (a link's "url", an image's "src"), and
 * keeps every URL loaded, so the javascript: calls a page receives can be read in order.
 */
@Implements(WebView.class)
public class ChromiumWebView extends ShadowWebView {
    public static final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    /** Chromium's own handler runs on the UI thread. */
    @Implementation
    protected Handler getHandler() {
        // Each call returns a new Handler on the main looper, so posted work runs when a test
        // idles that looper.
        return new Handler(Looper.getMainLooper());
    }

    /** Chromium's view delegate hands a long press to the view's long-click listener. */
    @Implementation(methodName = "performLongClick")
    protected boolean longClick() {
        // With no listener set, or a listener that declines, the press is reported as not handled.
        return getOnLongClickListener() != null && getOnLongClickListener().onLongClick(realView);
    }

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        WebView.HitTestResult hit = getHitTestResult();
        if (hit != null && hit.getExtra() != null) {
            boolean image = hit.getType() == WebView.HitTestResult.IMAGE_TYPE;
            hrefMsg.getData().putString(image ? "src" : "url", hit.getExtra());
        }
        // The message is sent even when no key was put in it, so the target handler is always
        // answered.
        hrefMsg.sendToTarget();
    }
}

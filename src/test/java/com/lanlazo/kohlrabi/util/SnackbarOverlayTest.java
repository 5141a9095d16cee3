/*
 * Opens two coins with Undo switched on, closes the centre one, and checks the snackbar the
 * overlay then shows. The snackbar text must be the closed page's URL, and its action button must
 * bring the coin back. The overlay service is built per test and closed through Singletons
 * afterwards. idle advances the main looper by one second so that delayed removals and other
 * posted work finish between steps.
 */
package com.lanlazo.kohlrabi.util;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.SnackbarContentLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SnackbarOverlayTest {
    private final ServiceController<ServiceViewManager> service = Robolectric.buildService(ServiceViewManager.class).create();

    @After
    public void closeOverlay() {
        Singletons.closeOverlay(service);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void undoBringsAClosedTabBack() {
        // The setting is written before any coin exists, so the removal below already sees it.
        AppSettings.putBoolean("Undo", true);
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        idle();
        CoinManager.getInstance().addCoinLast("https://b.example/", false);
        idle();
        // The page has started loading, as its WebView reports.
        WebView page = CoinScroller.getInstance().getCenterCoin().getWebPageRoot().webView;
        page.getWebViewClient().onPageStarted(page, page.getUrl(), null);
        // The URL is read after the start event, so the snackbar text is compared with what the
        // page then reports.
        String closed = page.getUrl();

        CoinScroller.getInstance().removeCenterDelayed();
        idle();
        // After the delayed removal has run, only one of the two coins is left.
        assertEquals(1, CoinScroller.getInstance().getCoinCount());

        SnackbarCoordinator coordinator = null;
        ShadowWindowManagerImpl windows = Shadow.extract(ServiceViewManager.getInstance().getSystemService(Context.WINDOW_SERVICE));
        // The snackbar sits in its own window, so it is found among the views the shadowed window
        // manager holds; if several matched, the loop would keep the last.
        for (View window : windows.getViews())
            if (window instanceof SnackbarCoordinator)
                coordinator = (SnackbarCoordinator) window;
        assertNotNull(coordinator);
        ViewGroup bar = (ViewGroup) coordinator.overlay.snackbar.getView();
        // The snackbar's text view holds the URL of the page that was closed.
        assertEquals(closed, ((TextView) bar.findViewById(R.id.snackbar_text)).getText().toString());

        ((SnackbarContentLayout) bar.getChildAt(0)).getActionView().performClick();
        idle();
        // The count is back to 2, so the action re-added the closed page.
        assertEquals(2, CoinScroller.getInstance().getCoinCount());
    }
}

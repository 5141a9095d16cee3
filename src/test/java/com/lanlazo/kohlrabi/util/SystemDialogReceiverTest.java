/*
 * Checks how an ACTION_CLOSE_SYSTEM_DIALOGS broadcast collapses the expanded tabs, depending on
 * its reason extra. With homekey they collapse as soon as the broadcast is handled; with
 * recentapps they collapse only after a short delay. Each test adds a coin, expands the scroller
 * and waits a second. getFrontierMode is false while the tabs are open and true once they have
 * collapsed. The overlay service is created per test and closed through Singletons afterwards.
 */
package com.lanlazo.kohlrabi.util;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.MainApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SystemDialogReceiverTest {
    private final ServiceController<ServiceViewManager> service = Robolectric.buildService(ServiceViewManager.class).create();

    @After
    public void closeOverlay() {
        Singletons.closeOverlay(service);
    }

    @Test
    public void homeKeyCollapsesTheOpenTabs() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tap on the floating coin opens the tabs.
        CoinScroller.getInstance().expand();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(CoinScroller.getInstance().getFrontierMode());

        // MainApplication registered the receiver for this broadcast.
        MainApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // idle runs only work that is already due, without moving the clock, so the collapse must
        // happen with no delay at all.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CoinScroller.getInstance().getFrontierMode());
    }

    @Test
    public void recentAppsCollapsesTheOpenTabsAfterAMoment() {
        CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CoinScroller.getInstance().expand();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        MainApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        // With the clock unmoved the tabs are still open; advancing 500 ms collapses them, so the
        // delay is above zero and at most half a second.
        assertFalse(CoinScroller.getInstance().getFrontierMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(CoinScroller.getInstance().getFrontierMode());
    }
}

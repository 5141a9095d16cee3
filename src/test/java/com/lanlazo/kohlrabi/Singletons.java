/*
 * Test helpers that reset static state between Robolectric tests.
 */
package com.lanlazo.kohlrabi;

import com.lanlazo.kohlrabi.coin.CoinManager;

import java.lang.reflect.Field;

import org.robolectric.android.controller.ServiceController;

/** The app's singletons outlive a test's application and database file: tests drop them first. */
public final class Singletons {
    private Singletons() {
    }

    public static void drop(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            // Each class must declare a static field named exactly "instance". Otherwise
            // getDeclaredField throws, and set(null, ...) works only on a static field.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Removes the overlay a test left on screen and destroys the overlay service, where there is one. */
    public static void closeOverlay(ServiceController<?> service) {
        // removeOverlay runs only while the flag says an overlay is up, and a null service is
        // skipped.
        if (CoinManager.overlayShown)
            CoinManager.removeOverlay();
        if (service != null)
            service.destroy();
    }
}

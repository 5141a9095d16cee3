/*
 * Checks that when the default display reports a width of 0, ScreenMetrics reports the width from
 * the application resources' display metrics instead.
 */
package com.lanlazo.kohlrabi.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lanlazo.kohlrabi.main.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class ScreenMetricsTest {

    @Test
    public void aDisplayReportingNoWidthYetLeavesTheResourcesSize() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(0);
        ScreenMetrics.getInstance().updateMetrics();
        assertEquals(MainApplication.getInstance().getResources().getDisplayMetrics().widthPixels, ScreenMetrics.getInstance().getScreenWidth());
    }
}

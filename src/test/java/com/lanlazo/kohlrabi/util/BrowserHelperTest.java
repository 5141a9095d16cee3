/*
 * Checks BrowserHelper's two launch paths. openQuickLink, run while the app is the default
 * browser, starts a VIEW intent for the home URL and leaves EmptyBrowserActivity's enabled setting
 * at DEFAULT afterwards. launchTask shows a sheet whose next button opens the system app details
 * page for the named package and sets the helper's finished flag.
 */
package com.lanlazo.kohlrabi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.lanlazo.android.flipbrowser.R;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.setting.EmptyBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserHelperTest {

    @Test
    public void theHomeUrlIsRaisedWithTheStandInBrowserEnabledOnlyForTheLaunch() {
        MainApplication app = MainApplication.getInstance();
        // MainActivity's VIEW http filter is the only browser installed.
        assertTrue(BrowserHelper.isFlipBrowserDefault(app));

        BrowserHelper.openQuickLink(app);

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppSettings.getHomeUrl(), view.getDataString());
        // After the call the component's enabled setting reads DEFAULT, so no change made for the
        // launch is left behind.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, EmptyBrowserActivity.class)));
    }

    @Test
    public void theDefaultAppSheetOpensTheDefaultBrowsersAppInfo() {
        MainApplication app = MainApplication.getInstance();
        // The helper is a shared instance and an earlier test may have left finished true.
        // Resetting it here lets the final assertion show that the button set it.
        BrowserHelper.getInstance().finished = false;

        BrowserHelper.getInstance().launchTask(app, "com.other.browser");
        // The sheet is shown through the main looper, so the looper must be drained before
        // ShadowDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_next).performClick();

        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data is a package: URI for the exact name passed to launchTask.
        assertEquals("package:com.other.browser", details.getDataString());
        assertTrue(BrowserHelper.getInstance().finished);
    }
}

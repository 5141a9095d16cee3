package com.lanlazo.kohlrabi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.setting.EmptyBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, EmptyBrowserActivity.class)));
    }
}

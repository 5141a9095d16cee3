/*
 * Checks the storage permission dialog end to end under Robolectric. okThenWait adds a coin so the
 * overlay is up, shows the dialog, and clicks its OK button. It then advances the main looper in
 * two steps and returns the activity intent that was started. One test expects the in-app
 * permission page. The other sets the blocked flag in AppSettings first and expects the system's
 * app details page instead.
 */
package com.lanlazo.kohlrabi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.main.PermissionSettingActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogHelperTest {
    /** The dialog is raised from a page, so the overlay is open; OK closes it. */
    private final ServiceController<ServiceViewManager> service = Robolectric.buildService(ServiceViewManager.class).create();

    @After
    public void destroyService() {
        // JUnit builds a new test object, and so a new service, for every test; destroying it here
        // keeps one test's service from outliving that test.
        service.destroy();
    }

    private static Intent okThenWait() {
        com.lanlazo.kohlrabi.coin.CoinManager.getInstance().addUniqueCoin("https://a.example/", false);
        // The one-second idle lets the work posted by adding the coin run before the dialog is
        // raised.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PermissionDialogHelper.getInstance().showPermissionDialog(PermissionDialogHelper.DialogType.STORAGE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The two idles bracket the delay: after 500 ms no activity has started yet, and after a
        // further 600 ms (1100 ms in all) one has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(MainApplication.getInstance()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Unlike the peek above, this takes the intent off the queue, so each test reads it
        // exactly once.
        return shadowOf(MainApplication.getInstance()).getNextStartedActivity();
    }

    @Test
    public void okOpensThePermissionScreenASecondAfterClosingTheOverlay() {
        Intent next = okThenWait();

        assertEquals(PermissionSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PermissionSettingActivity.PermissionMode.STORAGE, next.getSerializableExtra("type"));
        // The static flag on CoinManager confirms that pressing OK took the overlay down.
        assertEquals(false, com.lanlazo.kohlrabi.coin.CoinManager.overlayShown);
    }

    @Test
    public void aBlockedPermissionOpensTheAppSettingsInstead() {
        // The flag is written before okThenWait, so it is already set when the dialog is shown and
        // OK is pressed.
        AppSettings.putBoolean("blockedStoragePermission", true);
        Intent next = okThenWait();

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The data URI carries this app's own package name, so the details page is for this app.
        assertEquals("package:" + MainApplication.getInstance().getPackageName(), next.getDataString());
    }
}

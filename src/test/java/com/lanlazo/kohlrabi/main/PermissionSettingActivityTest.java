/*
 * Walks PermissionSettingActivity through each PermissionMode passed as the "type" extra: the
 * overlay settings screen first, then the runtime permission request, then what is stored in
 * AppSettings and where the activity goes next. The answers the system would give are fed in by
 * hand, through receiveResult and through onRequestPermissionsResult with REQUEST_RUNTIME, so each
 * test decides whether permissions are granted or denied. The stored flags "permission",
 * "blockedStoragePermission" and "blockedLocationPermission" are read back to check what the
 * screen remembered.
 */
package com.lanlazo.kohlrabi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.RecordActivity;
import com.lanlazo.kohlrabi.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionSettingActivityTest {

    /**
     * setup runs create, start and resume. In STORAGE and LOCATION modes the runtime request has
     * therefore already been made when open returns, and the tests read it straight away.
     */
    private static PermissionSettingActivity open(PermissionSettingActivity.PermissionMode mode) {
        Intent intent = new Intent(MainApplication.getInstance(), PermissionSettingActivity.class);
        intent.putExtra("type", mode);
        return Robolectric.buildActivity(PermissionSettingActivity.class, intent).setup().get();
    }

    @Test
    public void firstRunAsksForTheOverlayThenStorageAndLocationAndRemembersIt() {
        PermissionSettingActivity activity = open(PermissionSettingActivity.PermissionMode.BOTH);

        // In BOTH mode, Allow first opens the system overlay screen, started for a result.
        activity.findViewById(R.id.btn_permission_allow).performClick();
        Intent overlaySettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());

        // The overlay grant must be in place before the result arrives, so that the screen sees
        // drawing over other apps as allowed.
        ShadowSettings.setCanDrawOverlays(true);
        // A result code of 0 is RESULT_CANCELED, yet the flow still moves on to the runtime
        // request, because the overlay setting is already on.
        shadowOf(activity).receiveResult(overlaySettings, 0, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[1]);
        // The flag is not stored yet; it waits for the answer to the runtime request.
        assertFalse(AppSettings.getBoolean("permission", false));

        // Only once both permissions are granted is the flag stored, the records screen started
        // and this screen finished.
        activity.onRequestPermissionsResult(PermissionSettingActivity.REQUEST_RUNTIME, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(AppSettings.getBoolean("permission", false));
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeUrlAfterAllowShowsTheDefaultBrowserToastAndNoPage() {
        // There is no "type" extra here. The home URL comes as the intent's data, and because the
        // overlay is already allowed, Allow ends at the default-browser toast with no coin service
        // and the screen closes.
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(MainApplication.getInstance(), PermissionSettingActivity.class);
        intent.setData(Uri.parse(AppSettings.getHomeUrl()));
        PermissionSettingActivity activity = Robolectric.buildActivity(PermissionSettingActivity.class, intent).setup().get();

        activity.findViewById(R.id.btn_permission_allow).performClick();
        assertEquals(MainApplication.getInstance().getString(R.string.toast_default_browser_set), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(MainApplication.getInstance()).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageRefusedForGoodIsRemembered() {
        PermissionSettingActivity activity = open(PermissionSettingActivity.PermissionMode.STORAGE);

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // A denial with no rationale set in the shadow package manager is treated as refused for
        // good, so the block flag is stored.
        activity.onRequestPermissionsResult(PermissionSettingActivity.REQUEST_RUNTIME, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(AppSettings.getBoolean("blockedStoragePermission", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationRefusedWhileItCanStillBeExplainedIsNotBlocked() {
        PermissionSettingActivity activity = open(PermissionSettingActivity.PermissionMode.LOCATION);
        // Set before the answer is fed in. A rationale of true marks a denial the app may still
        // ask about again, so no block flag is stored and the screen still finishes.
        shadowOf(MainApplication.getInstance().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        activity.onRequestPermissionsResult(PermissionSettingActivity.REQUEST_RUNTIME, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(AppSettings.getBoolean("blockedLocationPermission", false));
        assertTrue(activity.isFinishing());
    }
}

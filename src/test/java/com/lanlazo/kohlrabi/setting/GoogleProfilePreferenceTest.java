/*
 * Checks the profile row at the top of SettingActivity. The row splits the stored lastSync time
 * into a date line and a time line. Its sign-out button disconnects the Drive client, clears the
 * login permission, deletes the legacy MyDB database and removes the whole profile category. The
 * shared DriveSyncManager is connected first through DriveSyncManagerTest.signedIn and detached
 * again after the test.
 */
package com.lanlazo.kohlrabi.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.db.LegacyBookmarkHelper;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.DriveSyncManager;
import com.lanlazo.kohlrabi.util.DriveSyncManagerTest;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleProfilePreferenceTest {

    /** The manager outlives this test's application. */
    @After
    public void disconnect() {
        // Clearing both fields means the next test must attach its own client and context through
        // signedIn or its own setup.
        DriveSyncManager.getInstance().driveClient = null;
        DriveSyncManager.getInstance().context = null;
    }

    @Test
    public void profileRowShowsTheLastSyncAndSignOutForgetsTheAccount() {
        MainApplication app = MainApplication.getInstance();
        DriveSyncManager sync = DriveSyncManagerTest.signedIn();
        AppSettings.putBoolean("googleLoginPermission", true);
        Calendar synced = Calendar.getInstance();
        // Milliseconds keep whatever value Calendar.getInstance gave them. The row shows nothing
        // finer than seconds, so the expected text stays exact.
        synced.set(2026, Calendar.MARCH, 4, 15, 6, 7);
        AppSettings.putLong("lastSync", synced.getTimeInMillis());
        // Opening and closing a writable LegacyBookmarkHelper creates the MyDB file, so sign-out's
        // deletion of it can be observed.
        new LegacyBookmarkHelper().getWritableDatabase().close();
        assertTrue(app.getDatabasePath("MyDB").exists());

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Preference 0 of the screen is the profile category, and its first child is the account
        // row. The category count is kept so the test can check that sign-out removes exactly one
        // category.
        PreferenceGroup profile = (PreferenceGroup) activity.getPreferenceScreen().getPreference(0);
        assertEquals(app.getString(R.string.setting_category_profile), ((CategoryPreference) profile).title);
        int categories = activity.getPreferenceScreen().getPreferenceCount();
        View row = profile.getPreference(0).getView(null, activity.getListView());
        // The double space after "at" is part of the expected text.
        assertEquals("Last synced at  2026.03.04", ((TextView) row.findViewById(R.id.tv_last_sync)).getText().toString());
        assertEquals("15:06:07", ((TextView) row.findViewById(R.id.tv_sync_time)).getText().toString());

        row.findViewById(R.id.btn_sign_out).performClick();
        // Sign-out's effects are posted, so they are only visible once the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(sync.isClientConnected());
        assertFalse(AppSettings.getBoolean("googleLoginPermission", true));
        assertFalse(app.getDatabasePath("MyDB").exists());
        assertEquals(categories - 1, activity.getPreferenceScreen().getPreferenceCount());
    }
}

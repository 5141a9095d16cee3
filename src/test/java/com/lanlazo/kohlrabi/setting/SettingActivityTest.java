package com.lanlazo.kohlrabi.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static IconPreference row(SettingActivity activity, int titleId) {
        String title = MainApplication.getInstance().getString(titleId);
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            PreferenceGroup category = (PreferenceGroup) screen.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                Preference p = category.getPreference(j);
                if (p instanceof IconPreference && title.equals(((IconPreference) p).title))
                    return (IconPreference) p;
            }
        }
        return null;
    }

    private static void click(Preference row) {
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backButtonChoiceIsStoredAsMinimize() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(MainApplication.getInstance().getString(R.string.setting_title), activity.getTitle());

        click(row(activity, R.string.setting_back_button_title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals(AppSettings.getInstance().BUTTON_ACTION_TYPE_MINIMIZE, AppSettings.getBackButtonActionType());
    }

    @Test
    public void textZoomPopupStoresThePercentChosen() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        click(row(activity, R.string.setting_item_text_zoom_title));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Ten steps of 10% above the lowest, 50%.
        ((SeekBar) findSeekBar(popup.getWindow().getDecorView())).setProgress(10);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(150, AppSettings.getInt2("textZoomPercent", 100));
    }

    private static View findSeekBar(View view) {
        if (view instanceof SeekBar)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}

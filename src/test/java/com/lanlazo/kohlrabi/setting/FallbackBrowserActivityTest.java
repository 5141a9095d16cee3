/*
 * Drives the fallback browser screen from start to finish. It picks a browser, adds a redirect
 * site through RedirectUrlDialog, checks that a PageWebView hands links for that site to the
 * picked browser, then deletes the site and checks that links stay in the page again. It borrows
 * installApp and pickFirstApp from SettingActivityTest and withText from RedirectUrlDialogTest.
 * The steps follow the screen's row order: the browser row first, then the rows added for sites.
 */
package com.lanlazo.kohlrabi.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.webkit.WebViewClient;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.webpage.PageWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FallbackBrowserActivityTest {

    /**
     * Inflates the row's view against the activity's list and clicks its right-hand icon. It then
     * drains the main looper so the dialog or removal that the click posts has finished before the
     * caller checks anything.
     */
    private static void clickRightIcon(FallbackBrowserActivity activity, Preference row) {
        row.getView(null, activity.getListView()).findViewById(R.id.iv_right_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linksToTheListedSitesOpenInTheFallbackBrowserPickedHere() {
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_BROWSABLE);
        // The only app with a browsable http VIEW filter, so the browser picker lists it first and
        // pickFirstApp selects it.
        ComponentName browser = SettingActivityTest.installApp("com.other.browser", http);
        FallbackBrowserActivity activity = Robolectric.buildActivity(FallbackBrowserActivity.class).setup().get();
        PreferenceScreen screen = activity.preferenceScreen;

        Preference browserRow = screen.getPreference(0);
        browserRow.getOnPreferenceClickListener().onPreferenceClick(browserRow);
        SettingActivityTest.pickFirstApp();
        assertEquals(browser.getPackageName(), AppSettings.getFallbackBrowserInfo().activityInfo.packageName);

        // Preference 1's icon opens the add dialog. The new site appears as preference 2, which
        // brings the screen to three rows.
        clickRightIcon(activity, screen.getPreference(1));
        RedirectUrlDialog dialog = (RedirectUrlDialog) BaseDialog.getInstance();
        dialog.urlInput.setText("http://a.example");
        RedirectUrlDialogTest.withText(dialog.dialog.getWindow().getDecorView(), activity.getString(R.string.redirect_popup_ok)).performClick();
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("http://a.example", AppSettings.getRedirectUrls()[0]);

        PageWebView page = new PageWebView(activity, null, false);
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, "http://b.example/x"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://www.a.example/page"));
        // The override starts the picked browser's own component, with the full original URL as
        // the intent data.
        Intent opened = shadowOf(MainApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(browser, opened.getComponent());
        assertEquals("http://www.a.example/page", opened.getDataString());

        clickRightIcon(activity, screen.getPreference(2));
        // Confirming the delete dialog removes the row and the stored URL. The same client then
        // stops overriding, so it does not keep the list it saw when it was created.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.getPreferenceCount());
        assertEquals(0, AppSettings.getRedirectUrls().length);
        assertFalse(client.shouldOverrideUrlLoading(page, "http://www.a.example/page"));
    }
}

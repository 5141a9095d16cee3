/*
 * Builds a preference-list settings screen for choosing a fallback browser and keeping a list of
 * redirect URLs, storing every change through AppSettings. setUpContent assembles the rows in a
 * fixed order. First comes a row showing the current fallback browser, which opens a ShareAppPopup
 * of browser apps. Next is an add row whose right icon opens RedirectUrlDialog, followed by one
 * row per stored URL built by createPreferenceItem. Adding or removing a URL updates both the
 * visible screen and the stored array. While the activity lives it listens for a broadcast that
 * sends its task to the back, and it dismisses any open BaseDialog when the configuration changes
 * or the activity stops.
 */
package com.lanlazo.kohlrabi.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.DialogHelper;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.webpage.share.ShareAppPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FallbackBrowserActivity extends BaseSettingActivity {

    /**
     * Set after the list divider is zeroed in onResume, so only the first resume touches the
     * ListView.
     */
    private boolean dividerRemoved = false;
    /**
     * Screen built by setUpContent; the click callbacks reuse it to append or remove URL rows
     * while it is on display.
     */
    PreferenceScreen preferenceScreen;

    public FallbackBrowserActivity() {
        // The superclass receives the screen title, looked up once at construction.
        super(StringResources.getInstance().getString(R.string.setting_fallback_title));
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, then set to null so the null check
     * there skips a repeated unregister.
     */
    private BroadcastReceiver backReceiver = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        // The action string comes from AppSettings, so a broadcast reaches this receiver only if
        // its sender uses the same value.
        intentFilter.addAction(AppSettings.getInstance().getSendBroadcastAction());

        backReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passing false moves the task back only when this activity is the root of its
                // task; otherwise the call has no effect.
                moveTaskToBack(false);
            }
        };
        registerReceiver(backReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ( !dividerRemoved ) {
            // Removes the ListView's dividers between rows; dividerRemoved keeps this to the first
            // resume.
            getListView().setDividerHeight(0);
            dividerRemoved = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (backReceiver != null) {
            unregisterReceiver(backReceiver);
        }
        backReceiver = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Dismisses the shared BaseDialog before the superclass handles the change, so no dialog
        // stays open across the new configuration.
        if ( BaseDialog.getInstance() != null ) {
            BaseDialog.getInstance().dismiss();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The same dismissal runs whenever the activity leaves the screen.
        if ( BaseDialog.getInstance() != null ) {
            BaseDialog.getInstance().dismiss();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected final void setUpContent() {

        preferenceScreen = getPreferenceManager().createPreferenceScreen(this);

        IconPreference systemBrowserPref = new IconPreference(this);
        systemBrowserPref.title = StringResources.getInstance().getString(
                R.string.setting_fallback_item_title);
        systemBrowserPref.rightIcon = getResources().getDrawable(R.drawable.ic_apps_black);
        systemBrowserPref.underlineColor = Color.parseColor("#D8D8D8");
        // A null result means no fallback browser is stored yet, which selects the empty subtitle
        // and the default browser icon below.
        final ResolveInfo browser = AppSettings.getInstance().getFallbackBrowserInfo();
        if (browser != null) {
            systemBrowserPref.setSummaryText(StringResources.getInstance().getString(
                    R.string.setting_fallback_item_subtitle,
                    browser.loadLabel(getPackageManager()).toString()));
            systemBrowserPref.setLeftIconDrawable(browser.loadIcon(getPackageManager()));
        } else {
            systemBrowserPref.setSummaryText(StringResources.getInstance().getString(
                    R.string.setting_fallback_item_empty_subtitle));
            systemBrowserPref.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_browser_black));
        }
        // Final alias so the anonymous listener can update this row after a browser is picked.
        final IconPreference browserPref = systemBrowserPref;
        systemBrowserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                ShareAppPopup redirectUrlPopup = new ShareAppPopup(
                        FallbackBrowserActivity.this,
                        StringResources.getInstance().getString(
                                R.string.share_popup_on_setting_fallback_title),
                        ShareAppPopup.ShareTarget.BROWSER,
                        null,
                        false,
                        new ShareAppPopup.OnAppSelectedListener() {
                            @Override
                            public void onAppSelected(ResolveInfo info) {
                                // Stores the chosen app, then rewrites the row's subtitle and icon
                                // from the same ResolveInfo, so the row matches storage without
                                // rebuilding the screen.
                                AppSettings.getInstance().saveFallbackBrowser(info);

                                browserPref.setSummaryText(StringResources.getInstance().getString(
                                        R.string.setting_fallback_item_subtitle,
                                        info.loadLabel(getPackageManager()).toString()));
                                Drawable icon = info.loadIcon(getPackageManager());
                                browserPref.setLeftIconDrawable(icon);
                            }
                        });
                redirectUrlPopup.show();

                // Returning true marks the click as handled.
                return true;
            }
        });
        preferenceScreen.addPreference(systemBrowserPref);

        IconPreference addUrlBtn = new IconPreference(this);
        addUrlBtn.setTitleAndColor(StringResources.getInstance().getString(R.string.setting_fallback_add_item_title), Color.parseColor("#6A6DFC"));
        addUrlBtn.setSummaryText(StringResources.getInstance().getString(R.string.setting_fallback_add_item_subtitle));
        // The add action hangs on the row's right icon listener, not on a preference click, so
        // only tapping the icon opens the dialog.
        addUrlBtn.setRightIconDrawable(getResources().getDrawable(R.drawable.ic_add_circle_outline_black), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RedirectUrlDialog redirectUrlDialog = new RedirectUrlDialog(FallbackBrowserActivity.this, new RedirectUrlDialog.BrowserPickedListener() {
                    @Override
                    public void onUrlEntered(String url) {
                        // The row is shown before the URL is stored. The dialog has already refused
                        // invalid URLs and ones listed before.
                        if (preferenceScreen != null) {
                            // The new row is appended after the existing ones, matching the order
                            // in which URLs are stored.
                            preferenceScreen.addPreference(createPreferenceItem(url));
                        }

                        // Reads the stored array at entry time rather than reusing the one loaded
                        // during setup, so URLs removed since then are not written back.
                        String[] redirectUrls = AppSettings.getInstance().getRedirectUrls();

                        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList
                        // before adding; a null array starts empty, e.g. null plus one new URL
                        // saves a one-element array.
                        List<String> list = redirectUrls != null ?
                                new ArrayList<>(Arrays.asList(redirectUrls)) : new ArrayList<String>();
                        list.add(url);

                        AppSettings.getInstance().saveRedirectUrls(list.toArray(new String[list.size()]));
                    }
                });
                redirectUrlDialog.show();
            }
        });

        preferenceScreen.addPreference(addUrlBtn);

        // Stored URLs are added after the add row, in stored order; a null array leaves only the
        // first two rows.
        String[] redirectUrls = AppSettings.getInstance().getRedirectUrls();
        if (redirectUrls != null) {
            for (final String url : redirectUrls) {
                final IconPreference preference = createPreferenceItem(url);
                preferenceScreen.addPreference(preference);
            }
        }

        // The screen is shown only after all rows are added.
        setPreferenceScreen(preferenceScreen);
    }

    /**
     * Builds a row titled with the URL whose right clear icon asks for confirmation, then removes
     * both the row and the URL from storage. setUpContent uses it for stored URLs and the add
     * dialog uses it for newly entered ones.
     */
    @SuppressWarnings("deprecation")
    IconPreference createPreferenceItem(final String url) {
        final IconPreference preference = new IconPreference(this);
        preference.setTitleAndColor(url, Color.parseColor("#7A7A7A"));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_clear_black);
        // Alpha runs from 0 to 255, so 137 draws the clear icon partly transparent.
        drawable.setAlpha(137);
        preference.setRightIconDrawable(drawable, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 10 dp top margin, converted to pixels for the current screen density,
                // separates the URL from the dialog text above it.
                layoutParams.topMargin = ScreenMetrics.getInstance().dpToPx(10);

                TextView urlLabel = new TextView(FallbackBrowserActivity.this);
                urlLabel.setText(url);
                // A single line with an end ellipsis keeps a long URL to one line inside the
                // dialog.
                urlLabel.setSingleLine();
                urlLabel.setEllipsize(TextUtils.TruncateAt.END);
                urlLabel.setTextColor(Color.BLACK);
                urlLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                urlLabel.setLayoutParams(layoutParams);

                AlertDialog dialog = DialogHelper.getInstance().createDialogWithView(FallbackBrowserActivity.this,
                        StringResources.getInstance().getString(R.string.redirect_remove_popup_title),
                        StringResources.getInstance().getString(R.string.redirect_remove_popup_subtitle),
                        urlLabel);
                dialog.setButton(Dialog.BUTTON_POSITIVE,
                        StringResources.getInstance().getString(R.string.redirect_remove_popup_ok),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row is removed even when the stored array is null; storage
                                // changes only when an array exists.
                                if (preferenceScreen != null) {
                                    preferenceScreen.removePreference(preference);
                                }

                                String[] redirectUrls = AppSettings.getInstance().getRedirectUrls();
                                if (redirectUrls != null) {
                                    List<String> list = new ArrayList<>(Arrays.asList(redirectUrls));
                                    // remove(Object) drops only the first equal entry, e.g. stored
                                    // [a, b] with url a saves [b]; the array is saved even when
                                    // url was not found.
                                    if (list.contains(url)) {
                                        list.remove(url);
                                    }
                                    AppSettings.getInstance().saveRedirectUrls(list.toArray(new String[list.size()]));
                                }
                            }
                        });
                dialog.setButton(Dialog.BUTTON_NEGATIVE,
                        StringResources.getInstance().getString(R.string.redirect_remove_popup_cancel),
                        new Dialog.OnClickListener() {
                            // Cancel does nothing beyond the dialog's own dismissal.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog.show();
            }
        });
        return preference;
    }
}

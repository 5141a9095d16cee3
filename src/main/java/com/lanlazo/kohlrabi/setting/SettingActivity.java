/*
 * Builds the settings screen as a preference hierarchy in setUpContent. A profile category appears
 * only while the drive sync client is connected, followed by configuration, browser and general
 * categories. Each item takes its summary from AppSettings and writes changes back through click
 * listeners, dialogs or switches. onResume refreshes the values that other screens can change and
 * drops the system-browser warning once this app is the default. A receiver registered in onCreate
 * and unregistered in onDestroy moves the task to the back when the app's broadcast action
 * arrives, and any BaseDialog is dismissed on stop and on configuration change.
 */
package com.lanlazo.kohlrabi.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.CompoundButton;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.TabController;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.BrowserHelper;
import com.lanlazo.kohlrabi.util.DriveSyncManager;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.share.ShareAppPopup;

public class SettingActivity extends BaseSettingActivity {
    /**
     * Kept as a field so the sign-out callback can take the whole category off the screen.
     */
    CategoryPreference profileCategory;
    /**
     * Stays null until setUpContent builds it, and onResume skips the refresh while it is null.
     */
    private IconPreference fallbackBrowserItem = null;
    /**
     * Created only while this app is not the default browser. It is reset to null once removed, so
     * onResume removes it at most once.
     */
    private IconPreference systemBrowserItem = null;
    /**
     * Kept so onResume and the zoom popup callback can rewrite its summary.
     */
    IconPreference textZoomItem = null;
    /**
     * Parent of the fallback, right-tab and system-browser items, and the category onResume
     * removes the warning item from.
     */
    private CategoryPreference configCategory = null;
    /**
     * Makes the list divider reset run only on the first resume.
     */
    private boolean dividerHidden = false;

    private BroadcastReceiver screenReceiver = null;
    /**
     * Counts taps on the version item over this activity instance's life and is never reset.
     */
    int versionTapCount = 0;

    /**
     * The title is resolved when the activity object is constructed and handed to the base class.
     */
    public SettingActivity() {
        super(StringResources.getInstance().getString(R.string.setting_title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The filter matches only the action name that AppSettings supplies.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppSettings.getInstance().getSendBroadcastAction());

        screenReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // With false, the task is moved back only when this activity is the root of its
                // task; otherwise nothing happens.
                moveTaskToBack(false);
            }
        };

        registerReceiver(screenReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResolveInfo info;
        // Re-reads the fallback browser on every resume, so a choice made in
        // FallbackBrowserActivity (launched from this item) shows up when the user returns. When
        // no browser is set, the generic icon and empty-state summary are restored.
        if (fallbackBrowserItem != null) {
            info = AppSettings.getInstance().getFallbackBrowserInfo();
            if (info != null) {

                Drawable d = info.loadIcon(getPackageManager());
                fallbackBrowserItem.setLeftIconDrawable(d);
                fallbackBrowserItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_fallback_browser_subtitle, info.loadLabel(getPackageManager())));
            } else {
                fallbackBrowserItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_browser_black));
                fallbackBrowserItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_fallback_browser_subtitle_empty));
            }
        }
        // Once this app has become the default browser, the warning is removed. Nulling the field
        // makes later resumes short-circuit on the first test.
        if (systemBrowserItem !=null && configCategory != null && BrowserHelper.getInstance().isFlipBrowserDefault(this)) {
            configCategory.removePreference(systemBrowserItem);
            systemBrowserItem = null;
        }
        if (textZoomItem != null) {
            // When "textZoomPercent" has never been stored, the summary is formatted with 100.
            textZoomItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_text_zoom_subtitle, AppSettings.getInstance().getInt("textZoomPercent", 100)));
        }
        if (!dividerHidden) {
            // getListView needs content already set. Dividers are suppressed once per instance
            // rather than on every resume.
            getListView().setDividerHeight(0);
            dividerHidden = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (screenReceiver != null) {
            // The field is nulled right after, so a second pass here cannot unregister again,
            // which would throw IllegalArgumentException.
            unregisterReceiver(screenReceiver);
        }

        screenReceiver = null;
        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // The shared dialog is dismissed before the base class handles the new configuration.
        if(BaseDialog.getInstance() != null) {
            BaseDialog.getInstance().dismiss();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also dismissed when the activity is no longer visible, so no BaseDialog outlives the
        // screen.
        if(BaseDialog.getInstance() != null) {
            BaseDialog.getInstance().dismiss();
        }
    }

    /**
     * Any value other than the close type maps to the minimize subtitle, which matches the
     * dialog's preselection rule.
     */
    static String getBackButtonSubtitle(int value) {
        return StringResources.getInstance().getString(value == AppSettings.getInstance().BUTTON_ACTION_TYPE_CLOSE
                ? R.string.setting_back_button_subtitle_close
                : R.string.setting_back_button_subtitle_minimize);
    }

    @Override
    protected final void setUpContent() {
        // The whole hierarchy is built on this screen and attached only at the end through
        // setPreferenceScreen.
        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        final DriveSyncManager driveSyncManager =  DriveSyncManager.getInstance();
        // The profile section exists only while the sync client reports a connection at build
        // time.
        if (driveSyncManager.isClientConnected()) {
            profileCategory = new CategoryPreference(this);
            profileCategory.title = StringResources.getInstance().getString(R.string.setting_category_profile);
            final PreferenceCategory category = profileCategory;
            screen.addPreference(category);

            final GoogleProfilePreference profileItem = new GoogleProfilePreference(this);
            // On sign-out, the item and then its category are removed from the live screen, and
            // bookmarks are reloaded.
            profileItem.signOutCallback = new GoogleProfilePreference.SignOutCallback() {
                @Override
                public void onSignOut() {
                    profileCategory.removePreference(profileItem);
                    screen.removePreference(profileCategory);
                    BookmarkManager.getInstance().reload();
                }
            };
            category.addPreference(profileItem);
        }

        // --------------------------------------------------------------------- Category Configuration
        configCategory = new CategoryPreference(this);
        configCategory.title = StringResources.getInstance().getString(R.string.setting_category_configuration);
        // This variable is reused at the end of the method, so the system-browser item also goes
        // into the configuration category.
        final PreferenceCategory category = configCategory;
        screen.addPreference(category);

        // --------------------------------------------------------------------- Item Fallback Browser
        fallbackBrowserItem = new IconPreference(this);
        fallbackBrowserItem.title = StringResources.getInstance().getString(R.string.setting_item_fallback_browser_title);
        fallbackBrowserItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_browser_black));

        ResolveInfo info = AppSettings.getInstance().getFallbackBrowserInfo();

        // A null ResolveInfo means no fallback browser is chosen, so the generic icon and
        // empty-state text are kept.
        if (info != null) {
            Drawable d = info.loadIcon(getPackageManager());
            fallbackBrowserItem.setLeftIconDrawable(d);
            fallbackBrowserItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_fallback_browser_subtitle, info.loadLabel(getPackageManager())));
        } else {
            fallbackBrowserItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_browser_black));
            fallbackBrowserItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_fallback_browser_subtitle_empty));
        }
        fallbackBrowserItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingActivity.this, FallbackBrowserActivity.class);
                // NEW_TASK with SINGLE_TOP reuses an existing FallbackBrowserActivity at the top
                // instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            }
        });
        category.addPreference(fallbackBrowserItem);

        // --------------------------------------------------------------------- Item Right Tab
        final IconPreference rightTabItem = new IconPreference(this);
        rightTabItem.title = StringResources.getInstance().getString(R.string.setting_item_right_tab_title);
        rightTabItem.setIcon(getResources().getDrawable(R.drawable.ic_settings_rightflip_black));

        ResolveInfo rightApp = AppSettings.getInstance().getRightAppInfo();

        // The right tab shows the chosen app's icon and label, or a fixed icon and empty-state
        // text when none is stored.
        if (rightApp != null) {
            rightTabItem.setLeftIconDrawable(rightApp.loadIcon(getPackageManager()));
            rightTabItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_right_tab_subtitle
                    , rightApp.loadLabel(getPackageManager()).toString()));
        } else {
            rightTabItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_rightflip_black));
            rightTabItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_right_tab_subtitle_empty));
        }
        rightTabItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The popup lists apps that accept shared text. The selected app is stored as a
                // package and activity name pair, the live share tab is refreshed, and the item's
                // label and icon are updated in place.
                new ShareAppPopup(SettingActivity.this, StringResources.getInstance().getString(R.string.share_popup_on_setting_righttab_title)
                        , ShareAppPopup.ShareTarget.TEXT, null, false, new ShareAppPopup.OnAppSelectedListener() {
                    @Override
                    public void onAppSelected(ResolveInfo info) {
                        AppSettings.getInstance().putString("RightAppPackageName", info.activityInfo.packageName);
                        AppSettings.putString("RightAppActivityName", info.activityInfo.name);
                        TabController tabController = TabController.getInstance();
                        // The share tab may not exist yet, in which case only the stored names
                        // change.
                        if (tabController.shareTab != null) {
                            tabController.shareTab.refreshTarget();
                        }

                        rightTabItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_right_tab_subtitle, info.loadLabel(getPackageManager()).toString()));
                        Drawable d = info.loadIcon(getPackageManager());
                        rightTabItem.setLeftIconDrawable(d);
                    }
                }).show();
                return true;
            }
        });
        category.addPreference(rightTabItem);

        // --------------------------------------------------------------------- Category Browser
        final CategoryPreference browserCategory = new CategoryPreference(this);
        browserCategory.title = StringResources.getInstance().getString(R.string.setting_category_browser);
        screen.addPreference(browserCategory);

        // --------------------------------------------------------------------- Item Text Zoom
        textZoomItem = new IconPreference(this);
        textZoomItem.title = StringResources.getInstance().getString(R.string.setting_item_text_zoom_title);
        textZoomItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_text_zoom_subtitle, AppSettings.getInstance().getInt("textZoomPercent", 100)));
        textZoomItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_textzoom_black));
        textZoomItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // On confirm, the summary re-reads the stored percent rather than taking a value
                // from the popup.
                TextZoomPopup popup = new TextZoomPopup(SettingActivity.this, new TextZoomPopup.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        textZoomItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_text_zoom_subtitle, AppSettings.getInstance().getInt("textZoomPercent", 100)));
                    }
                });
                popup.show();
                // Returning false reports the click as unhandled to the preference framework, even
                // though the popup was shown.
                return false;
            }
        });
        browserCategory.addPreference(textZoomItem);

        // --------------------------------------------------------------------- Item Private Data Clear
        final IconPreference clearItem = new IconPreference(this);
        clearItem.title = StringResources.getInstance().getString(R.string.setting_item_clear_title);
        clearItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_clear_subtitle));
        clearItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_delete_black));
        clearItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The callback is passed with no methods overridden.
                ClearPrivateDialog dialog = new ClearPrivateDialog(SettingActivity.this, new ClearPrivateDialog.Callback(){});
                dialog.dialog.show();
                return false;
            }
        });
        browserCategory.addPreference(clearItem);

        //---------------------------------------------------------------------item BackButton
        final IconPreference backButtonItem = new IconPreference(this);
        backButtonItem.title = StringResources.getInstance().getString(R.string.setting_back_button_title);

        // The initial summary comes from the stored action, using the same mapping as the dialog's
        // preselection.
        backButtonItem.setSummaryText(getBackButtonSubtitle(AppSettings.getInstance().getBackButtonActionType()));

        backButtonItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_back_button_black));

        backButtonItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The listener saves the selection under "backButtonActionType" and updates the
                // summary at once; the dialog dismisses itself after calling it.
                BackButtonDialog dialog = new BackButtonDialog(SettingActivity.this, new BackButtonDialog.BackButtonListener() {
                    @Override
                    public void onSelected(int actionType) {
                        AppSettings.getInstance().putInt("backButtonActionType", actionType);
                        backButtonItem.setSummaryText(getBackButtonSubtitle(actionType));
                    }
                });
                dialog.dialog.show();
                return false;
            }
        });
        browserCategory.addPreference(backButtonItem);

        //---------------------------------------------------------------------item FullScreen
        IconPreference fullStreenItem = new IconPreference(this);
        fullStreenItem.title = "Full-screen browsing";

        fullStreenItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.rectangle4));

        // Full-screen defaults to true. A toggle always saves the flag, but it is pushed to
        // WebPageRack immediately only when a ServiceViewManager instance exists.
        fullStreenItem.setSwitchChecked(AppSettings.getInstance().getBoolean("FullScreen", true),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        AppSettings.getInstance().putBoolean("FullScreen", isChecked);
                        ServiceViewManager viewManager = ServiceViewManager.getInstance();
                        if (viewManager != null)
                            WebPageRack.getInstance().setTopScrollFlags(isChecked);
                    }
                });
        // Row clicks are left unconsumed, and the switch listener does the work.
        fullStreenItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        browserCategory.addPreference(fullStreenItem);

        //---------------------------------------------------------------------item Undo
        IconPreference undoItem = new IconPreference(this);
        undoItem.title = StringResources.getInstance().getString(R.string.setting_undo_title);
        undoItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.undo));
        // Undo defaults to false, and the switch only stores the flag.
        undoItem.setSwitchChecked(AppSettings.getInstance().getBoolean("Undo", false),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        AppSettings.getInstance().putBoolean("Undo", isChecked);
                    }
                });
        undoItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        browserCategory.addPreference(undoItem);

        // --------------------------------------------------------------------- Category General
        final CategoryPreference generalCategory = new CategoryPreference(this);
        generalCategory.title = StringResources.getInstance().getString(R.string.setting_category_general);
        screen.addPreference(generalCategory);

        // --------------------------------------------------------------------- Item Version
        final IconPreference versionItem = new IconPreference(this);
        versionItem.title = StringResources.getInstance().getString(R.string.setting_item_version_title);
        // The version shown is a fixed string, not read from the package.
        versionItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_version_subtitle, "1.6.8"));
        versionItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_info_black));
        versionItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Exactly five taps enable the version code item; any other count disables it
                versionTapCount++;
                // Because the counter keeps growing, the fifth tap writes true and the sixth
                // writes false again. The flag changes the screen only the next time setUpContent
                // runs the check further down.
                if(versionTapCount == 5){
                    AppSettings.getInstance().putBoolean("VersionCode",true);
                }else
                    AppSettings.getInstance().putBoolean("VersionCode",false);

                return true;
            }
        });
        generalCategory.addPreference(versionItem);
        // The warning item is built only when this app is not the default browser, and onResume
        // can remove it later.
        if (!BrowserHelper.getInstance().isFlipBrowserDefault(this)) {
            systemBrowserItem = new IconPreference(this);
            systemBrowserItem.title = StringResources.getInstance().getString(R.string.setting_item_system_browser_title);
            systemBrowserItem.setSummaryText(StringResources.getInstance().getString(R.string.setting_item_system_browser_subtitle));
            systemBrowserItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_warning_black));
            systemBrowserItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // With no default browser, a quick link is opened. Otherwise, Android N and
                    // later open the system default-apps settings, and older versions launch the
                    // current default browser's package.
                    String defaultBrowser = BrowserHelper.getInstance().getDefaultBrowserPackage(SettingActivity.this);
                    if (defaultBrowser != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                            startActivity(intent);
                        } else {
                            BrowserHelper.getInstance().launchTask(SettingActivity.this, defaultBrowser);
                        }
                    } else {
                        BrowserHelper.getInstance().openQuickLink(SettingActivity.this);
                    }
                    return true;
                }
            });
            // category still refers to the configuration category here, which is where onResume
            // looks for this item.
            category.addPreference(systemBrowserItem);
        }

        // Reads the flag written by the version-tap counter, so the code item appears only after a
        // rebuild following exactly five taps.
        if (AppSettings.getInstance().getBoolean("VersionCode", false)) {
            // --------------------------------------------------------------------- Item Version Code
            final IconPreference codeItem = new IconPreference(this);
            codeItem.title = "Code 415799";
            codeItem.setLeftIconDrawable(getResources().getDrawable(R.drawable.ic_settings_info_black));
            generalCategory.addPreference(codeItem);
        }

        // Attaching the screen last means every item and category above is in place before it is
        // displayed.
        setPreferenceScreen(screen);
    }
}

/*
 * Builds a multi-choice dialog that wipes chosen kinds of browser data: cache, cookies, form data,
 * HTTP auth credentials, history and bookmarks. The tick state lives in the checked array, which
 * the item listener writes and the OK handler reads by the same index as the item labels. OK
 * clears each ticked kind in label order, WebView stores through platform calls and app records
 * through RecordDatabase followed by a manager reload, then shows a success toast. The constructor
 * only builds the dialog; showing it is left to whoever holds the dialog field.
 */
package com.lanlazo.kohlrabi.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.lanlazo.kohlrabi.util.StringResources;

public final class ClearPrivateDialog {
    Context context;
    AlertDialog dialog;
    private Callback callback = null;

    public interface Callback {
    }

    public ClearPrivateDialog(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        // The builder gets a ContextThemeWrapper so the dialog takes DefaultTheme whatever theme
        // the passed context carries.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DefaultTheme));
        builder.setTitle(StringResources.getString(R.string.clear_private_popup_title));
        String[] private_array = new String[6];
        private_array[0] = StringResources.getString(R.string.clear_private_popup_item_cache);
        private_array[1] = StringResources.getString(R.string.clear_private_popup_item_cookies);
        private_array[2] = StringResources.getString(R.string.clear_private_popup_item_formdata);
        private_array[3] = StringResources.getString(R.string.clear_private_popup_item_passwords);
        private_array[4] = StringResources.getString(R.string.clear_private_popup_item_history);
        private_array[5] = StringResources.getString(R.string.clear_private_popup_item_bookmark);
        // Cache, cookies, form data and passwords start ticked; history and bookmarks start
        // unticked, so clearing them needs an explicit choice.
        final boolean[] checked = new boolean[]{true, true, true, true, false, false, false};
        builder.setMultiChoiceItems(private_array, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Item positions map straight onto checked indexes, e.g. ticking the history item
                // sets checked[4].
                checked[which] = isChecked;
            }
        });
        dialog = builder.create();
        AlertDialog alertDialog = dialog;
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, StringResources.getString(R.string.clear_private_popup_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean hasChecked = false;
                boolean[] items = checked;
                int count = items.length;

                // Stops at the first ticked entry; if none is ticked, nothing is cleared and only
                // the warning toast appears.
                for (int index = 0; index < count; ++index) {
                    boolean bool = items[index];
                    if (bool) {
                        hasChecked = true;
                        break;
                    }
                }
                if (!hasChecked) {
                    Toast noCheckedToast = Toast.makeText(context, StringResources.getString(R.string.toast_clear_private_no_checked), Toast.LENGTH_SHORT);
                    noCheckedToast.show();
                } else {
                    final WebView webView;
                    if (checked[0]) {
                        // clearCache(true) also removes disk files, and the WebView cache is per
                        // application, so a throwaway WebView destroyed straight after is enough
                        // to empty it for every WebView.
                        webView = new WebView(context);
                        webView.clearCache(true);
                        webView.destroy();
                    }
                    if (checked[1]) {
                        // From API 22 removeAllCookies runs asynchronously with no callback and
                        // flush writes the result to storage; older versions go through
                        // CookieSyncManager, whose stopSync and sync force the removal to be
                        // persisted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            android.webkit.CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookies(null);
                            cookieManager.flush();
                        } else {
                            CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
                            syncManager.startSync();
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            cookieManager.removeSessionCookie();
                            syncManager.stopSync();
                            syncManager.sync();
                        }
                    }
                    if (checked[2]) {
                        // Form data is cleared both in the shared WebViewDatabase and through a
                        // short-lived WebView that is destroyed right after.
                        WebViewDatabase.getInstance(context).clearFormData();
                        WebView formDataWebView = new WebView(context);
                        formDataWebView.clearFormData();
                        formDataWebView.destroy();
                    }
                    if (checked[3]) {
                        // Only HTTP authentication credentials stored by WebView are cleared here.
                        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
                    }
                    if (checked[4]) {
                        WebView historyWebView = new WebView(context);
                        historyWebView.clearHistory();
                        historyWebView.destroy();
                        // Browsing history kept by the app lives in RecordDatabase, apart from
                        // WebView state.
                        RecordDatabase.getInstance().clearHistory();
                        // Runs after the database clear, so whatever the manager reloads already
                        // reflects the removal.
                        HistoryManager.getInstance().reload();
                    }
                    if (checked[5]) {
                        RecordDatabase.getInstance().clearBookmarks();
                        // Same order as for history: the stored bookmarks are cleared first, then
                        // the manager is reloaded.
                        BookmarkManager.getInstance().reload();
                    }
                    // The success toast appears whichever ticked items ran.
                    Toast successToast = Toast.makeText(context, StringResources.getString(R.string.toast_clear_private_success), Toast.LENGTH_SHORT);
                    successToast.show();
                    // The button closes the dialog in any case, also when nothing is ticked.
                    ClearPrivateDialog.this.dialog.dismiss();

                }
            }
        });
        AlertDialog cancelDialog = dialog;
        cancelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, StringResources.getString(R.string.clear_private_popup_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ClearPrivateDialog.this.dialog.dismiss();
            }
        });
        // Button styling waits for onShow because getButton returns null until the dialog has been
        // shown; the null checks cover a missing button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                android.widget.Button positiveButton = ClearPrivateDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so both buttons get 16 sp bold text.
                    positiveButton.setTextSize(2, 16.0F);
                    positiveButton.setTypeface((Typeface) null, Typeface.BOLD);
                }
                android.widget.Button negativeButton = ClearPrivateDialog.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setTextSize(2, 16.0F);
                    negativeButton.setTypeface((Typeface) null, Typeface.BOLD);
                }
            }
        });
    }
}

/*
 * Shows a dialog that explains the storage or location permission. Settings flags choose between
 * normal and "blocked" text. After the overlay is removed, the positive button waits one second
 * and then opens either the app's PermissionSettingActivity in the matching mode or, when blocked,
 * the system app-details settings page. The negative button only closes the dialog.
 */
package com.lanlazo.kohlrabi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.WindowManager;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.main.PermissionSettingActivity;

public final class PermissionDialogHelper {
    /**
     * Integer codes for the type argument of showPermissionDialog.
     */
    public static final class DialogType {
        public static final int  STORAGE   = 1;
        public static final int  LOCATION = 1 + 1;

        private static final int[] VALUES   = {STORAGE, LOCATION};

        protected DialogType() {

        }
    }

    private static PermissionDialogHelper instance = null;

    private PermissionDialogHelper() {

    }

    public static PermissionDialogHelper getInstance() {
        if (instance == null)
            instance = new PermissionDialogHelper();

        return instance;
    }

    public final void showPermissionDialog(final int type) {
        String title="";
        String content="";
        String okLabel="";
        String cancelLabel="";
        // True when the settings say the user has blocked the permission, which sends the positive
        // button to the system settings page.
        boolean isBlocked = false;

        // Any type other than STORAGE or LOCATION leaves all four texts empty.
        if (type==DialogType.STORAGE) {
            if (AppSettings.getInstance().getBoolean("blockedStoragePermission", false)) {
                title = StringResources.getInstance().getString(R.string.blocked_storage_perrmission_popup_title);
                content = StringResources.getInstance().getString(R.string.blocked_storage_perrmission_popup_subtitle);
                okLabel = StringResources.getInstance().getString(R.string.blocked_storage_perrmission_popup_ok);
                cancelLabel = StringResources.getInstance().getString(R.string.blocked_storage_perrmission_popup_cancel);
                isBlocked = true;
            } else {
                title = StringResources.getInstance().getString(R.string.storage_perrmission_popup_title);
                content = StringResources.getInstance().getString(R.string.storage_perrmission_popup_subtitle);
                okLabel = StringResources.getInstance().getString(R.string.storage_perrmission_popup_ok);
                cancelLabel = StringResources.getInstance().getString(R.string.storage_perrmission_popup_cancel);
            }
        } else if (type==DialogType.LOCATION) {
            if (AppSettings.getInstance().getBoolean("blockedLocationPermission", false)) {
                title = StringResources.getInstance().getString(R.string.blocked_location_perrmission_popup_title);
                content = StringResources.getInstance().getString(R.string.blocked_location_perrmission_popup_subtitle);
                okLabel = StringResources.getInstance().getString(R.string.blocked_location_perrmission_popup_ok);
                cancelLabel = StringResources.getInstance().getString(R.string.blocked_location_perrmission_popup_cancel);
                isBlocked = true;
            } else {
                title = StringResources.getInstance().getString(R.string.location_perrmission_popup_title);
                content = StringResources.getInstance().getString(R.string.location_perrmission_popup_subtitle);
                okLabel = StringResources.getInstance().getString(R.string.location_perrmission_popup_ok);
                cancelLabel = StringResources.getInstance().getString(R.string.location_perrmission_popup_cancel);
            }
        }

        // Copied to a final local so the anonymous listeners can read it.
        final boolean blocked = isBlocked;
        // The dialog is built on the application context, which is not an Activity.
        final AlertDialog dialog = DialogHelper.getInstance().createAlertDialog((MainApplication.getInstance()), title, content);
        dialog.getContext();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The overlay is removed before the one-second delay that comes ahead of the
                // settings screen opening.
                CoinManager.getInstance().removeOverlay();
                // The Handler is bound to the looper of the click thread, so the Runnable runs on
                // that thread after 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!blocked) {
                            Context context = dialog.getContext();
                            Intent intent = new Intent(context, PermissionSettingActivity.class);
                            // NEW_TASK is needed because the dialog's context is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Any type other than STORAGE opens in location mode.
                            intent.putExtra("type", DialogType.STORAGE == type ? PermissionSettingActivity.PermissionMode.STORAGE : PermissionSettingActivity.PermissionMode.LOCATION);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // A "package" URI with this app's package name makes the details page
                            // show this app, where a blocked permission can be granted by hand.
                            Uri uri = Uri.fromParts("package", dialog.getContext().getPackageName(), null);
                            intent.setData(uri);
                            dialog.getContext().startActivity(intent);

                        }
                    }
                }, 1000);
            }
        });
        // An AlertDialog button closes the dialog on its own, so an empty listener only dismisses
        // it.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // Asks for the soft keyboard to stay visible while the dialog is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }
}

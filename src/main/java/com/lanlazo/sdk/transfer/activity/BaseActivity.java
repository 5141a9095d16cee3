/*
 * Gives every transfer screen a shared base: onCreate initializes the transfer SDK with the
 * application context and then calls the subclass's applyTheme. Helpers show dialogs, snackbars
 * and toasts from plain text or string resource ids. Each dialog shown through showDialog is
 * tracked until it is dismissed, and onDestroy dismisses any still open.
 */
package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.manager.TransferSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 액티비티의 Base
 */

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Dialogs currently open via showDialog. The list stays null until the first dialog is shown.
     * Copy-on-write lets dismiss listeners remove entries while onDestroy is iterating.
     */
    private List<AlertDialog> dialogs;

    private void showDialog(String message, final DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, null);

        final AlertDialog dialog = builder.create();
        // The caller's listener runs first, and then the dialog removes itself from the tracking
        // list. This happens whether it was closed by OK or by onDestroy.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss(dialog);
                }

                if (dialogs != null) {
                    dialogs.remove(dialog);
                }
            }
        });

        if (dialogs == null) {
            dialogs = new CopyOnWriteArrayList<>();
        }
        dialogs.add(dialog);

        dialog.show();
    }

    protected final void showDialog(int resId, DialogInterface.OnDismissListener listener) {
        showDialog(getString(resId), listener);
    }

    protected final void showSnackbar(String message) {
        // The duration is 5000 ms. The OK action's handler is empty, so tapping it only closes the
        // snackbar.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, 5000);
        snackbar.setAction(snackbar.getContext().getText(R.string.button_ok), new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

            }
        });
        snackbar.show();
    }

    protected final void showSnackbar(int resId) {
        showSnackbar(getString(resId));
    }

    protected final void showToast(int resId) {
        showToast(getString(resId));
    }

    protected final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected abstract void applyTheme();

    @SuppressWarnings("SameParameterValue")
    protected final int resolveThemeAttr(int themeAttrId) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(themeAttrId, value, true);
        return value.resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before applyTheme because subclasses read theme settings from
        // TransferSdk there; SendActivity calls getThemeResId.
        TransferSdk.initialize(getApplicationContext());
        applyTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing fires each dialog's listener, which removes it from the list. The
        // copy-on-write snapshot keeps this loop unaffected by those removals.
        if (dialogs != null) {
            for (AlertDialog dialog : dialogs) {
                dialog.dismiss();
            }
        }
    }
}

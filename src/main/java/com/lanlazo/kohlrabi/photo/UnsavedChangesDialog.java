/*
 * Builds a dialog that asks what to do with unsaved changes, using two layouts chosen by withSave.
 * With save it shows a message and Cancel, Discard and Save buttons. Without save it shows a
 * title, a message, and Cancel and Discard buttons. Discard runs discardCallback and then
 * dismisses the dialog. Save runs saveCallback, which the constructor leaves unset, so it must be
 * assigned before Save is pressed. The dialog is created but not shown.
 */
package com.lanlazo.kohlrabi.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.StringResources;

public final class UnsavedChangesDialog {
    AlertDialog dialog;
    private Context context;
    SaveCallback saveCallback;
    DiscardCallback discardCallback;

    public UnsavedChangesDialog(Context context, DiscardCallback discardCallback, final boolean withSave) {
        this.context = context;
        this.discardCallback = discardCallback;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Discard is the negative button in the three-button layout and the positive button in the
        // two-button one.
        if (withSave) {
            builder.setMessage(StringResources.get(R.string.back_key_dialog_save_message));
            builder.setNeutralButton(StringResources.get(R.string.back_key_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UnsavedChangesDialog.this.dialog.dismiss();
                }
            });
            builder.setNegativeButton(StringResources.get(R.string.back_key_dialog_discard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The callback runs before the dismiss, so it acts while the dialog is still
                    // up.
                    UnsavedChangesDialog.this.discardCallback.onDiscard();
                    UnsavedChangesDialog.this.dialog.dismiss();
                }
            });
            builder.setPositiveButton(StringResources.get(R.string.back_key_dialog_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveCallback.onSave();
                    UnsavedChangesDialog.this.dialog.dismiss();
                }
            });
        } else {
            builder.setTitle(StringResources.get(R.string.back_key_dialog_title));
            builder.setMessage(StringResources.get(R.string.back_key_dialog_message));
            builder.setNegativeButton(StringResources.get(R.string.back_key_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UnsavedChangesDialog.this.dialog.dismiss();
                }
            });
            builder.setPositiveButton(StringResources.get(R.string.back_key_dialog_discard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UnsavedChangesDialog.this.discardCallback.onDiscard();
                    UnsavedChangesDialog.this.dialog.dismiss();
                }
            });
        }

        dialog = builder.create();
    }

    public interface DiscardCallback {
        void onDiscard();
    }

    public interface SaveCallback {
        void onSave();
    }
}

package com.lanlazo.sdk.transfer.activity;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lanlazo.sdk.transfer.AppResources;

/**
 * Cancel button of a running transfer row: asks first, and only OK cancels the transfer.
 */
final class ActivityActivity$ItemAdapter$1 implements View.OnClickListener
{
    final ActivityActivity.ItemAdapter parent;
    final ActivityActivity.ListItem item;

    ActivityActivity$ItemAdapter$1(final ActivityActivity.ItemAdapter parent, final ActivityActivity.ListItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onClick(final View view) {
        new AlertDialog.Builder(this.parent.activity)
                .setMessage(AppResources.string.activity_message_cancel_transfer)
                .setPositiveButton(AppResources.string.button_ok, new ActivityActivity$ItemAdapter$1$1(this, this.item))
                .setNegativeButton(AppResources.string.button_cancel, new ActivityActivity$ItemAdapter$1$2(this))
                .show();
    }
}

package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;

final class ActivityActivity$ItemAdapter$1$1 implements DialogInterface.OnClickListener
{
    final ActivityActivity$ItemAdapter$1 parent;
    final ActivityActivity.ListItem item;

    ActivityActivity$ItemAdapter$1$1(final ActivityActivity$ItemAdapter$1 parent, final ActivityActivity.ListItem item) {
        this.parent = parent;
        this.item = item;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Cancels the item's task loop; the row itself is not removed here.
        this.item.getTaskLoop().cancel();
    }
}

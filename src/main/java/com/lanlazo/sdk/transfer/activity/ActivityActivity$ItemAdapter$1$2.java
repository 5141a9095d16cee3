package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;

/**
 * Click handler that takes no action; the task is left as it was.
 */
final class ActivityActivity$ItemAdapter$1$2 implements DialogInterface.OnClickListener
{
    final ActivityActivity$ItemAdapter$1 parent;

    ActivityActivity$ItemAdapter$1$2(final ActivityActivity$ItemAdapter$1 parent) {
        this.parent = parent;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
    }
}

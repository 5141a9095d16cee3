package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;

/**
 * Click handler that takes no action.
 */
final class ActivityActivity$7 implements DialogInterface.OnClickListener
{
    final ActivityActivity activity;

    ActivityActivity$7(final ActivityActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
    }
}

package com.lanlazo.sdk.transfer.activity;

import java.util.List;

final class ActivityActivity$4$2 implements Runnable
{
    final ActivityActivity$4 parent;
    final List items;

    ActivityActivity$4$2(final ActivityActivity$4 parent, final List items) {
        this.parent = parent;
        this.items = items;
    }
    
    @Override
    public final void run() {
        // Runs when the activity's handler executes this, handing the sorted list to the activity.
        ActivityActivity.access$000(this.parent.activity, this.items);
    }
}

package com.lanlazo.sdk.transfer.activity;

import java.util.Comparator;

final class ActivityActivity$4$1 implements Comparator
{
    final ActivityActivity$4 parent;

    ActivityActivity$4$1(final ActivityActivity$4 activityActivity$4) {
        this.parent = activityActivity$4;
    }
    
    // Orders items newest first.
    @Override
    public final int compare(final Object o, final Object o2) {
        final long date = ((ActivityActivity.ListItem)o).getDate();
        final long date2 = ((ActivityActivity.ListItem)o2).getDate();
        int n;
        // Compares explicitly instead of subtracting, so large differences between long dates
        // cannot overflow an int result.
        if (date < date2) {
            n = 1;
        }
        else if (date > date2) {
            n = -1;
        }
        else {
            n = 0;
        }
        return n;
    }
}

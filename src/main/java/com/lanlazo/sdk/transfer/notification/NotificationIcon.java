/*
 * Returns the resource ID of the default notification drawable from the app's R class.
 */
package com.lanlazo.sdk.transfer.notification;

import com.lanlazo.android.flipbrowser.R;

/**
 * Default small icon of the transfer notification.
 */
public final class NotificationIcon {
    public static int getSmallIcon() {
        return R.drawable.ic_notification_default;
    }
}

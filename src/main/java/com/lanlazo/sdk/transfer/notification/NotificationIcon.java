package com.lanlazo.sdk.transfer.notification;

import com.lanlazo.sdk.transfer.AppResources;

/**
 * Default small icon of the transfer notification.
 */
public final class NotificationIcon {
    public static int getSmallIcon() {
        return AppResources.DrawableResources.ic_notification_default;
    }
}

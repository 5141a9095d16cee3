package com.lanlazo.sdk.transfer.manager;

/**
 * Notification owner of the SDK singleton. The transfer notification itself is kept by
 * TransferService.
 */
public final class SdkNotificationManager {
}

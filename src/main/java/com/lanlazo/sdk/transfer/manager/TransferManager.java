/*
 * Only forwards release to TransferSdk and holds no state of its own.
 */
package com.lanlazo.sdk.transfer.manager;

/**
 * Entry the public facade uses to release the SDK singleton.
 */
public final class TransferManager {
    public static void release() {
        TransferSdk.release();
    }
}

package com.lanlazo.sdk.transfer;

/**
 * Name under which SDK files reach the constant and interface holders of the TransferSdk facade.
 */
public final class SdkTypes extends TransferSdk {
}

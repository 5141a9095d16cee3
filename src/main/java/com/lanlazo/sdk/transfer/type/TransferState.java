/*
 * States of a transfer, with text parsing and checks for sending and receiving.
 */
package com.lanlazo.sdk.transfer.type;

import android.text.TextUtils;

public enum TransferState {
    IDLE, SEND_DIRECTLY, SEND_WIFI_DIRECT, UPLOAD_TO_SERVER, RECEIVE, RECEIVED_PUSH_KEY, RECEIVE_WIFI_DIRECT, UPLOAD_TO_DEVICE, SHARE;

    public static TransferState parse(String s) {
        // Null or empty text gives IDLE.
        if (TextUtils.isEmpty(s)) {
            return IDLE;
        }

        TransferState state = null;
        try {
            state = valueOf(s);
        } catch (Exception ignore) {
        }

        if (state == null) {
            // If the exact name fails, the alternate strings SEND_2DEVICE, SEND_2SERVER and
            // DOWNLOAD map to SEND_DIRECTLY, UPLOAD_TO_SERVER and RECEIVE. Any other text becomes
            // IDLE.
            if (s.equals(SEND_DIRECTLY.name()) || s.equals("SEND_2DEVICE")) {
                state = SEND_DIRECTLY;
            } else if (s.equals(UPLOAD_TO_SERVER.name()) || s.equals("SEND_2SERVER")) {
                state = UPLOAD_TO_SERVER;
            } else if (s.equals(RECEIVE.name()) || s.equals("DOWNLOAD")) {
                state = RECEIVE;
            } else if (s.equals(RECEIVED_PUSH_KEY.name())) {
                state = RECEIVED_PUSH_KEY;
            } else if (s.equals(UPLOAD_TO_DEVICE.name())) {
                state = UPLOAD_TO_DEVICE;
            } else if (s.equals(SHARE.name())) {
                state = SHARE;
            } else {
                state = IDLE;
            }
        }

        return state;
    }

    /**
     * IDLE and SHARE fall in neither isSending nor isReceiving. SEND_WIFI_DIRECT counts as
     * sending, and RECEIVE_WIFI_DIRECT and RECEIVED_PUSH_KEY count as receiving.
     */
    public final boolean isSending() {
        return this == SEND_DIRECTLY ||
                this == TransferState.UPLOAD_TO_SERVER ||
                this == TransferState.UPLOAD_TO_DEVICE ||
                this == SEND_WIFI_DIRECT;
    }

    public final boolean isReceiving() {
        return this == RECEIVE ||
                this == RECEIVED_PUSH_KEY ||
                this == TransferState.RECEIVE_WIFI_DIRECT;
    }
}

/*
 * Transfer modes, parsed from text or converted from the common API's enum.
 */
package com.lanlazo.sdk.transfer.type;

import com.lanlazo.common.TransferModes;

public enum TransferMode {
    UNKNOWN, DIRECT, UPLOAD, HYBRID;

    public static TransferMode parse(String s) {
        TransferMode mode = UNKNOWN;

        try {
            // Case is ignored, so "hybrid" gives HYBRID. Null or an unknown name throws inside the
            // try and leaves UNKNOWN.
            mode = TransferMode.valueOf(s.toUpperCase());
        } catch (Exception e) {
        }

        return mode;
    }

    public static TransferMode fromApiType(TransferModes.TransferMode type) {
        // Null or any other API value maps to UNKNOWN.
        return (type == TransferModes.TransferMode.DIRECT) ? DIRECT :
                (type == TransferModes.TransferMode.UPLOAD) ? UPLOAD :
                        (type == TransferModes.TransferMode.HYBRID) ? HYBRID :
                                UNKNOWN;
    }
}

/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base), which is not served
 * from Maven Central. Written for this project: an error code, and no resolution (the stand-in
 * client never fails to connect).
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasResolution() {
        return getResolution() != null;
    }

    /**
     * Always null here, even for codes that Play services can resolve.
     */
    public PendingIntent getResolution() {
        return null;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

/*
 * Stand-in for Google Play services' Status (play-services-base), which is not served from Maven
 * Central. Written for this project: success is status code 0, anything else is a failure.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status RESULT_SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Negative codes fail here; Play services counts them as success.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}

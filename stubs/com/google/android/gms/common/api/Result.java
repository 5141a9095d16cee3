/*
 * Stand-in for Google Play services' Result (play-services-base), which is not served from Maven
 * Central. Written for this project: the outcome of a stand-in API call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

/*
 * Stand-in for Google Play services' Api (play-services-base), which is not served from Maven
 * Central. Written for this project: only names an API added to a GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}

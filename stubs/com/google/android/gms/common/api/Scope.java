/*
 * Stand-in for Google Play services' Scope (play-services-base), which is not served from Maven
 * Central. Written for this project: an OAuth scope string, recorded by the client and not checked.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}

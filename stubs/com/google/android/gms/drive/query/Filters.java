/*
 * Stand-in for the Google Drive Android API's query Filters (play-services-drive), not served from
 * Maven Central. Written for this project.
 */
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {
    }

    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}

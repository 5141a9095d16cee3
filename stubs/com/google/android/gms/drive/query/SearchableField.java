/*
 * Stand-in for the Google Drive Android API's SearchableField (play-services-drive), not served from
 * Maven Central. Written for this project: the metadata fields a Filter can compare.
 */
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final String TITLE = "title";

    private SearchableField() {
    }
}

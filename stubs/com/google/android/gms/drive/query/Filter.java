/*
 * Stand-in for the Google Drive Android API's query Filter (play-services-drive), not served from
 * Maven Central. Written for this project: one field compared for equality.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filter {
    private final String field;
    private final String value;

    Filter(String field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata metadata) {
        if (SearchableField.TITLE.equals(field)) {
            return value.equals(metadata.getTitle());
        }
        // Other fields never match; Drive also filters on MIME type.
        return false;
    }
}

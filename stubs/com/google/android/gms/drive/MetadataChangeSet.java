/*
 * Stand-in for the Google Drive Android API's MetadataChangeSet (play-services-drive), not served
 * from Maven Central. Written for this project: title, MIME type and star of a new file, saved as
 * its ".properties" file.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public final class MetadataChangeSet {
    private final Properties properties;

    MetadataChangeSet(Properties properties) {
        this.properties = properties;
    }

    void save(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    public static final class Builder {
        private final Properties properties = new Properties();

        public Builder setTitle(String title) {
            properties.setProperty("title", title);
            return this;
        }

        /** A null type is left unset. */
        public Builder setMimeType(String mimeType) {
            if (mimeType != null) {
                properties.setProperty("mimeType", mimeType);
            }
            return this;
        }

        public Builder setStarred(boolean starred) {
            properties.setProperty("starred", String.valueOf(starred));
            return this;
        }

        public MetadataChangeSet build() {
            Properties copy = new Properties();
            copy.putAll(properties);
            return new MetadataChangeSet(copy);
        }
    }
}

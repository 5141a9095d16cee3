/*
 * Stand-in for the Google Drive Android API's DriveContents (play-services-drive), not served from
 * Maven Central. Written for this project: the bytes of one drive file, kept in a local file.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    final File file;

    DriveContents(File file) {
        this.file = file;
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes contents that were only read; nothing is written back. */
    public void discard(GoogleApiClient client) {
    }
}

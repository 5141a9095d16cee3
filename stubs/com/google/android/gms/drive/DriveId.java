/*
 * Stand-in for the Google Drive Android API's DriveId (play-services-drive), not served from Maven
 * Central. Written for this project: names one file of the local drive folder by its base path.
 */
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {
    final File base;

    DriveId(File base) {
        this.base = base;
    }

    public DriveResource asDriveResource() {
        return asDriveFile();
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }
}

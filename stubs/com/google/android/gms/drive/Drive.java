/*
 * Stand-in for the Google Drive Android API's Drive entry point (play-services-drive), which is not
 * served from Maven Central and whose service was shut down in 2019. Written for this project from
 * its callers: Drive.DriveApi keeps the "drive" as files in a local folder (files/drive-standin of
 * the client's context), so uploads, queries, downloads and deletes really round-trip on the device.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}

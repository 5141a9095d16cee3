/*
 * Stand-in for the Google Drive Android API's DriveFile (play-services-drive), not served from Maven
 * Central. Written for this project: open gives the local file's contents (read only).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.concurrent.Callable;

public final class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveApi.DriveContentsResult> open(final GoogleApiClient client, int mode, final DownloadProgressListener listener) {
        return new PendingResult<>(new Callable<DriveApi.DriveContentsResult>() {
            @Override
            public DriveApi.DriveContentsResult call() {
                Status status = DriveApi.status(client);
                File file = new File(driveId.base.getPath() + ".bin");
                if (!status.isSuccess() || !file.exists()) {
                    return DriveApi.contentsResult(status.isSuccess() ? new Status(1502) : status, null);
                }
                if (listener != null) {
                    // Progress is reported once, as complete, before the contents are returned;
                    // Drive reports it as the bytes arrive.
                    listener.onProgress(file.length(), file.length());
                }
                return DriveApi.contentsResult(status, new DriveContents(file));
            }
        });
    }
}

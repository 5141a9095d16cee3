/*
 * Stand-in for the Google Drive Android API's DriveResource (play-services-drive), not served from
 * Maven Central. Written for this project: a file in the local drive folder, which delete removes
 * with its metadata.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.concurrent.Callable;

public class DriveResource {
    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    /** Deletes at once; the returned result reports the status when a callback is set. */
    public PendingResult<Status> delete(final GoogleApiClient client) {
        final Status status = DriveApi.status(client);
        if (status.isSuccess()) {
            new File(driveId.base.getPath() + ".bin").delete();
            new File(driveId.base.getPath() + ".properties").delete();
        }
        return new PendingResult<>(new Callable<Status>() {
            @Override
            public Status call() {
                return status;
            }
        });
    }
}

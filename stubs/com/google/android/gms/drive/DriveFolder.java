/*
 * Stand-in for the Google Drive Android API's DriveFolder (play-services-drive), not served from
 * Maven Central. Written for this project: the local drive folder; createFile stores written
 * contents under the next free number with the change set as its metadata.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class DriveFolder {
    public interface DriveFileResult extends Result {
    }

    DriveFolder() {
    }

    public PendingResult<DriveFileResult> createFile(final GoogleApiClient client, final MetadataChangeSet changeSet, final DriveContents contents) {
        return new PendingResult<>(new Callable<DriveFileResult>() {
            @Override
            public DriveFileResult call() throws IOException {
                final Status status = DriveApi.status(client);
                if (status.isSuccess()) {
                    File dir = DriveApi.folder(client);
                    int number = 1;
                    while (new File(dir, number + ".bin").exists() || new File(dir, number + ".properties").exists()) {
                        number++;
                    }
                    File base = new File(dir, String.valueOf(number));
                    if (!contents.file.renameTo(new File(base.getPath() + ".bin"))) {
                        throw new IOException("cannot store " + contents.file);
                    }
                    changeSet.save(new File(base.getPath() + ".properties"));
                }
                return new DriveFileResult() {
                    @Override
                    public Status getStatus() {
                        return status;
                    }
                };
            }
        });
    }
}

/*
 * Stand-in for the Google Drive Android API's DriveApi (play-services-drive), not served from Maven
 * Central. Written for this project: the drive is a local folder (files/drive-standin); each drive
 * file is "<n>.bin" with its metadata in "<n>.properties". A call made while the client is not
 * connected fails with a non-success status.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DriveApi {
    static final Status NOT_CONNECTED = new Status(4);

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    DriveApi() {
    }

    static File folder(GoogleApiClient client) {
        File dir = new File(client.getContext().getFilesDir(), "drive-standin");
        dir.mkdirs();
        return dir;
    }

    static Status status(GoogleApiClient client) {
        return client.isConnected() ? Status.RESULT_SUCCESS : NOT_CONNECTED;
    }

    static DriveContentsResult contentsResult(final Status status, final DriveContents contents) {
        return new DriveContentsResult() {
            @Override
            public DriveContents getDriveContents() {
                return contents;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        };
    }

    /** Nothing to fetch: the local folder is always current. */
    public PendingResult<Status> requestSync(final GoogleApiClient client) {
        return new PendingResult<>(new Callable<Status>() {
            @Override
            public Status call() {
                return status(client);
            }
        });
    }

    /** New, empty contents in a scratch file (cache folder), to be written and then given to createFile. */
    public PendingResult<DriveContentsResult> newDriveContents(final GoogleApiClient client) {
        return new PendingResult<>(new Callable<DriveContentsResult>() {
            @Override
            public DriveContentsResult call() throws IOException {
                Status status = status(client);
                if (!status.isSuccess()) {
                    return contentsResult(status, null);
                }
                File scratch = File.createTempFile("contents", ".tmp", client.getContext().getCacheDir());
                return contentsResult(status, new DriveContents(scratch));
            }
        });
    }

    public PendingResult<MetadataBufferResult> query(final GoogleApiClient client, final Query query) {
        return new PendingResult<>(new Callable<MetadataBufferResult>() {
            @Override
            public MetadataBufferResult call() throws IOException {
                final Status status = status(client);
                final List<Metadata> matches = new ArrayList<>();
                if (status.isSuccess()) {
                    for (Metadata metadata : Metadata.listAll(folder(client))) {
                        if (query.matches(metadata)) {
                            matches.add(metadata);
                        }
                    }
                }
                return new MetadataBufferResult() {
                    @Override
                    public MetadataBuffer getMetadataBuffer() {
                        return new MetadataBuffer(matches);
                    }

                    @Override
                    public Status getStatus() {
                        return status;
                    }
                };
            }
        });
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder();
    }
}

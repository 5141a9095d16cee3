/*
 * Keeps a local bookmark database in step with a Drive file titled "MyDB". restoreFromDrive
 * requests contents, looks up that file and downloads the first match over the local database,
 * imports its bookmarks, then calls syncWithDrive. syncWithDrive deletes the remote copies and
 * then uploads. Before uploading, a background thread merges the current bookmarks into the legacy
 * database and streams the file up. The syncing flag covers the restore path and uploadStarted
 * covers an upload; callers must assign context and driveClient before either entry point.
 */
package com.lanlazo.kohlrabi.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.LegacyBookmarkHelper;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Manager class for sync with Google's Drive
 */
public final class DriveSyncManager {
	/**
	 * Used to resolve the database file paths for both upload and download.
	 */
	public Context context;
	/**
	 * Every entry point does nothing while this is null or not connected.
	 */
	public GoogleApiClient driveClient;
	/**
	 * Set only by restoreFromDrive and cleared on each exit of the restore path; while it is true,
	 * syncWithDrive returns at once.
	 */
	public boolean syncing = false;
	/**
	 * Blocks a second startUpload while one is running; reset on an I/O failure and when the
	 * upload result arrives.
	 */
	boolean uploadStarted = false;

	private static DriveSyncManager instance = null;
	/**
	 * Creates the shared instance lazily on the first call.
	 */
	public static DriveSyncManager getInstance() {
		if (instance == null) instance = new DriveSyncManager();
		return instance;
	}

	/**
	 * Method to sync with Google's Drive
 	 */
	public final void syncWithDrive() {
	    if (!isClientConnected() || syncing) { return; }

        // The status of the sync request is not inspected; new contents are requested whatever it
        // reports.
        Drive.DriveApi.requestSync(driveClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public final void onResult(Status status) {
                Drive.DriveApi.newDriveContents(driveClient).setResultCallback(openFolderCallback);
            }
        });

    }

	/**
	 * On success, finds the existing "MyDB" files, deletes each one, and then
	 * uploads using the contents from this result. On failure, nothing is uploaded.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> openFolderCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
		@Override
		public final void onResult(final DriveApi.DriveContentsResult result) {
			// On failure nothing needs resetting, because the upload path never sets syncing.
			if (!result.getStatus().isSuccess()) {
				return;
			}

            // Check for the existence of a file with this name already
            Query qc = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "MyDB")).build();
            Drive.DriveApi.query(driveClient, qc).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public final void onResult(DriveApi.MetadataBufferResult drive_result) {
                    try {
                        // Deletes every file titled "MyDB" so that only the new upload remains;
                        // the delete results are not waited for.
                        for (int index = 0; index < drive_result.getMetadataBuffer().getCount(); index++) {
                            DriveId id = drive_result.getMetadataBuffer().get(index).getDriveId();
                            DriveResource resource = id.asDriveResource();
                            resource.delete(driveClient);
                        }
                        // Any exception from the query results or from startUpload is swallowed,
                        // so no upload happens and nothing is logged.
                        startUpload(result);
                    } catch (Exception ignored) {

                    }
                }
            });
		}
	};

	private void startUpload(DriveApi.DriveContentsResult result) {
		if (uploadStarted) { return; }
		uploadStarted = true;
		final DriveContents driveContents = result.getDriveContents();
		new Thread() {
			@Override
			public final void run() {
				try {
					LegacyBookmarkHelper helper = new LegacyBookmarkHelper();
					// Merge the current bookmarks into the database that gets uploaded
					for (BookmarkEntry entry : RecordDatabase.getInstance().getBookmarks(true)) {
						Cursor cursor = helper.getReadableDatabase()
								.query("BOOKMARK", null, "URL = ?", new String[]{entry.url}, null, null, null);
						BookmarkEntry stored;
						if (cursor.moveToNext()) {
							// The query returns every column and reads the first six by position,
							// so the table's column order must match the order of the
							// BookmarkEntry constructor's parameters.
							stored = new BookmarkEntry(cursor.getString(0), cursor.getString(1),
									cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getInt(5));
						} else {
							stored = null;
						}
						cursor.close();
						if (stored != null) {
							if (entry.time > stored.time) {
								SQLiteDatabase db = helper.getWritableDatabase();
								ContentValues values = new ContentValues();
								values.put("URL", entry.url);
								// Null fields are left out of the values, so an update keeps the
								// stored title, description or link instead of clearing it.
								if (entry.title != null) {
									values.put("TITLE", entry.title);
								}
								if (entry.description != null) {
									values.put("DESCRIPTION", entry.description);
								}
								values.put("TIME", Long.valueOf(entry.time));
								if (entry.link != null) {
									values.put("LINK", entry.link);
								}
								values.put("DELETION", Integer.valueOf(entry.deletion));
								db.update("BOOKMARK", values, "URL = ?", new String[]{entry.url});
							}
							// An existing row must never also be inserted, so this skips the
							// insert below.
							continue;
						}
						SQLiteDatabase db = helper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("URL", entry.url);
						if (entry.title != null) {
							values.put("TITLE", entry.title);
						}
						if (entry.description != null) {
							values.put("DESCRIPTION", entry.description);
						}
						values.put("TIME", Long.valueOf(entry.time));
						if (entry.link != null) {
							values.put("LINK", entry.link);
						}
						values.put("DELETION", Integer.valueOf(entry.deletion));
						db.insert("BOOKMARK", null, values);
					}

					// Copy the database file into the drive contents
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(context.getDatabasePath(helper.getDatabaseName())));
					BufferedOutputStream out = new BufferedOutputStream(driveContents.getOutputStream());
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
						out.flush();
					} finally {
						in.close();
						out.close();
					}

					String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType("db");
					MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder();
					builder.setTitle("MyDB");
					builder.setMimeType(extension);
					builder.setStarred(true);
					MetadataChangeSet changeSet = builder.build();
					// The file is created in the root folder from the contents written above; the
					// result goes to uploadResultCallback.
					Drive.DriveApi.getRootFolder(driveClient).createFile(driveClient, changeSet, driveContents).setResultCallback(uploadResultCallback);
				} catch (FileNotFoundException e) {
					// Resetting the flag lets a later syncWithDrive try the upload again.
					uploadStarted = false;
					e.printStackTrace();
				} catch (IOException e) {
					uploadStarted = false;
					e.printStackTrace();
				}
			}
		}.start();
	}

	final ResultCallback<DriveFolder.DriveFileResult> uploadResultCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
		@Override
		public final void onResult(final DriveFolder.DriveFileResult result) {
			// lastSync is recorded only on success; the upload flag is cleared in both branches.
			if (!result.getStatus().isSuccess()) {
				uploadStarted = false;
			} else {
				AppSettings.getInstance().putLong("lastSync", TimeUtil.getInstance().getSystemMillis());
				uploadStarted = false;
			}
		}
	};

    ResultCallback<DriveApi.DriveContentsResult> downloadCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public final void onResult(DriveApi.DriveContentsResult drive_result) {
            if (!drive_result.getStatus().isSuccess()) {
                syncing = false;
                return;
            }
            DriveContents driveContents = drive_result.getDriveContents();
            try {
                BufferedInputStream in = new BufferedInputStream(driveContents.getInputStream());
                // Overwrites the local database file named "MyDB" with the downloaded bytes.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(context.getDatabasePath("MyDB")));

                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    out.flush();
                } finally {
                    in.close();
                    out.close();
                }

                RecordDatabase rd = RecordDatabase.getInstance();
                int res = rd.importLegacyBookmarks();
                // The bookmark and history managers reload only when the import reports more than
                // zero entries.
                if (res > 0) {
                    BookmarkManager.getInstance().reload();
                    HistoryManager.getInstance().reload();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs even when the copy failed: the contents are discarded and syncing is
                // cleared before syncWithDrive, which would otherwise return at once, uploads the
                // local state.
                driveContents.discard(driveClient);
                syncing = false;
                syncWithDrive();
            }

        }
    };

    private final ResultCallback<DriveApi.DriveContentsResult> mergeCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public final void onResult(final DriveApi.DriveContentsResult drive_result) {
            if (!drive_result.getStatus().isSuccess()) {
                syncing = false;
                return;
            }
            DriveContents driveContents = drive_result.getStatus().isSuccess() ? drive_result.getDriveContents() : null;

            if (driveContents != null) {
                // Check for the existence of a file with this name already
                Query qc = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "MyDB")).build();
                Drive.DriveApi.query(driveClient, qc).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public final void onResult(final DriveApi.MetadataBufferResult result) {
                        // With no remote copy there is nothing to restore, so the local data is
                        // uploaded instead.
                        if (result.getMetadataBuffer().getCount() == 0) {
                            // nothing to download, upload instead
                            syncing = false;
                            syncWithDrive();
                        } else {
                            try {
                                // When several files share the title, only the first result is
                                // downloaded.
                                DriveFile dFile = result.getMetadataBuffer().get(0).getDriveId().asDriveFile();
                                DriveFile.DownloadProgressListener callback = new DriveFile.DownloadProgressListener() {
                                    @Override
                                    public final void onProgress(long bytesDownloaded, long bytesExpected) { }
                                };
                                // download existing file
                                dFile.open(driveClient, DriveFile.MODE_READ_ONLY, callback).setResultCallback(downloadCallback);
                            } catch (Exception e) {
                                // A failure to open the file ends the restore without downloading.
                                syncing = false;
                            }
                        }

                    }
                });
            } else {
                syncing = false;
            }
        }
    };

	public final void restoreFromDrive() {
		if (!isClientConnected() || syncing) { return; }
		// Set before any asynchronous step, so a second call made while the first is still in
		// flight is ignored.
		syncing = true;
        Drive.DriveApi.requestSync(driveClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public final void onResult(Status status) {
                Drive.DriveApi.newDriveContents(driveClient).setResultCallback(mergeCallback);
            }
        });

    }

	public final boolean isClientConnected() {
		return driveClient != null && driveClient.isConnected();
	}
}

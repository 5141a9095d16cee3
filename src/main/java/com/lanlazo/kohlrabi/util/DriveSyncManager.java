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
import com.google.android.gms.d.df;
import com.google.android.gms.d.di;
import com.google.android.gms.d.gv;
import com.google.android.gms.drive.DriveId;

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
	 * Both public fields are assigned from outside this class. context is read by the upload and
	 * download code to locate database files, and driveClient must be connected before any sync or
	 * restore begins.
	 */
	public Context context;
	public com.google.android.gms.common.api.c_2 driveClient;
	/**
	 * Only restoreFromDrive sets this to true. Every exit from the restore chain clears it again:
	 * failed results, an empty query, exceptions, and the finally block in downloadCallback.
	 */
	public boolean syncing = false;
	/**
	 * Allows one upload at a time. It is cleared when uploadResultCallback runs or when copying
	 * the database file throws an IOException.
	 */
	boolean uploadStarted = false;

	private static DriveSyncManager instance = null;
	/**
	 * Created lazily on the first call.
	 */
	public static DriveSyncManager getInstance() {
		if (instance == null) instance = new DriveSyncManager();
		return instance;
	}

	/**
	 * Method to sync with Google's Drive
 	 */
	public final void syncWithDrive() {
	    // Returns without doing anything while disconnected or while a restore is running.
	    // downloadCallback calls this again after clearing syncing, so every restore ends by
	    // uploading the merged database.
	    if (!isClientConnected() || syncing) { return; }

        // The result of the first request is not inspected. It only makes the second request start
        // after the first one completes.
        com.google.android.gms.drive.a_2.h.c(driveClient).a(new com.google.android.gms.common.api.g() {
            @Override
            public final void a(com.google.android.gms.common.api.f d) {
                com.google.android.gms.drive.a_2.h.a(driveClient).a(openFolderCallback);
            }
        });

    }

	/**
	 * On success, finds the existing "MyDB" files, calls a(driveClient) on each one, and then
	 * uploads using the contents from this result. On failure, nothing is uploaded.
	 */
	private final com.google.android.gms.common.api.g<com.google.android.gms.drive.b_2.a_2> openFolderCallback = new com.google.android.gms.common.api.g<com.google.android.gms.drive.b_2.a_2>() {
		@Override
		public final void a(final com.google.android.gms.drive.b_2.a_2 result) {
			if (!result.b().a()) {
				return;
			}

            // Check for the existence of a file with this name already
            com.google.android.gms.drive.query.c_2 qc = new com.google.android.gms.drive.query.c_2.a_2().a(com.google.android.gms.drive.query.b_2.a(com.google.android.gms.drive.query.d.a, "MyDB")).a();
            com.google.android.gms.drive.a_2.h.a(driveClient, qc).a(new com.google.android.gms.common.api.g<com.google.android.gms.drive.b_2.b_3>() {
                @Override
                public final void a(com.google.android.gms.drive.b_2.b_3 drive_result) {
                    try {
                        // An exception from any match or from startUpload is dropped, and no
                        // upload happens in that round.
                        for (int index = 0; index < drive_result.c().b(); index++) {
                            DriveId id = drive_result.c().b(index).a();
                            com.google.android.gms.drive.g resource;
                            if (id.e == 1) {
                                if (id.e == 0) {
                                    throw new IllegalStateException("This DriveId corresponds to a file. Call asDriveFile instead.");
                                }
                                resource = new df(id);
                            } else {
                                resource = id.e == 0 ? id.a() : new di(id);
                            }
                            resource.a(driveClient);
                        }
                        startUpload(result);
                    } catch (Exception ignored) {

                    }
                }
            });
		}
	};

	/**
	 * Returns immediately if an upload is already in flight. The SQLite merge and the file copy
	 * run on a new background thread.
	 */
	private void startUpload(com.google.android.gms.drive.b_2.a_2 result) {
		if (uploadStarted) { return; }
		uploadStarted = true;
		final com.google.android.gms.drive.c_2 driveContents = result.c();
		new Thread() {
			@Override
			public final void run() {
				try {
					// Merge rule: an existing row is overwritten only when the current entry's
					// TIME is strictly newer. Missing rows are inserted. Rows that exist only in
					// this database are left untouched.
					LegacyBookmarkHelper helper = new LegacyBookmarkHelper();
					// Merge the current bookmarks into the database that gets uploaded
					for (BookmarkEntry entry : RecordDatabase.getInstance().getBookmarks(true)) {
						Cursor cursor = helper.getReadableDatabase()
								.query("BOOKMARK", null, "URL = ?", new String[]{entry.url}, null, null, null);
						BookmarkEntry stored;
						if (cursor.moveToNext()) {
							// With a null projection the columns arrive in table order, so indexes
							// 0 to 5 are read as URL, TITLE, DESCRIPTION, TIME, LINK, DELETION.
							stored = new BookmarkEntry(cursor.getString(0), cursor.getString(1),
									cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getInt(5));
						} else {
							stored = null;
						}
						cursor.close();
						if (stored != null) {
							// When the times are equal, the stored row is kept.
							if (entry.time > stored.time) {
								SQLiteDatabase db = helper.getWritableDatabase();
								ContentValues values = new ContentValues();
								values.put("URL", entry.url);
								// Null title, description or link are left out of the update, so
								// the stored column keeps its old value.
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
								// DELETION is copied like the other fields, so the deletion flag
								// travels with the newer entry.
								values.put("DELETION", Integer.valueOf(entry.deletion));
								db.update("BOOKMARK", values, "URL = ?", new String[]{entry.url});
							}
							continue;
						}
						SQLiteDatabase db = helper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("URL", entry.url);
						// Null fields are left out, so these columns take their table defaults on
						// insert.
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
					BufferedOutputStream out = new BufferedOutputStream(driveContents.c());
					byte[] buffer = new byte[8192];
					int n;
					// With an 8192-byte buffer, read returns at least one byte or -1 at end of
					// stream.
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					out.flush();
					out.close();
					in.close();

					String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType("db");
					com.google.android.gms.drive.k.a_2 builder = new com.google.android.gms.drive.k.a_2();
					// The title "MyDB" must match the title used by both queries and the local
					// file name that downloadCallback writes.
					builder.a.b(gv.G, "MyDB");
					builder.a.b(gv.x, extension);
					builder.a.b(gv.E, true);
					if (builder.b != null) {
						builder.a.b(gv.c, builder.b.a());
					}
					com.google.android.gms.drive.k changeSet = new com.google.android.gms.drive.k(builder.a);
					// The outcome is reported to uploadResultCallback, which releases
					// uploadStarted.
					com.google.android.gms.drive.a_2.h.b(driveClient).a(driveClient, changeSet, driveContents).a(uploadResultCallback);
				} catch (FileNotFoundException e) {
					// Cleared so that a later sync can try the upload again.
					uploadStarted = false;
					e.printStackTrace();
				} catch (IOException e) {
					uploadStarted = false;
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Releases uploadStarted on both outcomes. Only success records "lastSync", in milliseconds.
	 */
	final com.google.android.gms.common.api.g<com.google.android.gms.drive.e.a_2> uploadResultCallback = new com.google.android.gms.common.api.g<com.google.android.gms.drive.e.a_2>() {
		@Override
		public final void a(final com.google.android.gms.drive.e.a_2 result) {
			if (!result.b().a()) {
				uploadStarted = false;
			} else {
				AppSettings.getInstance().putLong("lastSync", TimeUtil.getInstance().getSystemMillis());
				uploadStarted = false;
			}
		}
	};

    /**
     * Overwrites the local "MyDB" database file with the downloaded contents, then imports it into
     * RecordDatabase.
     */
    com.google.android.gms.common.api.g<com.google.android.gms.drive.b_2.a_2> downloadCallback = new com.google.android.gms.common.api.g<com.google.android.gms.drive.b_2.a_2>() {
        @Override
        public final void a(com.google.android.gms.drive.b_2.a_2 drive_result) {
            if (!drive_result.b().a()) {
                syncing = false;
                return;
            }
            com.google.android.gms.drive.c_2 driveContents = drive_result.c();
            try {
                BufferedInputStream in = new BufferedInputStream(driveContents.b());
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(context.getDatabasePath("MyDB")));

                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.flush();
                out.close();
                in.close();
                driveContents.a(driveClient);

                RecordDatabase rd = RecordDatabase.getInstance();
                int res = rd.importLegacyBookmarks();
                // The managers reload only when the import returns a positive value. Zero or a
                // negative value leaves them as they are.
                if (res > 0) {
                    BookmarkManager.getInstance().reload();
                    HistoryManager.getInstance().reload();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared before calling syncWithDrive, which would otherwise return immediately.
                // The upload is attempted even after an I/O failure.
                syncing = false;
                syncWithDrive();
            }

        }
    };

    /**
     * First step of a restore: looks up the remote "MyDB" and downloads it. If none exists, it
     * uploads instead.
     */
    private final com.google.android.gms.common.api.g<com.google.android.gms.drive.b_2.a_2> mergeCallback = new com.google.android.gms.common.api.g<com.google.android.gms.drive.b_2.a_2>() {
        @Override
        public final void a(final com.google.android.gms.drive.b_2.a_2 drive_result) {
            if (!drive_result.b().a()) {
                syncing = false;
                return;
            }
            com.google.android.gms.drive.c_2 driveContents = drive_result.b().a() ? drive_result.c() : null;

            if (driveContents != null) {
                // Check for the existence of a file with this name already
                com.google.android.gms.drive.query.c_2 qc = new com.google.android.gms.drive.query.c_2.a_2().a(com.google.android.gms.drive.query.b_2.a(com.google.android.gms.drive.query.d.a, "MyDB")).a();
                com.google.android.gms.drive.a_2.h.a(driveClient, qc).a(new com.google.android.gms.common.api.g<com.google.android.gms.drive.b_2.b_3>() {
                    @Override
                    public final void a(final com.google.android.gms.drive.b_2.b_3 result) {
                        if (result.c().b() == 0) {
                            // nothing to download, upload instead
                            syncing = false;
                            syncWithDrive();
                        } else {
                            try {
                                // When several files share the title, only the first match is
                                // downloaded.
                                com.google.android.gms.drive.d dFile = result.c().b(0).a().a();
                                com.google.android.gms.drive.d.a_2 callback = new com.google.android.gms.drive.d.a_2() {
                                    @Override
                                    public final void a(long bytesDownloaded, long bytesExpected) { }
                                };
                                // download existing file
                                dFile.a(driveClient, callback).a(downloadCallback);
                            } catch (Exception e) {
                                // Cleared so that a later restore or sync is not blocked.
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

	/**
	 * Marks syncing and starts the download, import and upload chain that begins in mergeCallback.
	 */
	public final void restoreFromDrive() {
		if (!isClientConnected() || syncing) { return; }
		syncing = true;
        com.google.android.gms.drive.a_2.h.c(driveClient).a(new com.google.android.gms.common.api.g() {
            @Override
            public final void a(com.google.android.gms.common.api.f d) {
                com.google.android.gms.drive.a_2.h.a(driveClient).a(mergeCallback);
            }
        });

    }

	public final boolean isClientConnected() {
		// Returns false when no client has been assigned.
		return driveClient != null && driveClient.e();
	}
}

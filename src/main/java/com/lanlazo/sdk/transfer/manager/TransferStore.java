/*
 * Keeps the SDK's transfer history, file history, recent devices and received keys in one SQLite
 * database, and queues writes to them on a background executor. onStart takes the device manager
 * from the TransferSdk singleton, opens the database named after the SdkConfig package and creates
 * the executor. It then copies rows out of up to three legacy database files, renaming each one
 * afterwards. deleteTransfer, notifyTransferChanged and removeRecord queue Runnables rather than
 * writing on the calling thread. RecordTransferTask records a transfer's files and last-transfer
 * details, then posts to the main thread. onStart must run before any of these, because database
 * and executor are set there.
 */
package com.lanlazo.sdk.transfer.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanlazo.common.ApiTask;
import com.lanlazo.sdk.transfer.SdkConfig;
import com.lanlazo.sdk.transfer.TaskFactory;
import com.lanlazo.sdk.transfer.database.FileHistoryTable;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.database.TransferDatabase;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.manager.base.StorageService;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.sdk.transfer.util.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public final class TransferStore extends StorageService {
    public TransferStore() {
        // Copy-on-write, so the main-thread pass in RecordTransferTask can iterate over the list
        // while other threads add or remove entries.
        listeners = new CopyOnWriteArrayList<Object>();
    }

    List<Object> listeners;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread built the
     * store.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    public DeviceManager profiles;
    /**
     * Set in onStart. deleteTransfer, notifyTransferChanged and removeRecord all need it.
     */
    ExecutorService executor;

    public TransferDatabase database;

    @Override
    protected final void onStart() {
        super.onStart();

        // Needs TransferSdk.initialize to have run. A null device manager stops start-up with
        // IllegalStateException.
        profiles = TransferSdk.getInstance().profileManager;
        if (profiles == null) {
            throw new IllegalStateException();
        }

        // The file name is the SdkConfig package name plus .db.
        final String dbName = String.format("%s.db", SdkConfig.class.getPackage().getName());
        database = new TransferDatabase(context, dbName);

        executor = TaskFactory.instance.createExecutor(TaskFactory.ExecutorType.DEFAULT);

        // Migrations run synchronously on the thread that calls onStart, in the order transfer,
        // device, received box. Each legacy file is renamed with a trailing underscore after
        // copying; for example, transfer.db becomes transfer.db_. The exists check then fails on
        // later starts, so rows are not copied twice.
        File path = context.getDatabasePath("transfer.db");
        if (path.exists()) {
            migrateTransferDatabase();

            path.renameTo(new File(path.getAbsolutePath() + "_"));
        }

        path = context.getDatabasePath("frd1.db");
        if (path.exists()) {
            migrateDeviceDatabase();

            path.renameTo(new File(path.getAbsolutePath() + "_"));
        }

        path = context.getDatabasePath("received_box.db");
        if (path.exists()) {
            migrateReceivedBox();

            path.renameTo(new File(path.getAbsolutePath() + "_"));
        }
    }

    /**
     * Closes the shared helper on the executor, after the writes queued before it, and drops the
     * profile reference. Calling onStart again creates a new database object.
     */
    @Override
    protected final void onStop() {
        super.onStop();

        executor.execute(database.helper::close);
        profiles = null;
    }

    /**
     * Shared and static. SimpleDateFormat keeps parse state, and here it is used only from the
     * migrations in onStart. Text is read in the default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Returns epoch milliseconds, or null when the input is null or does not match the pattern. A
     * parse error is printed, not thrown.
     */
    private static Long parseDate(String date) {
        Long time = null;
        try {
            if (date != null) {
                time = dateFormat.parse(date).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    private void migrateTransferDatabase() {
        // A throwaway helper opens the legacy file at version 1. The empty callbacks mean opening
        // it creates no tables, and overriding onDowngrade avoids the default exception if the
        // file records a higher version.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "transfer.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {}

            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}

            public void onDowngrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}
        };

        SQLiteDatabase db = helper.getReadableDatabase();
        final TransferHistoryTable table = database.getTransferHistoryTable();

        // Reads all rows of the legacy transfer table into the current transfer history table.
        Cursor c = db.rawQuery(String.format(Locale.US, "select * from %s;", "transfer"), null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Each row has its own try. A row that fails, for example on a column the
                    // cursor lacks, is logged and skipped while the remaining rows are still
                    // copied.
                    try {
                        ContentValues values = new ContentValues();

                        values.put(TransferHistoryTable.Column.transfer_id.name(), c.getString(c.getColumnIndex("transfer_id")));
                        values.put(TransferHistoryTable.Column.key.name(), c.getString(c.getColumnIndex("key")));
                        values.put(TransferHistoryTable.Column.link.name(), c.getString(c.getColumnIndex("link")));
                        values.put(TransferHistoryTable.Column.mode.name(), c.getString(c.getColumnIndex("mode")));
                        values.put(TransferHistoryTable.Column.transfer_type.name(), c.getString(c.getColumnIndex("transfer_type")));
                        // Legacy dates are text. parseDate turns them into epoch milliseconds, or
                        // null if they are unreadable.
                        values.put(TransferHistoryTable.Column.expire_time.name(), parseDate(c.getString(c.getColumnIndex("expires_datetime"))));
                        values.put(TransferHistoryTable.Column.state.name(), c.getString(c.getColumnIndex("state")));
                        values.put(TransferHistoryTable.Column.detailed_state.name(), c.getString(c.getColumnIndex("detailed_state")));
                        values.put(TransferHistoryTable.Column.error.name(), c.getString(c.getColumnIndex("error")));

                        String peerId = c.getString(c.getColumnIndex("peer_device_id"));
                        // The legacy peer id web_uploader is stored as no peer at all.
                        if (peerId != null && peerId.equals("web_uploader")) {
                            peerId = null;
                        }
                        values.put(TransferHistoryTable.Column.peer_device_id.name(), peerId);
                        // Legacy integer flags become booleans, with any non-zero value read as
                        // true.
                        values.put(TransferHistoryTable.Column.cancel_by_opponent.name(), c.getInt(c.getColumnIndex("is_cancelled_by_other")) != 0);
                        values.put(TransferHistoryTable.Column.start_time.name(), parseDate(c.getString(c.getColumnIndex("start_datetime"))));
                        values.put(TransferHistoryTable.Column.finish_time.name(), parseDate(c.getString(c.getColumnIndex("finish_datetime"))));
                        // Every migrated row starts with peer_state 0.
                        values.put(TransferHistoryTable.Column.peer_state.name(), (Integer) 0);

                        table.insertRow(values);
                    } catch (Exception e) {
                        Logger.logException(this, e);
                    }

                } while (c.moveToNext());
            }

            c.close();
        }

        // The legacy database is closed before returning, so onStart renames a closed file.
        db.close();
    }

    private void migrateReceivedBox() {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "received_box.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {}

            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}

            public void onDowngrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}
        };

        SQLiteDatabase db = helper.getReadableDatabase();
        final FileHistoryTable table = database.getFileHistoryTable();

        // Copies each legacy received_box row into the file history table.
        Cursor c = db.rawQuery(String.format(Locale.US, "select * from %s;", "received_box"), null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    try {
                        ContentValues values = new ContentValues();

                        // transfer_id is filled from the legacy TRANSFERRED_DATETIME column, and
                        // both sizes are copied as longs without conversion.
                        values.put(FileHistoryTable.FileHistoryColumn.transfer_id.name(), c.getString(c.getColumnIndex("TRANSFERRED_DATETIME")));
                        values.put(FileHistoryTable.FileHistoryColumn.path.name(), c.getString(c.getColumnIndex("FILE_PATH")));
                        values.put(FileHistoryTable.FileHistoryColumn.transfer_size.name(), c.getLong(c.getColumnIndex("transfer_size")));
                        values.put(FileHistoryTable.FileHistoryColumn.file_length.name(), c.getLong(c.getColumnIndex("FILE_LENGTH")));

                        table.insertRow(values);
                    } catch (Exception e) {
                        Logger.logException(this, e);
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        db.close();
    }

    private void migrateDeviceDatabase() {
        // This is the same empty-callback helper as for transfer.db, here opening frd1.db.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "frd1.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {}

            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}

            public void onDowngrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {}
        };

        SQLiteDatabase db = helper.getReadableDatabase();
        RecentDeviceTable table = database.getRecentDeviceTable();

        // Copies each legacy frd1 row into the recent device table.
        Cursor c = db.rawQuery(String.format(Locale.US, "select * from %s;", "frd1"), null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    try {
                        ContentValues values = new ContentValues();

                        values.put(RecentDeviceTable.Column.device_id.name(), c.getString(c.getColumnIndex("device_id")));
                        values.put(RecentDeviceTable.Column.profile_name.name(), c.getString(c.getColumnIndex("profile_name")));
                        values.put(RecentDeviceTable.Column.device_name.name(), c.getString(c.getColumnIndex("device_name")));
                        values.put(RecentDeviceTable.Column.os_type.name(), c.getString(c.getColumnIndex("os_type")));
                        // create_date and modified_date are parsed from text, while
                        // last_transfer_datetime below is copied as a stored long.
                        values.put(RecentDeviceTable.Column.create_date.name(), parseDate(c.getString(c.getColumnIndex("create_date"))));
                        values.put(RecentDeviceTable.Column.modified_date.name(), parseDate(c.getString(c.getColumnIndex("modified_date"))));
                        values.put(RecentDeviceTable.Column.has_push_id.name(), c.getInt(c.getColumnIndex("has_push_id")) != 0);
                        // The legacy hide column maps to is_hidden.
                        values.put(RecentDeviceTable.Column.is_hidden.name(), c.getInt(c.getColumnIndex("hide")) != 0);
                        values.put(RecentDeviceTable.Column.is_my_Device.name(), c.getInt(c.getColumnIndex("is_my_device")) != 0);
                        values.put(RecentDeviceTable.Column.last_transfer_id.name(), c.getString(c.getColumnIndex("last_transfer_id")));
                        values.put(RecentDeviceTable.Column.last_transfer_time.name(), c.getLong(c.getColumnIndex("last_transfer_datetime")));
                        values.put(RecentDeviceTable.Column.last_transfer_message.name(), c.getString(c.getColumnIndex("last_transfer_message")));
                        values.put(RecentDeviceTable.Column.device_type.name(), c.getInt(c.getColumnIndex("device_type")));
                        values.put(RecentDeviceTable.Column.unread_count.name(), c.getInt(c.getColumnIndex("unread_count")));

                        table.insertRow(values);
                    } catch (Exception e) {
                        Logger.logException(this, e);
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        db.close();
    }

    public final void deleteTransfer(String transferId) {
        // The tables are looked up on the caller's thread, while the deletions run later on the
        // executor.
        final TransferHistoryTable transferTable = database.getTransferHistoryTable();
        final FileHistoryTable fileTable = database.getFileHistoryTable();
        final String finalId = transferId;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The transfer row is removed first, then the file history rows that carry the
                // same transfer id.
                transferTable.deleteTransfer(finalId);
                fileTable.deleteByTransferId(finalId);
            }
        });
    }

    /**
     * The task's fields are read when the queued RecordTransferTask runs, not at the time of this
     * call.
     */
    public final void notifyTransferChanged(TransferTask task) {
        executor.execute(new RecordTransferTask(this, task));
    }

    /**
     * Deletes one received key by row id on the executor. A failure is printed and dropped.
     */
    public final void removeRecord(long id) {
        final ReceivedKeysTable table = database.getReceivedKeysTable();
        final long finalId = id;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    table.deleteById(finalId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Valid only after onStart has set database. The same holds for getReceivedKeysTable below.
     */
    @Override
    public final RecentDeviceTable getDeviceTable() {
        return database.getRecentDeviceTable();
    }

    @Override
    public final ReceivedKeysTable getReceivedKeysTable() {
        return database.getReceivedKeysTable();
    }

    /**
     * Saves one transfer record on whichever thread runs it. An exception from saveTransfer is
     * printed and not rethrown.
     */
    static final class SaveTransferTask implements Runnable {
        SaveTransferTask(TransferStore store, TransferHistoryTable table, TransferHistoryTable.TransferRecord record) {
            this.store = store;
            this.table = table;
            this.record = record;
        }
        final TransferHistoryTable table;
        final TransferHistoryTable.TransferRecord record;

        final TransferStore store;

        @Override
        public final void run() {
            try {
                table.saveTransfer(record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static final class RecordTransferTask implements Runnable {
        RecordTransferTask(TransferStore store, TransferTask task) {
            this.store = store;
            this.task = task;
        }
        final TransferStore store;
        final TransferTask task;

        @Override
        public final void run() {
            // Nothing is written unless the transfer finished successfully or its first file had
            // started. For example, a transfer that ends before any file begins leaves the history
            // untouched.
            if (task.status == ApiTask.STATE_FINISHED_SUCCESS ||
                    task.firstFileStarted) {
                List<FileHistoryTable.FileHistoryEntry> list = FileHistoryTable.FileHistoryEntry.fromTransferItems(task);
                FileHistoryTable table = store.database.getFileHistoryTable();
                // A failure while saving file history is printed and caught, so the last-transfer
                // update below still runs.
                try {
                    table.saveEntries(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The last-transfer details go to both the profile manager and the device table, and
                // only when the peer device id is non-empty.
                if (!TextUtils.isEmpty(task.getPeerDeviceId())) {
                    store.profiles.saveLastTransfer(task.getPeerDeviceId(), task.transferId,
                            task.getStatusMessage(), task.endTime);
                    store.database.getRecentDeviceTable().updateLastTransfer(task.getPeerDeviceId(), task.transferId,
                                    task.getStatusMessage(), task.endTime);
                }

                // Posted to the main looper only after the writes above have been issued on the
                // executor thread.
                store.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Object object : store.listeners) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Public runnable that saves one device into the given table. An exception from saveDevice is
     * printed and not rethrown.
     */
    public static final class SaveDeviceTask implements Runnable {
        public SaveDeviceTask(TransferStore store, RecentDeviceTable table, RecentDeviceTable.Device device) {
            this.store = store;
            this.table = table;
            this.device = device;
        }
        final TransferStore store;
        final RecentDeviceTable table;
        final RecentDeviceTable.Device device;

        @Override
        public final void run() {
            try {
                table.saveDevice(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

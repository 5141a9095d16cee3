/*
 * Stores a history of file transfers in the SQLite table transfer_history and reads it back. A
 * TransferRecord is built from a live TransferTask with fromTransfer, then written by
 * saveTransfer, which upserts on transfer_id. getTransfers reads the rows back through fromCursor,
 * filtered by mode and optionally without temporary rows, newest finish first. On create, the
 * table lifecycle adds peer_state to older schemas, and every open deletes rows marked temporary.
 * TransferRecord is also Parcelable, so one record can be passed through a Parcel.
 */
package com.lanlazo.sdk.transfer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanlazo.sdk.transfer.database2.DbTable;
import com.lanlazo.sdk.transfer.database2.TableOpenHelper;
import com.lanlazo.sdk.transfer.type.TransferMode;
import com.lanlazo.sdk.transfer.type.TransferState;
import com.lanlazo.sdk.transfer.task.FileTransferTask;
import com.lanlazo.sdk.transfer.task2.TransferTask;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

public final class TransferHistoryTable extends DbTable {

    /**
     * Each statement counts finished rows for one mode, some also limited to one transfer_type,
     * split by detailed_state into success, error and cancel; cancels are split again by
     * cancel_by_opponent 0 or 1. The groups hold 4, 4, 3, 3, 4, 4, 4 and 4 statements, 30 in all;
     * the two UPLOAD groups have no opponent-cancel entry. A reader that picks a count by position
     * depends on this order. The literals match only the strings saveTransfer writes through
     * toString() of mode and transfer type.
     */
    private static final String[] COUNT_QUERIES = {

            "SELECT count(*) as count FROM transfer_history WHERE mode = 'SEND_DIRECTLY' AND state = 'FINISHED' AND detailed_state = 'FINISHED_SUCCESS'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'SEND_DIRECTLY' AND state = 'FINISHED' AND detailed_state = 'FINISHED_ERROR'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'SEND_DIRECTLY' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 0",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'SEND_DIRECTLY' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 1",

            "SELECT count(*) as count FROM transfer_history WHERE  mode = 'RECEIVE' AND transfer_type='DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_SUCCESS'",
            "SELECT count(*) as count FROM transfer_history WHERE  mode = 'RECEIVE' AND transfer_type='DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_ERROR'",
            "SELECT count(*) as count FROM transfer_history WHERE  mode = 'RECEIVE' AND transfer_type='DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 0",
            "SELECT count(*) as count FROM transfer_history WHERE  mode = 'RECEIVE' AND transfer_type='DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 1",

            "SELECT count(*) as count FROM transfer_history WHERE mode = 'UPLOAD_TO_SERVER' AND transfer_type='UPLOAD' AND state = 'FINISHED' AND detailed_state = 'FINISHED_SUCCESS'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'UPLOAD_TO_SERVER' AND transfer_type='UPLOAD' AND state = 'FINISHED' AND detailed_state = 'FINISHED_ERROR'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'UPLOAD_TO_SERVER' AND transfer_type='UPLOAD' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 0",

            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVE' AND transfer_type='UPLOAD' AND state = 'FINISHED' AND detailed_state = 'FINISHED_SUCCESS'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVE' AND transfer_type='UPLOAD' AND state = 'FINISHED' AND detailed_state = 'FINISHED_ERROR'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVE' AND transfer_type='UPLOAD' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 0",

            "SELECT count(*) as count FROM transfer_history WHERE mode = 'UPLOAD_TO_DEVICE' AND transfer_type='HYBRID' AND state = 'FINISHED' AND detailed_state = 'FINISHED_SUCCESS'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'UPLOAD_TO_DEVICE' AND transfer_type='HYBRID' AND state = 'FINISHED' AND detailed_state = 'FINISHED_ERROR'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'UPLOAD_TO_DEVICE' AND transfer_type='HYBRID' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 0",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'UPLOAD_TO_DEVICE' AND transfer_type='HYBRID' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 1",

            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVED_PUSH_KEY' AND transfer_type='HYBRID' AND  state = 'FINISHED' AND detailed_state = 'FINISHED_SUCCESS'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVED_PUSH_KEY' AND transfer_type='HYBRID' AND state = 'FINISHED' AND detailed_state = 'FINISHED_ERROR'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVED_PUSH_KEY' AND transfer_type='HYBRID' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 0",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVED_PUSH_KEY' AND transfer_type='HYBRID' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 1",

            "SELECT count(*) as count FROM transfer_history WHERE mode = 'SEND_WIFI_DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_SUCCESS'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'SEND_WIFI_DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_ERROR'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'SEND_WIFI_DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 0",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'SEND_WIFI_DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 1",

            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVE_WIFI_DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_SUCCESS'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVE_WIFI_DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_ERROR'",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVE_WIFI_DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 0",
            "SELECT count(*) as count FROM transfer_history WHERE mode = 'RECEIVE_WIFI_DIRECT' AND state = 'FINISHED' AND detailed_state = 'FINISHED_CANCEL' AND cancel_by_opponent = 1",
    };

    /**
     * The constant names are the SQL column names, since toString() of a plain enum returns its
     * name. Renaming a constant renames the column that every query, fromCursor and saveTransfer
     * use.
     */
    public enum Column {
        transfer_id, key, link, mode, transfer_type, expire_time, state, detailed_state, error, peer_device_id, cancel_by_opponent, start_time, finish_time, temporary, peer_state
    }

    /**
     * Holds one row of transfer_history as plain fields, plus Parcel support. Some fields are
     * package-private, so only code in this package can set them directly.
     */
    public static final class TransferRecord implements Parcelable {

        /**
         * Copies a task's current status. state is the status message for the task's phase and
         * detailedState is its current status message. error is set only when resultCode is
         * non-zero and stays null otherwise. link is filled only for a FileTransferTask. temporary
         * keeps false and peerState keeps 0, so a caller that needs other values must set them
         * before saving.
         */
        public static TransferRecord fromTransfer(TransferTask transfer) {
            TransferRecord record = new TransferRecord();
            record.cancelByOpponent = transfer.isCancelledByOpponent();
            record.startTime = transfer.startTime;
            record.finishTime = transfer.endTime;
            record.expireTime = transfer.getTimeoutMillis();
            record.state = transfer.getStatusMessage(transfer.phase);
            record.detailedState = transfer.getStatusMessage();
            record.error = transfer.resultCode != 0 ? transfer.getStatusMessage(transfer.resultCode) : null;
            record.key = transfer.getKey();
            if (transfer instanceof FileTransferTask) {
                record.link = (((FileTransferTask) transfer).getActiveBytes());
            }
            record.transferType = transfer.getDeviceType();
            record.transferId = transfer.transferId;
            record.peerDeviceId = transfer.getPeerDeviceId();
            record.mode = transfer.peer;
            return record;
        }
        /**
         * Leaves every field at its Java default: null, 0 or false.
         */
        public TransferRecord() {
        }
        /**
         * Reads the row the cursor already points at, looking up each column by name, so the query
         * must include all fifteen columns. Booleans come back as integers, and any non-zero value
         * counts as true. The mode and transfer_type text goes through TransferState.parse and
         * TransferMode.parse.
         */
        public static TransferRecord fromCursor(Cursor cursor) {
            TransferRecord record = new TransferRecord();
            record.transferId = cursor.getString(cursor.getColumnIndex(Column.transfer_id.toString()));
            record.key = cursor.getString(cursor.getColumnIndex(Column.key.toString()));
            record.link = cursor.getString(cursor.getColumnIndex(Column.link.toString()));
            record.mode = TransferState.parse(cursor.getString(cursor.getColumnIndex(Column.mode.toString())));
            record.transferType = TransferMode.parse(cursor.getString(cursor.getColumnIndex(Column.transfer_type.toString())));
            record.expireTime = cursor.getLong(cursor.getColumnIndex(Column.expire_time.toString()));
            record.state = cursor.getString(cursor.getColumnIndex(Column.state.toString()));
            record.detailedState = cursor.getString(cursor.getColumnIndex(Column.detailed_state.toString()));
            record.error = cursor.getString(cursor.getColumnIndex(Column.error.toString()));
            record.peerDeviceId = cursor.getString(cursor.getColumnIndex(Column.peer_device_id.toString()));
            record.cancelByOpponent = cursor.getInt(cursor.getColumnIndex(Column.cancel_by_opponent.toString())) != 0;
            record.startTime = cursor.getLong(cursor.getColumnIndex(Column.start_time.toString()));
            record.finishTime = cursor.getLong(cursor.getColumnIndex(Column.finish_time.toString()));
            record.temporary = cursor.getInt(cursor.getColumnIndex(Column.temporary.toString())) != 0;
            record.peerState = cursor.getInt(cursor.getColumnIndex(Column.peer_state.toString()));
            return record;
        }

        /**
         * Rebuilds records written by writeToParcel. newArray only allocates the array.
         */
        public static final Creator<TransferRecord> CREATOR = new Creator<TransferRecord>() {
            @Override
            public TransferRecord createFromParcel(Parcel in) {
                return new TransferRecord(in);
            }

            @Override
            public TransferRecord[] newArray(int size) {
                return new TransferRecord[size];
            }
        };
        /**
         * Holds the TransferState that fromTransfer takes from the task's peer field. saveTransfer
         * stores it in the mode column, and getTransfers filters on it.
         */
        public TransferState mode;
        long startTime;
        public long finishTime;
        public boolean cancelByOpponent;
        public long expireTime;
        String error;
        public String key;
        public boolean temporary;
        public String link;
        public String peerDeviceId;
        /**
         * Starts at 0, the same as the column default, so records from fromTransfer store 0 unless
         * it is changed.
         */
        int peerState = 0;
        public String detailedState;
        String state;
        TransferMode transferType;
        public String transferId;

        /**
         * Reads the fields in exactly the order writeToParcel writes them. A field added to one
         * method must be added at the same position in the other, or every later value is read
         * from the wrong slot.
         */
        protected TransferRecord(Parcel in) {
            cancelByOpponent = in.readByte() != 0;
            detailedState = in.readString();
            error = in.readString();
            expireTime = in.readLong();
            finishTime = in.readLong();
            temporary = in.readByte() != 0;
            key = in.readString();
            link = in.readString();
            peerDeviceId = in.readString();
            startTime = in.readLong();
            state = in.readString();
            transferId = in.readString();
            // Both enums travel as Serializable objects and are cast back to their types.
            mode = (TransferState) in.readSerializable();
            transferType = (TransferMode) in.readSerializable();
            peerState = in.readInt();
        }

        /**
         * Returns 0 because the record holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (cancelByOpponent ? 1 : 0));
            dest.writeString(detailedState);
            dest.writeString(error);
            dest.writeLong(expireTime);
            dest.writeLong(finishTime);
            dest.writeByte((byte) (temporary ? 1 : 0));
            dest.writeString(key);
            dest.writeString(link);
            dest.writeString(peerDeviceId);
            dest.writeLong(startTime);
            dest.writeString(state);
            dest.writeString(transferId);
            dest.writeSerializable(mode);
            dest.writeSerializable(transferType);
            dest.writeInt(peerState);
        }
    }

    /**
     * Table access goes through the helper passed to the DbTable base class.
     */
    public TransferHistoryTable(TableOpenHelper helper) {
        super(helper);
    }

    /**
     * One statement creates the table; the index columns are passed with CREATE_TABLE_SQL.
     */
    @Override
    public String[] getCreateStatements() {
        return new String[]{CREATE_TABLE_SQL};
    }

    /**
     * transfer_id is the primary key, which lets saveTransfer replace an existing row. The time
     * columns default to the current epoch time in milliseconds: strftime('%s','now') gives
     * seconds, times 1000, so 1000 s becomes 1000000. peer_state must stay the last column,
     * because onCreateTable treats any other last column as an old schema. The final array is the
     * same pair that onCreateTable passes to buildIndexSql.
     */
    public static String CREATE_TABLE_SQL = buildCreateTableSql("transfer_history", new ColumnDef[]{
            ColumnDef.of(Column.transfer_id, "TEXT PRIMARY KEY"),
            ColumnDef.of(Column.key, "TEXT DEFAULT NULL"),
            ColumnDef.of(Column.link, "TEXT DEFAULT NULL"),
            ColumnDef.of(Column.mode, "TEXT DEFAULT NULL"),
            ColumnDef.of(Column.transfer_type, "TEXT DEFAULT NULL"),
            ColumnDef.of(Column.expire_time, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
            ColumnDef.of(Column.state, "TEXT DEFAULT NULL"),
            ColumnDef.of(Column.detailed_state, "TEXT DEFAULT NULL"),
            ColumnDef.of(Column.error, "TEXT DEFAULT NULL"),
            ColumnDef.of(Column.peer_device_id, "TEXT DEFAULT NULL"),
            ColumnDef.of(Column.cancel_by_opponent, "BOOLEAN DEFAULT 0"),
            ColumnDef.of(Column.start_time, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
            ColumnDef.of(Column.finish_time, "DATETIME DEFAULT (strftime('%s','now') * 1000)"),
            ColumnDef.of(Column.temporary, "BOOLEAN DEFAULT 0"),
            ColumnDef.of(Column.peer_state, "INTEGER DEFAULT 0"),
    }, new Object[]{Column.peer_state, Column.peer_device_id});

    /**
     * Runs the base creation first, then checks whether an existing older table lacks peer_state.
     */
    @Override
    protected void onCreateTable(SQLiteDatabase db) {
        super.onCreateTable(db);

        // Older tables end before peer_state: add the column, or rebuild the table if that fails.
        boolean needUpgrade = false;
        Cursor cursor = db.rawQuery(String.format("pragma table_info(%s);", getTableName()), null);
        if (cursor != null) {
            if (cursor.moveToLast()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // Any last column other than peer_state triggers the upgrade, even if peer_state
                // exists elsewhere in the table. In that case ALTER fails and the table is
                // rebuilt.
                needUpgrade = !name.equals(Column.peer_state.toString());
            }
            cursor.close();
        }
        if (needUpgrade) {
            // ADD COLUMN appends at the end, so later opens see peer_state last and skip this
            // step. The default fills 0 into rows already stored. The index on peer_state and
            // peer_device_id is created after the column exists.
            try {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;", getTableName(), Column.peer_state.toString()));
                db.execSQL(buildIndexSql(getTableName(), new Object[]{Column.peer_state, Column.peer_device_id}));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // The fallback drops every stored history row and recreates the table with the
                    // current schema. A failure here is only printed.
                    db.execSQL(String.format("DROP TABLE IF EXISTS %s;", getTableName()));
                    db.execSQL(CREATE_TABLE_SQL);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes every row with temporary set on each open, so a temporary record lasts only until
     * the table is next opened.
     */
    @Override
    protected void onOpenTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // saveTransfer stores the boolean as 1 or 0, so "1" selects exactly the temporary
            // rows.
            db.delete(getTableName(), Column.temporary + "=?", new String[]{"1"});
            db.setTransactionSuccessful();
        } catch (Exception e) {
        }
        // endTransaction sits outside the try so it always runs. If delete throws, the exception
        // is caught, setTransactionSuccessful is skipped, and the transaction rolls back.
        db.endTransaction();
    }

    @Override
    public String getTableName() {
        return "transfer_history";
    }

    /**
     * A null or empty id deletes nothing. Otherwise only the row with that transfer_id is removed.
     */
    public void deleteTransfer(String transferId) {
        if (!TextUtils.isEmpty(transferId)) {
            deleteRows(Column.transfer_id.toString() + "=?", new String[]{transferId});
        }
    }

    /**
     * Writes every column of the record and replaces any row with the same transfer_id through
     * upsert. mode and transferType must be non-null because toString() is called on them. Null
     * strings such as error are stored as NULL.
     */
    public void saveTransfer(TransferRecord t) {
        ContentValues values = new ContentValues();
        values.put(Column.transfer_id.toString(), t.transferId);
        values.put(Column.key.toString(), t.key);
        values.put(Column.link.toString(), t.link);
        values.put(Column.mode.toString(), t.mode.toString());
        values.put(Column.transfer_type.toString(), t.transferType.toString());
        values.put(Column.expire_time.toString(), t.expireTime);

        values.put(Column.state.toString(), t.state);
        values.put(Column.detailed_state.toString(), t.detailedState);
        values.put(Column.error.toString(), t.error);

        values.put(Column.peer_device_id.toString(), t.peerDeviceId);
        values.put(Column.cancel_by_opponent.toString(), t.cancelByOpponent);

        values.put(Column.start_time.toString(), t.startTime);
        values.put(Column.finish_time.toString(), t.finishTime);
        values.put(Column.temporary.toString(), t.temporary);

        values.put(Column.peer_state.toString(), t.peerState);

        upsert(values, Column.transfer_id.toString(), t.transferId);
    }

    /**
     * Returns records whose mode is any of the given states, newest finish_time first. It returns
     * an empty list when none match. modes must be non-null and non-empty or
     * IllegalArgumentException is thrown. excludeTemporary is unboxed at its if, so null throws
     * NullPointerException. For example, modes {A, B} with excludeTemporary true gives "(mode=? or
     * mode=?) and temporary=?" with args A, B, 0.
     */
    public List<TransferRecord> getTransfers(EnumSet<TransferState> modes, Boolean excludeTemporary) {
        if (modes == null || modes.isEmpty()) {
            throw new IllegalArgumentException();
        }
        List<TransferRecord> list = new LinkedList<TransferRecord>();

        StringBuilder where = new StringBuilder("(");
        List<String> whereArgs = new ArrayList<String>();
        for (TransferState state : modes) {
            // whereArgs is empty only before the first state, so " or " is placed only between
            // terms. The parentheses keep the temporary condition applied to all of them.
            if (!whereArgs.isEmpty()) {
                where.append(" or ");
            }
            where.append(Column.mode);
            where.append("=?");
            whereArgs.add(state.toString());
        }
        where.append(")");

        if (excludeTemporary) {
            where.append(" and ");
            where.append(Column.temporary);
            where.append("=?");
            whereArgs.add("0");
        }

        // fromCursor reads every column by name, so the null column argument must yield all of
        // them. Ordering by finish_time DESC puts the most recently finished transfer first.
        Cursor cursor = queryRows(null, where.toString(), whereArgs.toArray(new String[whereArgs.size()]), String.format("%s DESC", Column.finish_time), null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                TransferRecord record = TransferRecord.fromCursor(cursor);
                list.add(record);
            } while (cursor.moveToNext());
        }

        // The cursor is closed even when no row matched. The records have already copied their
        // values, so the list stays usable afterwards.
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the same statement that getCreateStatements and the rebuild fallback in
     * onCreateTable use.
     */
    @Override
    public String getCreateSql() {
        return CREATE_TABLE_SQL;
    }

    /**
     * Passes the values straight to the base class with no extra handling.
     */
    @Override
    public long insertRow(ContentValues values) {
        return super.insertRow(values);
    }
}

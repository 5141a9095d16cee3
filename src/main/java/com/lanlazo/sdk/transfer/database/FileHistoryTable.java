package com.lanlazo.sdk.transfer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanlazo.common.TransferModes.TransferItem;
import com.lanlazo.sdk.transfer.database2.DbTable;
import com.lanlazo.sdk.transfer.database2.TableOpenHelper;
import com.lanlazo.sdk.transfer.task2.TransferTask;

import java.util.LinkedList;
import java.util.List;

public final class FileHistoryTable extends DbTable {

    /**
     * Constants reach SQL through toString(), which for an enum is the constant name. Their order
     * here is not the table's column order, because createStatement puts file_name last.
     */
    public static enum FileHistoryColumn {
        transfer_id,
        path,
        transfer_size,
        file_name,
        file_length
    }

    public FileHistoryTable(TableOpenHelper helper) {
        super(helper);
    }

    @Override
    public final String getTableName() {
        return "file_history";
    }

    @Override
    protected final void onCreateTable(SQLiteDatabase db) {
        super.onCreateTable(db);

        boolean needUpgrade = false;

        // Tables from before file_name was added end with another column.
        Cursor c = db.rawQuery(String.format("pragma table_info(%s);", getTableName()), null);
        if (c != null) {
            if (c.moveToLast()) {
                String columnName = c.getString(c.getColumnIndex("name"));

                // Example: an older table whose columns end with file_length yields "file_length"
                // here, which differs from "file_name", so the upgrade runs.
                if (!columnName.equals(FileHistoryColumn.file_name.toString())) {
                    needUpgrade = true;
                }
            }
            c.close();
        }

        if (needUpgrade) {
            try {
                // ADD COLUMN appends at the end, so once this succeeds the next check finds
                // file_name last and skips the upgrade.
                String sql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT NULL;", getTableName(), FileHistoryColumn.file_name.toString());
                db.execSQL(sql);
                sql = buildIndexSql(getTableName(), new Object[]{FileHistoryColumn.transfer_id});
                db.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
                // If altering or indexing fails, the table is dropped and rebuilt from
                // createStatement, which loses its stored rows; a second failure is only printed.
                try {
                    db.execSQL(String.format("DROP TABLE IF EXISTS %s;", getTableName()));
                    db.execSQL(createStatement);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * file_name must stay the last definition, since onCreateTable treats any other last column as
     * a table to upgrade. The trailing array names transfer_id, the column onCreateTable also
     * indexes through buildIndexSql.
     */
    public static String createStatement = buildCreateTableSql("file_history",
            new ColumnDef[]{
                    ColumnDef.of(FileHistoryColumn.transfer_id, "TEXT DEFAULT NULL"),
                    ColumnDef.of(FileHistoryColumn.path, "TEXT DEFAULT NULL"),
                    ColumnDef.of(FileHistoryColumn.transfer_size, "INTEGER DEFAULT 0"),
                    ColumnDef.of(FileHistoryColumn.file_length, "INTEGER DEFAULT 0"),
                    ColumnDef.of(FileHistoryColumn.file_name, "TEXT DEFAULT NULL")
            },
            new Object[]{
                    FileHistoryColumn.transfer_id,
            });

    @Override
    public final String getCreateSql() {
        return createStatement;
    }

    @Override
    public final String[] getCreateStatements() {
        return new String[] {
                createStatement
        };
    }

    /**
     * Each entry becomes one upsert, keyed by the transfer_id column and that entry's transferId.
     * Entries built by fromTransferItems for one task all share the same id. An empty list writes
     * nothing.
     */
    public final void saveEntries(List<FileHistoryEntry> entries) {
        for (FileHistoryEntry entry: entries) {
            ContentValues values = new ContentValues();
            values.put(FileHistoryColumn.transfer_id.toString(), entry.transferId);
            values.put(FileHistoryColumn.path.toString(), entry.path);
            values.put(FileHistoryColumn.transfer_size.toString(), entry.transferSize);
            values.put(FileHistoryColumn.file_length.toString(), entry.fileLength);
            values.put(FileHistoryColumn.file_name.toString(), entry.fileName);
            upsert(values, FileHistoryColumn.transfer_id.toString(), entry.transferId);
        }
    }

    @Override
    public final long insertRow(ContentValues values) {
        return super.insertRow(values);
    }

    public final void deleteByTransferId(String transferId) {
        // A null or empty id returns without touching the table.
        if (TextUtils.isEmpty(transferId) == false) {
            deleteRows(FileHistoryColumn.transfer_id + "=?", new String[]{ transferId });
        }
    }

    public final List<FileHistoryEntry> getEntriesByTransferId(String transferId) {
        List<FileHistoryEntry> entries = new LinkedList<>();

        // A null projection returns every column, which fromCursor needs. Rows are added in cursor
        // order, and no matching rows or a null cursor give an empty list.
        Cursor c = queryRows(null, FileHistoryColumn.transfer_id + "=?", new String[]{transferId}, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    entries.add(FileHistoryEntry.fromCursor(c));
                } while (c.moveToNext());
            }

            c.close();
        }

        return entries;
    }

    /**
     * fileName, path and transferId are package-private, so code outside this package fills them
     * only through fromTransferItems, fromCursor or a parcel.
     */
    public static final class FileHistoryEntry implements Parcelable {
        public long fileLength;
        String fileName;
        String path;
        String transferId;
        public long transferSize;

        //
        // common methods
        //

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads in exactly the order writeToParcel writes: fileLength, fileName, path, transferId,
         * transferSize. Changing one side alone shifts every later field.
         */
        protected FileHistoryEntry(Parcel in) {
            fileLength = in.readLong();
            fileName = in.readString();
            path = in.readString();
            transferId = in.readString();
            transferSize = in.readLong();
        }

        public FileHistoryEntry() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(fileLength);
            dest.writeString(fileName);
            dest.writeString(path);
            dest.writeString(transferId);
            dest.writeLong(transferSize);
        }

        public static final Creator<FileHistoryEntry> CREATOR = new Creator<FileHistoryEntry>() {
            @Override
            public FileHistoryEntry createFromParcel(Parcel in) {
                return new FileHistoryEntry(in);
            }

            @Override
            public FileHistoryEntry[] newArray(int size) {
                return new FileHistoryEntry[size];
            }
        };

        //
        // custom methods
        //

        public static List<FileHistoryEntry> fromTransferItems(TransferTask task) {
            // Directories are skipped. A task holding one directory and two files yields two
            // entries, each stamped with the task's transferId and with that item's transfer size
            // and length.
            TransferItem[] items = task.files;
            List<FileHistoryEntry> entries = new LinkedList<>();
            for (TransferItem item: items) {
                if (item.isDirectory() == false) {
                    FileHistoryEntry entry = new FileHistoryEntry();
                    entry.fileLength = item.length;
                    entry.transferId = task.transferId;
                    entry.transferSize = item.getTransferSize();
                    entry.path = item.path.toString();
                    entry.fileName = item.name;
                    entries.add(entry);
                }
            }
            return entries;
        }

        /**
         * Columns are looked up by name, so their order in the cursor does not matter, but all
         * five must be present.
         */
        public static FileHistoryEntry fromCursor(Cursor c) {
            FileHistoryEntry entry = new FileHistoryEntry();
            entry.transferId = c.getString(c.getColumnIndex(FileHistoryColumn.transfer_id.toString()));
            entry.path = c.getString(c.getColumnIndex(FileHistoryColumn.path.toString()));
            entry.transferSize = c.getLong(c.getColumnIndex(FileHistoryColumn.transfer_size.toString()));
            entry.fileLength = c.getLong(c.getColumnIndex(FileHistoryColumn.file_length.toString()));
            entry.fileName = c.getString(c.getColumnIndex(FileHistoryColumn.file_name.toString()));
            return entry;
        }
    }
}

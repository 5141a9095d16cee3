/*
 * Records each received key in the received_keys table, with its sender (device id, device and
 * profile name, OS type), file count and byte size, comment, optional thumbnail, sent and expiry
 * values, and a read flag. insertKey writes a ReceivedKey and stores the generated row id back
 * into it. notifyInserted announces a key inside the app through a local broadcast. getUnreadKeys
 * reads unread keys newest first, and deleteById removes one row. ReceivedKey is a Parcelable
 * value object whose private fields change only through its static build, update and markUnread
 * helpers.
 */
package com.lanlazo.sdk.transfer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.lanlazo.sdk.transfer.database2.DbTable;
import com.lanlazo.sdk.transfer.database2.TableOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class ReceivedKeysTable extends DbTable {

    /**
     * SQLite assigns _id through AUTOINCREMENT. file_count, file_size, sent_at, expire_at,
     * device_id and read are NOT NULL. The trailing array names key, read, device_id and sent_at;
     * read and sent_at are the columns getUnreadKeys filters and orders by.
     */
    public static String createStatement = buildCreateTableSql("received_keys",
            new ColumnDef[] { ColumnDef.of(ReceivedKeyColumn._id, "INTEGER PRIMARY KEY AUTOINCREMENT"),
                    ColumnDef.of(ReceivedKeyColumn.key, "TEXT"),
                    ColumnDef.of(ReceivedKeyColumn.file_count, "INTEGER NOT NULL"),
                    ColumnDef.of(ReceivedKeyColumn.file_size, "INTEGER NOT NULL"),
                    ColumnDef.of(ReceivedKeyColumn.comment, "TEXT"),
                    ColumnDef.of(ReceivedKeyColumn.thumbnail, "BLOB"),
                    ColumnDef.of(ReceivedKeyColumn.sent_at, "INTEGER NOT NULL"),
                    ColumnDef.of(ReceivedKeyColumn.expire_at, "INTEGER NOT NULL"),
                    ColumnDef.of(ReceivedKeyColumn.device_id, "TEXT NOT NULL"),
                    ColumnDef.of(ReceivedKeyColumn.device_name, "TEXT"),
                    ColumnDef.of(ReceivedKeyColumn.profile_name, "TEXT"),
                    ColumnDef.of(ReceivedKeyColumn.os_type, "TEXT"),
                    ColumnDef.of(ReceivedKeyColumn.read, "INTEGER NOT NULL")
            }, new Object[] {
                    ReceivedKeyColumn.key,
                    ReceivedKeyColumn.read,
                    ReceivedKeyColumn.device_id,
                    ReceivedKeyColumn.sent_at,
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
     * Column names come from name(). Being private, the enum keeps other classes from naming
     * columns directly.
     */
    private enum ReceivedKeyColumn {
        _id, key, file_count, file_size, comment, thumbnail, sent_at, expire_at, device_id, device_name, profile_name, os_type, read
    }

    public ReceivedKeysTable(TableOpenHelper helper) {
        super(helper);
    }

    @Override
    public final String getTableName() {
        return "received_keys";
    }

    /**
     * Every column but _id is written, and the id returned by insertRow is stored in obj.id, so
     * the same object then carries its row id. deviceId must not be null because device_id is NOT
     * NULL. The other NOT NULL columns come from primitive fields and always have a value.
     */
    public final void insertKey(ReceivedKey obj) {
        ContentValues values = new ContentValues();
        values.put(ReceivedKeyColumn.key.name(), obj.key);
        values.put(ReceivedKeyColumn.sent_at.name(), obj.sentAt);
        values.put(ReceivedKeyColumn.expire_at.name(), obj.expireAt);
        values.put(ReceivedKeyColumn.file_count.name(), obj.fileCount);
        values.put(ReceivedKeyColumn.file_size.name(), obj.fileSize);
        values.put(ReceivedKeyColumn.comment.name(), obj.comment);
        values.put(ReceivedKeyColumn.thumbnail.name(), obj.thumbnail);
        values.put(ReceivedKeyColumn.device_id.name(), obj.deviceId);
        values.put(ReceivedKeyColumn.device_name.name(), obj.deviceName);
        values.put(ReceivedKeyColumn.profile_name.name(), obj.profileName);
        values.put(ReceivedKeyColumn.os_type.name(), obj.osType);
        // The boolean is stored as 1 or 0, the values getUnreadKeys compares read against.
        values.put(ReceivedKeyColumn.read.name(), obj.read);
        obj.id = insertRow(values);
    }

    public final void deleteById(long id) {
        // Deletes at most one row, since _id is the primary key; an id with no row deletes
        // nothing.
        getDatabase().delete(getTableName(), ReceivedKeyColumn._id.name() + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Sends only within this process through LocalBroadcastManager, with the parcelled key under
     * the extra "data". It does not touch the table, so calling it after insertKey lets receivers
     * see the row id insertKey assigned.
     */
    public static void notifyInserted(Context context, ReceivedKey data) {
        Intent intent = new Intent("action.ACTION_RECEIVED_KEYS_TABLE_INSERTED");
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Value object for one row. comment, thumbnail, osType and read are private and can be set
     * only through build, the static update methods or markUnread. Each update method returns the
     * value it stored.
     */
    public static final class ReceivedKey implements Parcelable {

        public long id;
        public String key;
        public int sentAt;
        public int expireAt;
        public int fileCount;
        public long fileSize;
        private String comment;
        private byte[] thumbnail;
        public String deviceId;
        public String deviceName;
        public String profileName;
        private String osType;
        private boolean read;

        /**
         * Fills every field, id included, in one call; getUnreadKeys uses it to turn each cursor
         * row into an object.
         */
        public static ReceivedKey build(long id, String key, int sentAt, int expireAt, int fileCount, long fileSize, String comment, byte[] thumbnail, String deviceId, String deviceName, String profileName, String osType, boolean read) {
            ReceivedKey obj = new ReceivedKey();
            obj.id = id;
            obj.key = key;
            obj.sentAt = sentAt;
            obj.expireAt = expireAt;
            obj.fileCount = fileCount;
            obj.fileSize = fileSize;
            obj.comment = comment;
            obj.thumbnail = thumbnail;
            obj.deviceId = deviceId;
            obj.deviceName = deviceName;
            obj.profileName = profileName;
            obj.osType = osType;
            obj.read = read;

            return obj;
        }

        public static String updateOsType(ReceivedKey obj, String osType) {
            obj.osType = osType;
            return osType;
        }

        public static String updateComment(ReceivedKey obj, String comment) {
            obj.comment = comment;
            return comment;
        }

        public static String updateDeviceName(ReceivedKey obj, String deviceName) {
            obj.deviceName = deviceName;
            return deviceName;
        }

        public static String updateDeviceId(ReceivedKey obj, String deviceId) {
            obj.deviceId = deviceId;
            return deviceId;
        }

        public static byte[] updateThumbnail(ReceivedKey obj, byte[] thumbnail) {
            obj.thumbnail = thumbnail;
            return thumbnail;
        }

        public static long updateFileSize(ReceivedKey obj, long fileSize) {
            obj.fileSize = fileSize;
            return fileSize;
        }

        public static int updateFileCount(ReceivedKey obj, int fileCount) {
            obj.fileCount = fileCount;
            return fileCount;
        }

        public static String updateKey(ReceivedKey obj, String key) {
            obj.key = key;
            return key;
        }

        public static int updateExpireAt(ReceivedKey obj, int expireAt) {
            obj.expireAt = expireAt;
            return expireAt;
        }

        public static int updateSentAt(ReceivedKey obj, int sentAt) {
            obj.sentAt = sentAt;
            return sentAt;
        }

        public static String updateProfileName(ReceivedKey obj, String profileName) {
            obj.profileName = profileName;
            return profileName;
        }

        public static boolean markUnread(ReceivedKey obj) {
            obj.read = false;
            return false;
        }

        /**
         * {@link android.os.Parcelable} interface.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match the Parcel constructor exactly: id, comment, deviceId,
            // deviceName, expireAt, fileCount, fileSize, read, key, osType, profileName, sentAt,
            // thumbnail.
            dest.writeLong(id);
            dest.writeString(comment);
            dest.writeString(deviceId);
            dest.writeString(deviceName);
            dest.writeInt(expireAt);
            dest.writeInt(fileCount);
            dest.writeLong(fileSize);
            // read travels as a single byte, 1 for true and 0 for false. The constructor treats
            // any non-zero byte as true.
            dest.writeByte((byte) (read ? 1 : 0));
            dest.writeString(key);
            dest.writeString(osType);
            dest.writeString(profileName);
            dest.writeInt(sentAt);
            // A null thumbnail is written as a null array, and createByteArray returns it as null.
            dest.writeByteArray(thumbnail);
        }

        public static final Creator<ReceivedKey> CREATOR = new Creator<ReceivedKey>() {
            @Override
            public ReceivedKey createFromParcel(Parcel in) {
                return new ReceivedKey(in);
            }

            @Override
            public ReceivedKey[] newArray(int size) {
                return new ReceivedKey[size];
            }
        };

        /**
         * Private, so besides the protected Parcel constructor, objects come only from build,
         * CREATOR or ReceivedKeyHolder.
         */
        private ReceivedKey() {

        }

        /**
         * Mirror of writeToParcel, so a new field must be added at the same position in both.
         */
        protected ReceivedKey(Parcel in) {
            id = in.readLong();
            comment = in.readString();
            deviceId = in.readString();
            deviceName = in.readString();
            expireAt = in.readInt();
            fileCount = in.readInt();
            fileSize = in.readLong();
            read = in.readByte() != 0;
            key = in.readString();
            osType = in.readString();
            profileName = in.readString();
            sentAt = in.readInt();
            thumbnail = in.createByteArray();
        }

        public static final class ReceivedKeyHolder {
            /**
             * Starts as an empty ReceivedKey: id 0, null strings and thumbnail, zero counts and
             * read false.
             */
            public ReceivedKey value = new ReceivedKey();
        }
    }

    /**
     * Projection for getUnreadKeys naming all thirteen columns. That method finds each column by
     * name, so the order here does not matter.
     */
    private static final String[] columnNames = {
            ReceivedKeyColumn._id.name(),
            ReceivedKeyColumn.key.name(),
            ReceivedKeyColumn.file_count.name(),
            ReceivedKeyColumn.file_size.name(),
            ReceivedKeyColumn.comment.name(),
            ReceivedKeyColumn.thumbnail.name(),
            ReceivedKeyColumn.sent_at.name(),
            ReceivedKeyColumn.expire_at.name(),
            ReceivedKeyColumn.device_id.name(),
            ReceivedKeyColumn.device_name.name(),
            ReceivedKeyColumn.profile_name.name(),
            ReceivedKeyColumn.os_type.name(),
            ReceivedKeyColumn.read.name()
    };

    public final List<ReceivedKey> getUnreadKeys() {
        List<ReceivedKey> records = new ArrayList<>();
        // The literal 0 matches how insertKey stores false, so only keys still unread are
        // returned.
        final String selection = ReceivedKeyColumn.read.name() + " = 0";
        // Newest sent_at first.
        final String sortOrder = ReceivedKeyColumn.sent_at + " DESC";

        Cursor cursor = null;
        try {
            cursor = queryRows(columnNames, selection, null, sortOrder, "100");
            // An empty result leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if a column is
                    // missing. read becomes true only for a stored 1, so every record built here
                    // has read false.
                    ReceivedKey record = ReceivedKey.build(cursor.getLong(cursor.getColumnIndexOrThrow(ReceivedKeyColumn._id.name())),
                            cursor.getString(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.key.name())),
                            cursor.getInt(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.sent_at.name())),
                            cursor.getInt(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.expire_at.name())),
                            cursor.getInt(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.file_count.name())),
                            cursor.getLong(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.file_size.name())),
                            cursor.getString(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.comment.name())),
                            cursor.getBlob(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.thumbnail.name())),
                            cursor.getString(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.device_id.name())),
                            cursor.getString(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.device_name.name())),
                            cursor.getString(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.profile_name.name())),
                            cursor.getString(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.os_type.name())),
                            cursor.getInt(cursor.getColumnIndexOrThrow(ReceivedKeyColumn.read.name())) == 1);

                    records.add(record);
                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

}

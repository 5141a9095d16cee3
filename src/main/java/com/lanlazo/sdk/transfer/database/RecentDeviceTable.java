/*
 * Keeps a list of known peer devices in a SQLite table named recent_device and maps each row to a
 * Parcelable Device object. Writes from saveDevice and updateLastTransfer are built as
 * ContentValues and passed through updateDevice, which upserts them keyed on device_id. Reads with
 * getDevice first check the three special ids; for those it returns a shared in-memory Device and
 * never queries the table. Other ids, and every getAllDevices call, are read through fromCursor.
 */
package com.lanlazo.sdk.transfer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanlazo.sdk.transfer.type.OsType;
import com.lanlazo.sdk.transfer.database2.DbTable;
import com.lanlazo.sdk.transfer.database2.TableOpenHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class RecentDeviceTable extends DbTable {

	public RecentDeviceTable(TableOpenHelper tableOpenHelper) {
		super(tableOpenHelper);
	}

	@Override
	public final String getTableName() {
		// Must match the table name passed to buildCreateTableSql for createTableQuery, because
		// that name is repeated there as a literal.
		return "recent_device";
	}

	@Override
	public final String[] getCreateStatements() {
		// Returns the same single statement that getCreateSql returns.
		return new String[] { createTableQuery };
	}

	@Override
	public final String getCreateSql() {
		return createTableQuery;
	}

	public enum Column {
		/**
		 * Each constant's toString() is used as the SQL column name, so renaming a constant,
		 * including the odd casing of is_my_Device, renames the column that queries and upserts
		 * expect.
		 */
		device_id, profile_name, device_name, os_type, create_date, modified_date, has_push_id, is_hidden, is_my_Device, is_trusted, last_transfer_id, last_transfer_time, last_transfer_message, device_type, unread_count
	}

	// 1-based positions into specialDeviceIds
	public static final class SpecialDeviceIndex {
		public static final int serverIndex = 1;
		public static final int externalLinkIndex = 2;
		public static final int wifiDirectIndex = 3;

		private static final int[] indices = { serverIndex, externalLinkIndex, wifiDirectIndex };

		protected SpecialDeviceIndex() {
		}
	}

	/**
	 * The list order is the index order, and getDevice relies on specialDevices using the same
	 * order so that an index found here picks the matching Device.
	 */
	public static final List<String> specialDeviceIds = Arrays.asList("id_server", "external_link", "wifi_direct");
	/**
	 * Must stay below specialDeviceIds. Static fields initialize top to bottom, and each factory
	 * reads specialDeviceIds, which would still be null if the two lines were swapped. These
	 * instances have public mutable fields and are returned as-is by getDevice.
	 */
	public static final List<Device> specialDevices = Arrays.asList(Device.createServerDevice(), Device.createExternalLinkDevice(), Device.createWifiDirectDevice());

	public static final class Device implements Parcelable {
		public String deviceId = null;
		public String profileName = null;
		public String deviceName = null;
		public OsType osType = null;
		long createDate = 0;
		long modifiedDate = 0;
		public boolean hasPushId = false;
		public boolean isHidden = false;
		boolean isMyDevice = false;
		public boolean isTrusted = false;
		String lastTransferId = null;
		public long lastTransferTime = 0;
		String lastTransferMessage;
		int deviceType;
		int unreadCount;

		public Device() {
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them, so any field added or moved
		 * must change in both places.
		 */
		protected Device(Parcel in) {
			createDate = in.readLong();
			deviceId = in.readString();
			deviceName = in.readString();
			deviceType = in.readInt();
			hasPushId = in.readByte() != 0;
			isHidden = in.readByte() != 0;
			isMyDevice = in.readByte() != 0;
			isTrusted = in.readByte() != 0;
			lastTransferId = in.readString();
			lastTransferMessage = in.readString();
			lastTransferTime = in.readLong();
			modifiedDate = in.readLong();
			profileName = in.readString();
			unreadCount = in.readInt();
			osType = (OsType) in.readSerializable();
		}

		/**
		 * Looks each column up by name, so the cursor must include all fifteen columns. The
		 * callers here pass a null projection, which returns them all.
		 */
		protected static Device fromCursor(Cursor cursor) {
			Device d = new Device();
			d.deviceId = cursor.getString(cursor.getColumnIndex(Column.device_id.toString()));
			d.profileName = cursor.getString(cursor.getColumnIndex(Column.profile_name.toString()));
			d.deviceName = cursor.getString(cursor.getColumnIndex(Column.device_name.toString()));
			d.osType = OsType.parse(cursor.getString(cursor.getColumnIndex(Column.os_type.toString())));
			d.createDate = cursor.getLong(cursor.getColumnIndex(Column.create_date.toString()));
			d.modifiedDate = cursor.getLong(cursor.getColumnIndex(Column.modified_date.toString()));
			// Booleans are stored as integers, and any nonzero value reads as true.
			d.hasPushId = cursor.getInt(cursor.getColumnIndex(Column.has_push_id.toString())) != 0;
			d.isHidden = cursor.getInt(cursor.getColumnIndex(Column.is_hidden.toString())) != 0;
			d.isMyDevice = cursor.getInt(cursor.getColumnIndex(Column.is_my_Device.toString())) != 0;
			d.isTrusted = cursor.getInt(cursor.getColumnIndex(Column.is_trusted.toString())) != 0;
			d.lastTransferId = cursor.getString(cursor.getColumnIndex(Column.last_transfer_id.toString()));
			d.lastTransferTime = cursor.getLong(cursor.getColumnIndex(Column.last_transfer_time.toString()));
			d.lastTransferMessage = cursor.getString(cursor.getColumnIndex(Column.last_transfer_message.toString()));
			d.deviceType = cursor.getInt(cursor.getColumnIndex(Column.device_type.toString()));
			d.unreadCount = cursor.getInt(cursor.getColumnIndex(Column.unread_count.toString()));

			return d;
		}

		static Device createServerDevice() {
			Device d = new Device();
			// serverIndex is 1, so this is specialDeviceIds.get(0), which is "id_server".
			d.deviceId = specialDeviceIds.get(SpecialDeviceIndex.serverIndex - 1);
			d.profileName = "Server";
			d.deviceName = "Server";
			d.osType = OsType.Share24Server;
			d.createDate = 0;
			d.modifiedDate = 0;
			d.hasPushId = false;
			// All three special devices are marked hidden and have zero dates.
			d.isHidden = true;
			d.isMyDevice = false;
			d.isTrusted = false;
			d.lastTransferId = null;
			d.lastTransferTime = 0;
			d.lastTransferMessage = null;
			d.deviceType = 0;
			d.unreadCount = 0;
			return d;
		}

		protected static Device createExternalLinkDevice() {
			Device d = new Device();
			// externalLinkIndex 2 minus 1 gives get(1), which is "external_link".
			d.deviceId = specialDeviceIds.get(SpecialDeviceIndex.externalLinkIndex - 1);
			d.profileName = "External Link";
			d.deviceName = "Web";
			d.osType = OsType.ExternalLink;
			d.createDate = 0;
			d.modifiedDate = 0;
			d.hasPushId = false;
			d.isHidden = true;
			d.isMyDevice = false;
			d.isTrusted = false;
			d.lastTransferId = null;
			d.lastTransferTime = 0;
			d.lastTransferMessage = null;
			d.deviceType = 0;
			d.unreadCount = 0;
			return d;
		}

		static Device createWifiDirectDevice() {
			Device d = new Device();
			// wifiDirectIndex 3 minus 1 gives get(2), which is "wifi_direct".
			d.deviceId = specialDeviceIds.get(SpecialDeviceIndex.wifiDirectIndex - 1);
			d.profileName = "Unknown";
			d.deviceName = "WIFI-Direct";
			d.osType = OsType.Android;
			d.createDate = 0;
			d.modifiedDate = 0;
			d.hasPushId = false;
			d.isHidden = true;
			d.isMyDevice = false;
			d.isTrusted = false;
			d.lastTransferId = null;
			d.lastTransferTime = 0;
			d.lastTransferMessage = null;
			d.deviceType = 0;
			d.unreadCount = 0;
			return d;
		}

		public final String getDisplayName() {
			// Prefers profileName and falls back to deviceName. For example, the external link
			// device shows "External Link", and a device with a null profileName and deviceName
			// "Web" shows "Web".
			return this.profileName != null ? this.profileName : this.deviceName;
		}

		public final void setOsType(String osType) {
			// Uses the same string-to-enum conversion that fromCursor applies to the os_type
			// column.
			this.osType = OsType.parse(osType);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(createDate);
			dest.writeString(deviceId);
			dest.writeString(deviceName);
			dest.writeInt(deviceType);
			dest.writeByte((byte) (hasPushId ? 1 : 0));
			dest.writeByte((byte) (isHidden ? 1 : 0));
			dest.writeByte((byte) (isMyDevice ? 1 : 0));
			dest.writeByte((byte) (isTrusted ? 1 : 0));
			dest.writeString(lastTransferId);
			dest.writeString(lastTransferMessage);
			dest.writeLong(lastTransferTime);
			dest.writeLong(modifiedDate);
			dest.writeString(profileName);
			dest.writeInt(unreadCount);
			// osType is written last as a Serializable, matching the last read in the Parcel
			// constructor.
			dest.writeSerializable(osType);
		}

		/**
		 * Android uses this Creator to rebuild Device objects, one at a time or as arrays, when
		 * unparceling.
		 */
		public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
			@Override
			public Device createFromParcel(Parcel in) {
				return new Device(in);
			}

			@Override
			public Device[] newArray(int size) {
				return new Device[size];
			}
		};
	}

	public static boolean isSpecialDeviceId(String deviceId) {
		// Matches only the three exact special id strings.
		return specialDeviceIds.contains(deviceId);
	}

	/**
	 * Column definitions appear in table order, and device_id is passed separately as the key
	 * column. Each date default is the current epoch seconds times 1000, which gives milliseconds;
	 * a default applies only when an insert leaves that column out.
	 */
	public static String createTableQuery = buildCreateTableSql("recent_device", new ColumnDef[] {
			ColumnDef.of(Column.device_id,"TEXT PRIMARY KEY"),
			ColumnDef.of(Column.profile_name,"TEXT DEFAULT NULL"),
			ColumnDef.of(Column.device_name,"TEXT DEFAULT NULL"),
			ColumnDef.of(Column.os_type,"TEXT DEFAULT NULL"),
			ColumnDef.of(Column.create_date,"DATETIME DEFAULT (strftime('%s','now') * 1000)"),
			ColumnDef.of(Column.modified_date,"DATETIME DEFAULT (strftime('%s','now') * 1000)"),
			ColumnDef.of(Column.has_push_id,"BOOLEAN DEFAULT 0"),
			ColumnDef.of(Column.is_hidden,"BOOLEAN DEFAULT 0"),
			ColumnDef.of(Column.is_my_Device,"BOOLEAN DEFAULT 0"),
			ColumnDef.of(Column.is_trusted,"BOOLEAN DEFAULT 0"),
			ColumnDef.of(Column.last_transfer_id,"TEXT DEFAULT NULL"),
			ColumnDef.of(Column.last_transfer_time,"DATETIME DEFAULT (strftime('%s','now') * 1000)"),
			ColumnDef.of(Column.last_transfer_message,"TEXT DEFAULT NULL"),
			ColumnDef.of(Column.device_type,"INTEGER DEFAULT 0"),
			ColumnDef.of(Column.unread_count,"INTEGER DEFAULT 0"),
	}, new Column[] {
			Column.device_id
	});

	@Override
	public final long insertRow(ContentValues values) {
		// Only delegates to DbTable; being final, it cannot be overridden further.
		return super.insertRow(values);
	}

	public void saveDevice(Device device) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put(Column.device_id.toString(), device.deviceId);
		contentValues.put(Column.profile_name.toString(), device.profileName);
		contentValues.put(Column.device_name.toString(), device.deviceName);
		// When osType is null, os_type is left out of the values instead of being written as null.
		if (device.osType != null) {
			contentValues.put(Column.os_type.toString(), device.osType.toString());
		}
		contentValues.put(Column.create_date.toString(), device.createDate);
		contentValues.put(Column.modified_date.toString(), device.modifiedDate);
		contentValues.put(Column.has_push_id.toString(), device.hasPushId);
		contentValues.put(Column.is_hidden.toString(), device.isHidden);
		// is_my_Device is always saved as false, whatever device.isMyDevice holds.
		contentValues.put(Column.is_my_Device.toString(), false);
		contentValues.put(Column.is_trusted.toString(), device.isTrusted);
		contentValues.put(Column.last_transfer_id.toString(), device.lastTransferId);
		contentValues.put(Column.last_transfer_time.toString(), device.lastTransferTime);
		contentValues.put(Column.last_transfer_message.toString(), device.lastTransferMessage);
		contentValues.put(Column.device_type.toString(), device.deviceType);
		contentValues.put(Column.unread_count.toString(), device.unreadCount);

		// Every column except possibly os_type is supplied, so the date defaults never apply on
		// this path; zero dates from the special devices are stored as 0.
		updateDevice(contentValues);
	}

	public void updateDevice(ContentValues contentValues) {
		// Values without a device_id are dropped silently, with no insert and no update.
		if (contentValues.containsKey(Column.device_id.toString())) {
			super.upsert(contentValues, Column.device_id.toString(), contentValues.getAsString(Column.device_id.toString()));
		}
	}

	public void updateLastTransfer(String deviceId, String transferId, String text, long transferTime) {
		// A new transfer always makes the device visible again by clearing is_hidden.
		final boolean isHidden = false;

		final ContentValues contentValues = new ContentValues();
		// Only these five columns are supplied. If the id is new, the upsert's insert gets the
		// schema defaults for the other columns, such as current-time create_date and unread_count
		// 0.
		contentValues.put(Column.device_id.toString(), deviceId);
		contentValues.put(Column.last_transfer_id.toString(), transferId);
		contentValues.put(Column.last_transfer_message.toString(), text);
		contentValues.put(Column.last_transfer_time.toString(), transferTime);
		contentValues.put(Column.is_hidden.toString(), isHidden);

		updateDevice(contentValues);
	}

	public Device getDevice(String deviceId) {
		Device device = null;

		// Special ids give index 0 to 2, and every other id gives -1. For example, "wifi_direct"
		// gives 2, which returns specialDevices.get(2) without touching the database.
		int index = specialDeviceIds.indexOf(deviceId);
		if (index == -1) {
			// Column.device_id concatenates as "device_id=?", and the id is bound as a parameter.
			// If the cursor is null or has no row, device stays null.
			Cursor cursor = queryRows(null, Column.device_id + "=?", new String[] { deviceId }, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					device = Device.fromCursor(cursor);
				}
				cursor.close();
			}
		} else {
			// Returns the shared static instance, so changes a caller makes to it are seen by
			// later callers.
			device = specialDevices.get(index);
		}

		return device;
	}

	public List<Device> getAllDevices() {
		final LinkedList<Device> list = new LinkedList<>();

		// No selection and no order are given, so hidden rows are included in whatever order the
		// query returns. Special devices appear only if they were saved into the table.
		Cursor cursor = queryRows(null, null, null, null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				do {
					list.add(Device.fromCursor(cursor));
				} while (cursor.moveToNext());
			}
		}
		// The cursor is closed after the loop, even when it had no rows.
		if (null != cursor) {
			cursor.close();
		}

		return list;
	}
}

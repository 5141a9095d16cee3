/*
 * Declares the my_devices table, whose only column, device_id, is its text primary key, so each
 * device id can be stored at most once. This class reads and writes no rows.
 */
package com.lanlazo.sdk.transfer.database;

import com.lanlazo.sdk.transfer.database2.DbTable;
import com.lanlazo.sdk.transfer.database2.TableOpenHelper;

public final class MyDevicesTable extends DbTable {

    public static enum MyDevicesColumn {
        device_id
    }

    public MyDevicesTable(TableOpenHelper helper) {
        super(helper);
    }

    @Override
    public final String getTableName() {
        return "my_devices";
    }

    public static String createStatement = buildCreateTableSql("my_devices",
            new ColumnDef[] { ColumnDef.of(MyDevicesColumn.device_id, "TEXT PRIMARY KEY")
            }, null);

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
}

/*
 * Opens one named database made of five tables and gives typed access to four of them.
 */
package com.lanlazo.sdk.transfer.database;

import android.content.Context;

import com.lanlazo.sdk.transfer.database2.DbTable;
import com.lanlazo.sdk.transfer.database2.TableOpenHelper;

public final class TransferDatabase extends TableOpenHelper {

    /**
     * Each getter casts the entry at the position its table holds in the array getTables returns:
     * 0 file history, 2 received keys, 3 recent devices, 4 transfer history.
     */
    public FileHistoryTable getFileHistoryTable() {
        return (FileHistoryTable) tables[0];
    }

    public ReceivedKeysTable getReceivedKeysTable() {
        return (ReceivedKeysTable) tables[2];
    }

    public RecentDeviceTable getRecentDeviceTable() { return (RecentDeviceTable) tables[3]; }

    public TransferHistoryTable getTransferHistoryTable() { return (TransferHistoryTable) tables[4]; }

    public TransferDatabase(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    protected DbTable[] getTables() {
        // The getters depend on these positions, so reordering the array makes them cast the wrong
        // table.
        return new DbTable[] {
                new FileHistoryTable(this),
                new MyDevicesTable(this),
                new ReceivedKeysTable(this),
                new RecentDeviceTable(this),
                new TransferHistoryTable(this)
        };
    }
}

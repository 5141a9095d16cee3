package com.lanlazo.sdk.transfer.manager;

import com.lanlazo.sdk.transfer.database.TransferHistoryTable;

/**
 * Saves one transfer record on whatever thread runs it. A failed save is printed and otherwise
 * ignored.
 */
final class TransferStore$2 implements Runnable {
    TransferStore$2(TransferStore paramTransferStore, TransferHistoryTable paramTransferHistoryTable, TransferHistoryTable.TransferRecord paramTransferRecord) {
        this.store = paramTransferStore;
        this.table = paramTransferHistoryTable;
        this.record = paramTransferRecord;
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

package com.lanlazo.sdk.transfer.manager;

import android.text.TextUtils;

import com.lanlazo.sdk.transfer.database.FileHistoryTable;
import com.lanlazo.sdk.transfer.task2.TransferTask;

import java.util.List;

/**
 * Records file history only when the task has status 257 or its first file has started. Other
 * tasks change nothing.
 */
final class TransferStore$3 implements Runnable {
    TransferStore$3(TransferStore store, TransferTask task) {
        this.store = store;
        this.task = task;
    }
    final TransferStore store;
    final TransferTask task;

    @Override
    public final void run() {
        if (task.status == 257 ||
                ((TransferTask)task).firstFileStarted) {
            List<FileHistoryTable.FileHistoryEntry> list = FileHistoryTable.FileHistoryEntry.fromTransferItems(task);
            FileHistoryTable table = store.database.getFileHistoryTable();
            try {
                table.saveEntries(list);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The last-transfer details go to both the profile manager and the device table, and
            // only when the error text is non-empty.
            if (!TextUtils.isEmpty(task.getErrorText())) {
                store.profiles.saveLastTransfer(task.getErrorText(), task.transferId,
                        task.getErrorMessage(), task.endTime);
                store.database.getRecentDeviceTable().updateLastTransfer(task.getErrorText(), task.transferId,
                                task.getErrorMessage(), task.endTime);
            }

            // Listener handling is posted to the main thread through mainHandler.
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

/*
 * Loads transfer history from the SDK's TransferStore database according to a set of filters:
 * unread received keys, and transfer records whose state matches the chosen directions. Each
 * transfer gets a Summary of its file count and total file length, stored in summaries at the same
 * index as its record in transfers. Results are built in locals and published together at the end
 * of load.
 */
package com.lanlazo.sdk.transfer.content;

import android.content.Context;

import com.lanlazo.sdk.transfer.type.TransferState;
import com.lanlazo.sdk.transfer.content.base.ContentModel;
import com.lanlazo.sdk.transfer.database.FileHistoryTable;
import com.lanlazo.sdk.transfer.database.FileHistoryTable.FileHistoryEntry;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable.ReceivedKey;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable.TransferRecord;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.manager.TransferStore;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class TransferHistoryModel extends ContentModel {

    public enum Filter {RECEIVED_KEY, SHARE, SEND, RECEIVE}
    /**
     * Starts empty, so with no filters added load yields no received keys and an empty state set
     * for the transfer query, and EnumSet ignores duplicate adds.
     */
    EnumSet<Filter> filters = EnumSet.noneOf(Filter.class);

    public List<ReceivedKey> items;
    public List<TransferRecord> transfers;
    public List<Summary> summaries;

    private TransferStore manager;

    public TransferHistoryModel() {
        // TransferSdk.getInstance() is dereferenced directly, so the SDK must be set up before
        // this model is created.
        manager = TransferSdk.getInstance().transferStore;
    }

    @Override public final void load(Context context) {

        List<ReceivedKey> _receivedKeys = filters.contains(Filter.RECEIVED_KEY) ?
                manager.database.getReceivedKeysTable().getUnreadKeys() : new ArrayList<ReceivedKey>();


        TransferHistoryTable transferHistoryTable = manager.database.getTransferHistoryTable();
        EnumSet<TransferState> states = EnumSet.noneOf(TransferState.class);
        if (filters.contains(Filter.RECEIVE)) {
            states.add(TransferState.RECEIVE);
        }
        if (filters.contains(Filter.SEND)) {
            // SEND covers two states, direct sends and uploads to a device.
            states.add(TransferState.SEND_DIRECTLY);
            states.add(TransferState.UPLOAD_TO_DEVICE);
        }
        if (filters.contains(Filter.SHARE)) {
            states.add(TransferState.UPLOAD_TO_SERVER);
        }

        List<TransferRecord> _transfers = transferHistoryTable.getTransfers(states, true);
        List<Summary> _summaries = new ArrayList<Summary>(_transfers.size());

        FileHistoryTable fileHistoryTable = manager.database.getFileHistoryTable();
        for (TransferRecord transferRecord : _transfers) {
            // Entries of 100 and 250 bytes give Summary(2, 350), and a transfer with no entries
            // gives Summary(0, 0).
            List<FileHistoryEntry> fileEntries = fileHistoryTable.getEntriesByTransferId(transferRecord.transferId);

            long sum = 0;
            for (FileHistoryEntry entry : fileEntries) {
                sum += entry.fileLength;
            }

            _summaries.add(new Summary(fileEntries.size(), sum));
        }

        items = _receivedKeys;
        transfers = _transfers;
        summaries = _summaries;
    }

    public static final class Summary {
        public final int count;
        public final long totalSize;

        public Summary(int count, long totalSize) {
            this.count = count;
            this.totalSize = totalSize;
        }
    }
}

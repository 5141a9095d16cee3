package com.lanlazo.sdk.transfer.activity;

import com.lanlazo.sdk.transfer.content.TransferHistoryLoader;
import com.lanlazo.sdk.transfer.content.TransferHistoryModel;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;

import java.util.Collections;
import java.util.List;

/**
 * Builds the activity's list from the loader's data: received keys, then transfers with their
 * details, then sorts everything by date before posting it.
 */
final class ActivityActivity$4 implements Runnable
{
    final ActivityActivity activity;
    final TransferHistoryLoader loader;

    ActivityActivity$4(final ActivityActivity activity, final TransferHistoryLoader loader) {
        this.activity = activity;
        this.loader = loader;
    }
    
    @Override
    public final void run() {
        int index = 0;
        final List list = this.activity.getItemList();
        final TransferHistoryModel model = (TransferHistoryModel) this.loader.getContent();
        // A null received-key list counts as empty.
        final int receivedKeyCount = model.items != null ? model.items.size() : 0;
        // Each lookup re-reads the loader's data and stops at the first missing entry.
        for (int i = 0; i < receivedKeyCount; ++i) {
            final TransferHistoryModel current = (TransferHistoryModel) this.loader.getContent();
            final ReceivedKeysTable.ReceivedKey receivedKeyItem;
            if (current.items != null && current.items.size() > i) {
                receivedKeyItem = current.items.get(i);
            }
            else {
                receivedKeyItem = null;
            }
            if (receivedKeyItem == null) {
                break;
            }
            list.add(this.activity.new ReceivedKeyListItem(receivedKeyItem));
        }
        final TransferHistoryModel transferModel = (TransferHistoryModel) this.loader.getContent();
        final int transferCount = transferModel.transfers != null ? transferModel.transfers.size() : 0;
        // Transfers and summaries are paired by index. Loading stops at the first index
        // where either is missing, so any later transfers are left out.
        for (; index < transferCount; ++index) {
            final TransferHistoryModel current = (TransferHistoryModel) this.loader.getContent();
            final TransferHistoryTable.TransferRecord transferHistoryItem;
            if (current.transfers != null && current.transfers.size() > index) {
                transferHistoryItem = current.transfers.get(index);
            }
            else {
                transferHistoryItem = null;
            }
            if (transferHistoryItem == null) {
                break;
            }
            final TransferHistoryModel detailModel = (TransferHistoryModel) this.loader.getContent();
            final TransferHistoryModel.Summary transferDetail;
            if (detailModel.summaries != null && detailModel.summaries.size() > index) {
                transferDetail = detailModel.summaries.get(index);
            }
            else {
                transferDetail = null;
            }
            if (transferDetail == null) {
                break;
            }
            list.add(this.activity.new TransferListItem(transferHistoryItem, transferDetail));
        }
        // Sorted before posting, so the handler only receives an ordered list.
        Collections.sort(list, new ActivityActivity$4$1(this));
        // The list filled above is the one posted.
        this.activity.handler.post(new ActivityActivity$4$2(this, list));
    }
}

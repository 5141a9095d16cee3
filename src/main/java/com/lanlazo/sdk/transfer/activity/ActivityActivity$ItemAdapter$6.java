package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;

import com.lanlazo.sdk.transfer.manager.TransferSdk;

final class ActivityActivity$ItemAdapter$6 implements DialogInterface.OnClickListener
{
    final ActivityActivity.ItemAdapter adapter;
    final int position;
    final ActivityActivity.ListItem item;

    ActivityActivity$ItemAdapter$6(final ActivityActivity.ItemAdapter adapter, final int position, final ActivityActivity.ListItem item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // The row is dropped from rows before listAdapter.notifyItemRemoved receives the same position.
        this.adapter.activity.rows.remove(this.position);
        this.adapter.activity.listAdapter.notifyItemRemoved(this.position);
        // Case labels come from ActivityActivity$9.typeSwitch. A type mapped to 0 deletes nothing.
        switch (ActivityActivity$9.typeSwitch[this.item.getType() - 1]) {
            case 1:
                // A received key is a row of received_keys, deleted by its id.
                TransferSdk.getInstance().transferStore.removeRecord(((ActivityActivity.ReceivedKeyListItem) this.item).key.id);
                break;

            case 2:
                TransferSdk.getInstance().transferStore.deleteTransfer(this.item.getTransferKey());
                break;

            // Besides deleting its record, this kind of item also has its task cancelled, and
            // leaves this run's list even when it has finished already.
            case 3:
                TransferSdk.getInstance().transferStore.deleteTransfer(this.item.getTransferKey());
                TransferSdk.getInstance().transferManager.cancelTransfer(this.item.getTask());
                TransferSdk.getInstance().transferManager.transferList.remove(this.item.getTask());
                break;

            case 4:
                // Device items take their transfer id from the record rather than from getTransferKey.
                TransferSdk.getInstance().transferStore.deleteTransfer(this.item.getRecord().transferId);
                break;
        }
    }
}

package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.lanlazo.sdk.transfer.AppResources;
import com.lanlazo.sdk.transfer.ExecutorPool;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.manager.TransferStore;

/**
 * Trusts a recent device: sets the flag, updates the device manager, queues the database write,
 * then shows a toast with the device name.
 */
final class ActivityActivity$6 implements DialogInterface.OnClickListener
{
    final ActivityActivity activity;
    final RecentDeviceTable.Device device;
    final String deviceName;

    ActivityActivity$6(final ActivityActivity activity, final RecentDeviceTable.Device device, final String deviceName) {
        this.activity = activity;
        this.device = device;
        this.deviceName = deviceName;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final TransferStore transferStore = TransferSdk.getInstance().transferStore;
        // The flag is set first so both the cached entry and the queued database task see the device
        // as trusted.
        this.device.isTrusted = true;
        final RecentDeviceTable.Device trustedDevice = this.device;
        final RecentDeviceTable recentDeviceTable = transferStore.database.getRecentDeviceTable();
        transferStore.profiles.cacheEntry(trustedDevice);
        // The database write runs on the DATABASE executor, not on the click handler's thread.
        ExecutorPool.get(ExecutorPool.Kind.DATABASE).execute(new TransferStore.SaveDeviceTask(transferStore, recentDeviceTable, trustedDevice));
        Toast.makeText(this.activity, String.format(this.activity.getString(AppResources.string.toast_trusted_device_added), this.deviceName), 0).show();
    }
}

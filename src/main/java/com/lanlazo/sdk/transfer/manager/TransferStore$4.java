package com.lanlazo.sdk.transfer.manager;

import com.lanlazo.sdk.transfer.database.RecentDeviceTable;

/**
 * Saves one recent device on whatever thread runs it. On an exception the error is printed and the
 * device is not saved.
 */
public final class TransferStore$4 implements Runnable {
    public TransferStore$4(TransferStore paramTransferStore, RecentDeviceTable paramRecentDeviceTable, RecentDeviceTable.Device paramDevice) {
        this.store = paramTransferStore;
        this.table = paramRecentDeviceTable;
        this.device = paramDevice;
    }
    final TransferStore store;
    final RecentDeviceTable table;
    final RecentDeviceTable.Device device;

    @Override
    public final void run() {
        try {
            table.saveDevice(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

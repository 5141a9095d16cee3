package com.lanlazo.sdk.transfer.activity;

import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.manager.DeviceManager;

final class ActivityActivity$8 implements DeviceManager.Listener
{
    final ActivityActivity activity;

    ActivityActivity$8(final ActivityActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onDeviceLoaded(final String id, final RecentDeviceTable.Device device) {
        // Only untrusted devices are passed on. The call is posted through the activity's handler
        // so it runs on that handler's thread.
        if (!device.isTrusted) {
            this.activity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    ActivityActivity.access$100(ActivityActivity$8.this.activity, device);
                }
            });
        }
    }
}

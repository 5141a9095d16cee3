/*
 * Checks DeviceListLoader against the recent_device table, with both TransferSdk entry points
 * initialized in each test. Devices are written straight into the table through saveDevice, then
 * the loader is started and its content model read back at once, so the tests expect the load to
 * have finished when start returns. The release in @After resets the SDK between tests.
 */
package com.lanlazo.sdk.transfer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.lanlazo.sdk.transfer.TransferSdk;
import com.lanlazo.sdk.transfer.content.base.ContentModel;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.type.OsType;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListModelTest {

    @After
    public void release() {
        TransferSdk.release();
    }

    /**
     * Uses the id as the profile name too, so rows differ by id alone; osType is always Android.
     */
    private static RecentDeviceTable.Device device(String id, long lastTransferTime, boolean hidden) {
        RecentDeviceTable.Device d = new RecentDeviceTable.Device();
        d.deviceId = id;
        d.profileName = id;
        d.osType = OsType.Android;
        d.lastTransferTime = lastTransferTime;
        d.isHidden = hidden;
        return d;
    }

    /** Job 10: saved devices come from recent_device, hidden ones left out, newest transfer first. */
    @Test
    public void savedDevicesAreSortedByLastTransferTime() {
        Application app = RuntimeEnvironment.getApplication();
        TransferSdk.init(app, "test-key");
        com.lanlazo.sdk.transfer.manager.TransferSdk.initialize(app);
        RecentDeviceTable table = com.lanlazo.sdk.transfer.manager.TransferSdk.getInstance().transferStore.database.getRecentDeviceTable();
        // Saved out of order (100, 300, 400, 200) so that the sort, not the insertion order, must
        // give newest, middle, old; hidden has the largest time and would come first if it were
        // kept.
        table.saveDevice(device("old", 100, false));
        table.saveDevice(device("newest", 300, false));
        table.saveDevice(device("hidden", 400, true));
        table.saveDevice(device("middle", 200, false));

        DeviceListLoader loader = new DeviceListLoader(app);
        loader.start(null);

        List<RecentDeviceTable.Device> saved = loader.getContent().savedDevices;
        assertEquals(3, saved.size());
        assertEquals("newest", saved.get(0).deviceId);
        assertEquals("middle", saved.get(1).deviceId);
        assertEquals("old", saved.get(2).deviceId);
    }

    /** A device_id that recent_device does not hold gives an empty list, not an error. */
    @Test
    public void unknownDeviceIdGivesNoDevice() {
        Application app = RuntimeEnvironment.getApplication();
        TransferSdk.init(app, "test-key");
        com.lanlazo.sdk.transfer.manager.TransferSdk.initialize(app);

        DeviceListLoader loader = new DeviceListLoader(app);
        // The device_id entry is put before start, so the load sees it.
        loader.getContent().put("device_id", "missing");
        final boolean[] failed = {false};
        // The listener is registered before start, so an error raised during the load would set
        // failed[0].
        loader.getContent().addListener(new ContentModel.StateListener() {
            @Override public void onError() { failed[0] = true; }
            @Override public void onFinish() { }
            @Override public void onStart() { }
            @Override public void onStateChange() { }
        });
        loader.start(null);

        assertFalse(failed[0]);
        assertEquals(0, loader.getContent().savedDevices.size());
    }
}

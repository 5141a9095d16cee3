/*
 * Fills the SDK's stores with one item of each kind and then drives ActivityActivity's list. The
 * items are a received key, a finished receive in the history and a live send. The test checks
 * that rows are sorted newest first and that only the live row has a cancel button. It then
 * cancels, deletes and trusts rows, each through an OK dialog. SdkHost owns the SDK and its files
 * for the test, and tearDown closes it. Row positions shift after each deletion, so the order of
 * the steps matters.
 */
package com.lanlazo.sdk.transfer.activity;

import static com.lanlazo.sdk.transfer.SdkTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanlazo.common.FileModels;
import com.lanlazo.common.api.DeviceRequestTask;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.TransferDatabase;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.manager.SdkHost;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.sdk.transfer.type.TransferState;

import java.util.Collections;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityActivityTest {
    private SdkHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Measures and lays out the list at 1000 × 2000 first, because a RecyclerView that has not
     * been laid out binds no holders and would return null here.
     */
    private static ActivityActivity.ItemHolder holder(ActivityActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.container);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return (ActivityActivity.ItemHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Clicks the view, then OK in the dialog it opens. */
    private static void confirm(View view) throws Exception {
        // The current dialog is remembered so the wait ends only once the click has opened a new
        // one.
        final Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Job 7: keys, history and live transfers newest first; cancel, delete (for good) and trust, each after OK. */
    @Test
    public void listsNewestFirstAndCancelsDeletesAndTrusts() throws Exception {
        host = new SdkHost("device-b");
        host.phone("device-a").run(new DeviceRequestTask(host.app));
        final TransferDatabase db = TransferSdk.getInstance().transferStore.database;
        long now = System.currentTimeMillis();
        // Times are in seconds: the key was made an hour ago and expires in 10 minutes.
        db.getReceivedKeysTable().insertKey(ReceivedKeysTable.ReceivedKey.build(0, "111111", (int) (now / 1000) - 3600,
                (int) (now / 1000) + 600, 2, 300, null, null, "device-a", "Phone device-a", "Phone device-a", "android", false));
        ContentValues record = new ContentValues();
        record.put(TransferHistoryTable.Column.transfer_id.name(), "t-1");
        record.put(TransferHistoryTable.Column.key.name(), "222222");
        record.put(TransferHistoryTable.Column.mode.name(), TransferState.RECEIVE.toString());
        record.put(TransferHistoryTable.Column.peer_device_id.name(), "device-a");
        // Finished two hours ago (7,200,000 ms), so it is older than the key.
        record.put(TransferHistoryTable.Column.finish_time.name(), now - 7200000);
        db.getTransferHistoryTable().insertRow(record);
        host.manager().sendDirect(Collections.<FileModels.FileItem>singletonList(new SdkTransferManager.LocalFileItem(host.file("d.txt", 300))),
                new TaskLoop.TaskListener() { }, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
        // Waits until the 300-byte send is running, so it is listed as a live transfer.
        await(() -> !host.manager().transferList.isEmpty() && host.manager().transferList.get(0).isRunning());
        final TransferTask live = host.manager().transferList.get(0);

        final ActivityActivity activity = Robolectric.buildActivity(ActivityActivity.class).setup().get();
        // Newest first: the live send now, the key from an hour ago, then the receive from two
        // hours ago.
        await(() -> activity.rows.size() == 3);
        assertEquals(ActivityActivity.ItemType.SENT_WITH_FILE, activity.rows.get(0).getType());
        assertEquals(ActivityActivity.ItemType.RECEIVED, activity.rows.get(1).getType());
        assertEquals(ActivityActivity.ItemType.DEVICE, activity.rows.get(2).getType());
        assertEquals(View.VISIBLE, holder(activity, 0).cancelButton.getVisibility());
        assertEquals(View.GONE, holder(activity, 1).cancelButton.getVisibility());

        confirm(holder(activity, 0).cancelButton);
        // The cancelled send stays in the list, so there are still 3 rows.
        await(() -> live.isCompleted() && activity.rows.size() == 3);
        assertTrue(live.cancelled);

        // Row 1 is the received key, and deleting it clears the unread keys.
        confirm(holder(activity, 1).deleteButton);
        await(() -> db.getReceivedKeysTable().getUnreadKeys().isEmpty());
        assertEquals(2, activity.rows.size());

        // After the deletion, row 1 is the history row. Its confirm marks device-a as trusted and
        // shows a toast with the device's name.
        confirm(holder(activity, 1).itemView);
        await(() -> ShadowToast.getTextOfLatestToast() != null && db.getRecentDeviceTable().getDevice("device-a").isTrusted);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Phone device-a"));

        // Deleting the history row removes the RECEIVE records, leaving only the cancelled send.
        confirm(holder(activity, 1).deleteButton);
        await(() -> db.getTransferHistoryTable().getTransfers(EnumSet.of(TransferState.RECEIVE), true).isEmpty());
        assertEquals(1, activity.rows.size());

        // The finished transfer of this run, deleted, stays gone when the screen opens again.
        confirm(holder(activity, 0).deleteButton);
        await(() -> activity.rows.isEmpty());
        final ActivityActivity reopened = Robolectric.buildActivity(ActivityActivity.class).setup().get();
        // A new instance reads the stores again, so the empty-list view shows only if the
        // deletions were saved.
        await(() -> reopened.findViewById(R.id.layoutNoItems).getVisibility() == View.VISIBLE);
    }
}

package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.ExecutorPool;
import com.lanlazo.sdk.transfer.TransferCore;
import com.lanlazo.sdk.transfer.content.TransferHistoryLoader;
import com.lanlazo.sdk.transfer.content.TransferHistoryModel;
import com.lanlazo.sdk.transfer.content.base.ContentLoader;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.manager.DeviceManager;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.manager.TransferStore;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.sdk.transfer.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity screen: received keys, recorded transfers and the transfers of this run, newest first.
 * A running transfer can be cancelled, any row deleted, and for a recorded transfer with another
 * device the user is offered to trust that device.
 */
public class ActivityActivity extends InfoActivity {
    Handler handler = new Handler(Looper.getMainLooper());
    List<ListItem> rows = new ArrayList<>();
    RecyclerView.Adapter listAdapter;
    private View emptyView;
    private List<ListItem> liveItems = new ArrayList<>();
    private TransferHistoryLoader historyLoader;
    private final TransferChangeListener transferListener = new TransferChangeListener();

    public static final class ItemType {
        public static final int RECEIVED = 1;
        public static final int SENT = 2;
        public static final int SENT_WITH_FILE = 3;
        public static final int DEVICE = 4;
        private static final int[] VALUES = new int[]{RECEIVED, SENT, SENT_WITH_FILE, DEVICE};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ItemType() {
        }
    }

    /**
     * One row. getTransferKey is the id the delete handler passes to TransferStore.deleteTransfer.
     */
    interface ListItem {
        long getDate();
        TaskLoop getTaskLoop();
        int getType();
        String getTransferKey();
        TransferTask getTask();
        TransferHistoryTable.TransferRecord getRecord();
    }

    final class ReceivedKeyListItem implements ListItem {
        final ReceivedKeysTable.ReceivedKey key;

        ReceivedKeyListItem(ReceivedKeysTable.ReceivedKey key) {
            this.key = key;
        }

        // sent_at is in seconds.
        @Override public long getDate() { return key.sentAt * 1000L; }
        @Override public TaskLoop getTaskLoop() { return null; }
        @Override public int getType() { return ItemType.RECEIVED; }
        @Override public String getTransferKey() { return key.key; }
        @Override public TransferTask getTask() { return null; }
        @Override public TransferHistoryTable.TransferRecord getRecord() { return null; }
    }

    /**
     * A recorded transfer. One with a real peer device is a DEVICE row.
     */
    final class TransferListItem implements ListItem {
        final TransferHistoryTable.TransferRecord record;
        final TransferHistoryModel.Summary summary;

        TransferListItem(TransferHistoryTable.TransferRecord record, TransferHistoryModel.Summary summary) {
            this.record = record;
            this.summary = summary;
        }

        @Override public long getDate() { return record.finishTime; }
        @Override public TaskLoop getTaskLoop() { return null; }
        @Override public int getType() {
            return record.peerDeviceId != null && !RecentDeviceTable.isSpecialDeviceId(record.peerDeviceId) ? ItemType.DEVICE : ItemType.SENT;
        }
        @Override public String getTransferKey() { return record.transferId; }
        @Override public TransferTask getTask() { return null; }
        @Override public TransferHistoryTable.TransferRecord getRecord() { return record; }
    }

    /**
     * A transfer started in this run, running or finished.
     */
    final class LiveTransferListItem implements ListItem {
        final TransferTask task;

        LiveTransferListItem(TransferTask task) {
            this.task = task;
        }

        @Override public long getDate() { return task.startTime; }
        @Override public TaskLoop getTaskLoop() { return task; }
        @Override public int getType() { return ItemType.SENT_WITH_FILE; }
        @Override public String getTransferKey() { return task.transferId; }
        @Override public TransferTask getTask() { return task; }
        @Override public TransferHistoryTable.TransferRecord getRecord() { return null; }
    }

    static final class ItemHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView detailView;
        final View cancelButton;
        final View deleteButton;

        ItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textTitle);
            detailView = (TextView) itemView.findViewById(R.id.textDetail);
            cancelButton = itemView.findViewById(R.id.cancel);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }

    final class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        final ActivityActivity activity = ActivityActivity.this;

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ts_item_activity, parent, false));
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {
            final ListItem item = rows.get(position);
            bindText(holder, item);

            TaskLoop loop = item.getTaskLoop();
            holder.cancelButton.setVisibility(loop != null && loop.isRunning() ? View.VISIBLE : View.GONE);
            holder.cancelButton.setOnClickListener(new CancelClickListener(this, item));
            holder.deleteButton.setOnClickListener(v -> confirmDelete(holder.getAdapterPosition(), item));
            // A recorded transfer with a device asks whether to trust that device.
            holder.itemView.setOnClickListener(item.getType() == ItemType.DEVICE
                    ? (View.OnClickListener) v -> TransferSdk.getInstance().profileManager.requestDevice(item.getRecord().peerDeviceId, new DeviceLoadedListener(ActivityActivity.this))
                    : null);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        private void confirmDelete(int position, ListItem item) {
            // A row already gone from the list is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            new AlertDialog.Builder(ActivityActivity.this)
                    .setMessage(R.string.activity_message_delete_item)
                    .setPositiveButton(R.string.button_ok, new ConfirmDeleteListener(this, position, item))
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
    }

    /**
     * Cancel button of a running transfer row: asks first, and only OK cancels the transfer.
     */
    static final class CancelClickListener implements View.OnClickListener
    {
        final ActivityActivity.ItemAdapter parent;
        final ActivityActivity.ListItem item;

        CancelClickListener(final ActivityActivity.ItemAdapter parent, final ActivityActivity.ListItem item) {
            this.parent = parent;
            this.item = item;
        }

        @Override
        public final void onClick(final View view) {
            new AlertDialog.Builder(this.parent.activity)
                    .setMessage(R.string.activity_message_cancel_transfer)
                    .setPositiveButton(R.string.button_ok, new ConfirmCancelListener(this, this.item))
                    .setNegativeButton(R.string.button_cancel, new KeepTransferListener(this))
                    .show();
        }
    }

    static final class ConfirmCancelListener implements DialogInterface.OnClickListener
    {
        final CancelClickListener parent;
        final ActivityActivity.ListItem item;

        ConfirmCancelListener(final CancelClickListener parent, final ActivityActivity.ListItem item) {
            this.parent = parent;
            this.item = item;
        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            // Cancels the item's task loop; the row itself is not removed here.
            this.item.getTaskLoop().cancel();
        }
    }

    /**
     * Click handler that takes no action; the task is left as it was.
     */
    static final class KeepTransferListener implements DialogInterface.OnClickListener
    {
        final CancelClickListener parent;

        KeepTransferListener(final CancelClickListener parent) {
            this.parent = parent;
        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
        }
    }

    static final class ConfirmDeleteListener implements DialogInterface.OnClickListener
    {
        final ActivityActivity.ItemAdapter adapter;
        final int position;
        final ActivityActivity.ListItem item;

        ConfirmDeleteListener(final ActivityActivity.ItemAdapter adapter, final int position, final ActivityActivity.ListItem item) {
            this.adapter = adapter;
            this.position = position;
            this.item = item;
        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            // The row is dropped from rows before listAdapter.notifyItemRemoved receives the same position.
            this.adapter.activity.rows.remove(this.position);
            this.adapter.activity.listAdapter.notifyItemRemoved(this.position);
            // Case labels come from ItemTypeSwitch.typeSwitch. A type mapped to 0 deletes nothing.
            switch (ItemTypeSwitch.typeSwitch[this.item.getType() - 1]) {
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

    static final class ItemTypeSwitch
    {
        // Maps item types to the case labels used by the item switches.
        static final int[] typeSwitch = new int[ActivityActivity.ItemType.values().length];

        static {
            try {
                // Types are 1-based, hence the minus one. Each slot has its own try, so a missing
                // constant leaves just that slot at 0.
                typeSwitch[ActivityActivity.ItemType.RECEIVED - 1] = 1;
            } catch (NoSuchFieldError ignored) {}
            try {
                typeSwitch[ActivityActivity.ItemType.SENT - 1] = 2;
            } catch (NoSuchFieldError ignored) {}
            try {
                typeSwitch[ActivityActivity.ItemType.SENT_WITH_FILE - 1] = 3;
            } catch (NoSuchFieldError ignored) {}
            try {
                typeSwitch[ActivityActivity.ItemType.DEVICE - 1] = 4;
            } catch (NoSuchFieldError ignored) {}
        }
    }

    private void bindText(ItemHolder holder, ListItem item) {
        if (item instanceof ReceivedKeyListItem) {
            ReceivedKeysTable.ReceivedKey key = ((ReceivedKeyListItem) item).key;
            holder.titleView.setText(String.format(getString(R.string.activity_received_key), key.key,
                    key.profileName != null ? key.profileName : key.deviceName));
            holder.detailView.setText(String.format(getString(R.string.sdk_files_info), FileUtils.formatSize(key.fileSize), key.fileCount));
        } else if (item instanceof TransferListItem) {
            TransferListItem transfer = (TransferListItem) item;
            holder.titleView.setText(String.format("%s %s", getString(transfer.record.mode.isSending() ? R.string.send : R.string.receive),
                    transfer.record.key != null ? transfer.record.key : ""));
            holder.detailView.setText(String.format(getString(R.string.sdk_files_info), FileUtils.formatSize(transfer.summary.totalSize), transfer.summary.count));
        } else {
            TransferTask task = item.getTask();
            String key = task.getKey();
            holder.titleView.setText(String.format("%s %s", getString(task.peer.isSending() ? R.string.send : R.string.receive),
                    key != null ? key : ""));
            holder.detailView.setText(String.format("%s / %s", FileUtils.formatSize(task.getTransferredBytes()), FileUtils.formatSize(task.totalBytes)));
        }
    }

    /**
     * Reloads the list whenever a transfer of this run starts or ends.
     */
    private final class TransferChangeListener implements SdkTransferManager.TransferListener {
        @Override
        public void onTransferAdded(TransferTask transfer) {
            reload();
        }

        @Override
        public void onTransferChanged(TransferTask task) {
            reload();
        }
    }

    /**
     * A fresh list holding this run's transfers. The loader's callback adds the stored rows.
     */
    List getItemList() {
        return new ArrayList<>(liveItems);
    }

    static void showItems(ActivityActivity activity, List items) {
        activity.rows = items;
        activity.listAdapter.notifyDataSetChanged();
        activity.emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    static void askToTrustDevice(ActivityActivity activity, RecentDeviceTable.Device device) {
        String name = device.getDisplayName();
        new AlertDialog.Builder(activity)
                .setMessage(String.format(activity.getString(R.string.activity_message_trust_device), name))
                .setPositiveButton(R.string.button_ok, new TrustDeviceListener(activity, device, name))
                .setNegativeButton(R.string.button_cancel, new DeclineTrustListener(activity))
                .show();
    }

    /**
     * Trusts a recent device: sets the flag, updates the device manager, queues the database write,
     * then shows a toast with the device name.
     */
    static final class TrustDeviceListener implements DialogInterface.OnClickListener
    {
        final ActivityActivity activity;
        final RecentDeviceTable.Device device;
        final String deviceName;

        TrustDeviceListener(final ActivityActivity activity, final RecentDeviceTable.Device device, final String deviceName) {
            this.activity = activity;
            this.device = device;
            this.deviceName = deviceName;
        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            final TransferStore transferStore = TransferSdk.getInstance().transferStore;
            // The flag is set first so both the cached entry and the queued database task see the device
            // as trusted.
            this.device.isTrusted = true;
            final RecentDeviceTable.Device trustedDevice = this.device;
            final RecentDeviceTable recentDeviceTable = transferStore.database.getRecentDeviceTable();
            transferStore.profiles.cacheEntry(trustedDevice);
            // The database write runs on the DATABASE executor, not on the click handler's thread.
            ExecutorPool.get(ExecutorPool.Kind.DATABASE).execute(new TransferStore.SaveDeviceTask(transferStore, recentDeviceTable, trustedDevice));
            Toast.makeText(this.activity, String.format(this.activity.getString(R.string.toast_trusted_device_added), this.deviceName), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Click handler that takes no action.
     */
    static final class DeclineTrustListener implements DialogInterface.OnClickListener
    {
        final ActivityActivity activity;

        DeclineTrustListener(final ActivityActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
        }
    }

    static final class DeviceLoadedListener implements DeviceManager.Listener
    {
        final ActivityActivity activity;

        DeviceLoadedListener(final ActivityActivity activity) {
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
                        ActivityActivity.askToTrustDevice(DeviceLoadedListener.this.activity, device);
                    }
                });
            }
        }
    }

    /**
     * The live rows are taken here on the main thread; the stored rows load on an executor.
     */
    private void reload() {
        List<ListItem> live = new ArrayList<>();
        for (TransferTask task : TransferSdk.getInstance().transferManager.transferList) {
            live.add(new LiveTransferListItem(task));
        }
        liveItems = live;
        historyLoader.start(TransferCore.instance.create(TransferCore.TaskType.DEFAULT));
    }

    // Redraws running rows every second while the screen is shown.
    private final Runnable refreshTask = () -> {
        listAdapter.notifyDataSetChanged();
        ActivityActivity.this.handler.postDelayed(ActivityActivity.this.refreshTask, 1000);
    };

    @Override
    public final void applyTheme() {
        super.applyTheme();
        setTheme(TransferSdk.getInstance().getThemeResId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_activity_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(resolveThemeAttr(R.attr.sdkImageButtonBack));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.container);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new ItemAdapter();
        recyclerView.setAdapter(listAdapter);
        emptyView = findViewById(R.id.layoutNoItems);

        historyLoader = new TransferHistoryLoader(this);
        historyLoader.addFilter(TransferHistoryModel.Filter.RECEIVED_KEY);
        historyLoader.addFilter(TransferHistoryModel.Filter.SEND);
        historyLoader.addFilter(TransferHistoryModel.Filter.RECEIVE);
        historyLoader.addFilter(TransferHistoryModel.Filter.SHARE);
        historyLoader.setOwner(new LoaderOwner(this));
        historyLoader.finishCallback = new HistoryLoadedCallback(this, historyLoader);

        TransferSdk.getInstance().transferManager.addListener(transferListener);
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(refreshTask, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TransferSdk.getInstance().transferManager.removeListener(transferListener);
    }

    /**
     * Builds the activity's list from the loader's data: received keys, then transfers with their
     * details, then sorts everything by date before posting it.
     */
    static final class HistoryLoadedCallback implements Runnable
    {
        final ActivityActivity activity;
        final TransferHistoryLoader loader;

        HistoryLoadedCallback(final ActivityActivity activity, final TransferHistoryLoader loader) {
            this.activity = activity;
            this.loader = loader;
        }

        @Override
        public final void run() {
            int index = 0;
            final List list = this.activity.getItemList();
            final TransferHistoryModel model = this.loader.getContent();
            // A null received-key list counts as empty.
            final int receivedKeyCount = model.items != null ? model.items.size() : 0;
            // Each lookup re-reads the loader's data and stops at the first missing entry.
            for (int i = 0; i < receivedKeyCount; ++i) {
                final TransferHistoryModel current = this.loader.getContent();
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
            final TransferHistoryModel transferModel = this.loader.getContent();
            final int transferCount = transferModel.transfers != null ? transferModel.transfers.size() : 0;
            // Transfers and summaries are paired by index. Loading stops at the first index
            // where either is missing, so any later transfers are left out.
            for (; index < transferCount; ++index) {
                final TransferHistoryModel current = this.loader.getContent();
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
                final TransferHistoryModel detailModel = this.loader.getContent();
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
            Collections.sort(list, new NewestFirstComparator(this));
            // The list filled above is the one posted.
            this.activity.handler.post(new ShowItemsTask(this, list));
        }
    }

    static final class NewestFirstComparator implements Comparator
    {
        final HistoryLoadedCallback parent;

        NewestFirstComparator(final HistoryLoadedCallback parent) {
            this.parent = parent;
        }

        // Orders items newest first.
        @Override
        public final int compare(final Object first, final Object second) {
            final long firstDate = ((ActivityActivity.ListItem)first).getDate();
            final long secondDate = ((ActivityActivity.ListItem)second).getDate();
            int order;
            // Compares explicitly instead of subtracting, so large differences between long dates
            // cannot overflow an int result.
            if (firstDate < secondDate) {
                order = 1;
            }
            else if (firstDate > secondDate) {
                order = -1;
            }
            else {
                order = 0;
            }
            return order;
        }
    }

    static final class ShowItemsTask implements Runnable
    {
        final HistoryLoadedCallback parent;
        final List items;

        ShowItemsTask(final HistoryLoadedCallback parent, final List items) {
            this.parent = parent;
            this.items = items;
        }

        @Override
        public final void run() {
            // Runs when the activity's handler executes this, handing the sorted list to the activity.
            ActivityActivity.showItems(this.parent.activity, this.items);
        }
    }

    /**
     * Marker holding the activity; it adds no methods of its own.
     */
    static final class LoaderOwner implements ContentLoader.Marker
    {
        final ActivityActivity activity;

        LoaderOwner(final ActivityActivity activity) {
            this.activity = activity;
        }
    }
}

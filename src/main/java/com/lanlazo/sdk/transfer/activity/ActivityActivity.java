package com.lanlazo.sdk.transfer.activity;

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

import com.lanlazo.sdk.transfer.AppResources;
import com.lanlazo.sdk.transfer.TransferCore;
import com.lanlazo.sdk.transfer.content.TransferHistoryLoader;
import com.lanlazo.sdk.transfer.content.TransferHistoryModel;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable;
import com.lanlazo.sdk.transfer.database.TransferHistoryTable;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.sdk.transfer.util.FileUtils;

import java.util.ArrayList;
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
            return (int[]) VALUES.clone();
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
            titleView = (TextView) itemView.findViewById(AppResources.id.textTitle);
            detailView = (TextView) itemView.findViewById(AppResources.id.textDetail);
            cancelButton = itemView.findViewById(AppResources.id.cancel);
            deleteButton = itemView.findViewById(AppResources.id.delete);
        }
    }

    final class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        final ActivityActivity activity = ActivityActivity.this;

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.ts_item_activity, parent, false));
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {
            final ListItem item = rows.get(position);
            bindText(holder, item);

            TaskLoop loop = item.getTaskLoop();
            holder.cancelButton.setVisibility(loop != null && loop.isRunning() ? View.VISIBLE : View.GONE);
            holder.cancelButton.setOnClickListener(new ActivityActivity$ItemAdapter$1(this, item));
            holder.deleteButton.setOnClickListener(v -> confirmDelete(holder.getAdapterPosition(), item));
            // A recorded transfer with a device asks whether to trust that device.
            holder.itemView.setOnClickListener(item.getType() == ItemType.DEVICE
                    ? (View.OnClickListener) v -> TransferSdk.getInstance().profileManager.requestDevice(item.getRecord().peerDeviceId, new ActivityActivity$8(ActivityActivity.this))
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
                    .setMessage(AppResources.string.activity_message_delete_item)
                    .setPositiveButton(AppResources.string.button_ok, new ActivityActivity$ItemAdapter$6(this, position, item))
                    .setNegativeButton(AppResources.string.button_cancel, null)
                    .show();
        }
    }

    private void bindText(ItemHolder holder, ListItem item) {
        if (item instanceof ReceivedKeyListItem) {
            ReceivedKeysTable.ReceivedKey key = ((ReceivedKeyListItem) item).key;
            holder.titleView.setText(String.format(getString(AppResources.string.activity_received_key), key.key,
                    key.profileName != null ? key.profileName : key.deviceName));
            holder.detailView.setText(String.format(getString(AppResources.string.sdk_files_info), FileUtils.formatSize(key.fileSize), key.fileCount));
        } else if (item instanceof TransferListItem) {
            TransferListItem transfer = (TransferListItem) item;
            holder.titleView.setText(String.format("%s %s", getString(transfer.record.mode.isSending() ? AppResources.string.send : AppResources.string.receive),
                    transfer.record.key != null ? transfer.record.key : ""));
            holder.detailView.setText(String.format(getString(AppResources.string.sdk_files_info), FileUtils.formatSize(transfer.summary.totalSize), transfer.summary.count));
        } else {
            TransferTask task = item.getTask();
            String key = task.getKey();
            holder.titleView.setText(String.format("%s %s", getString(task.peer.isSending() ? AppResources.string.send : AppResources.string.receive),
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

    static void access$000(ActivityActivity activity, List items) {
        activity.rows = items;
        activity.listAdapter.notifyDataSetChanged();
        activity.emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    static void access$100(ActivityActivity activity, RecentDeviceTable.Device device) {
        String name = device.getDisplayName();
        new AlertDialog.Builder(activity)
                .setMessage(String.format(activity.getString(AppResources.string.activity_message_trust_device), name))
                .setPositiveButton(AppResources.string.button_ok, new ActivityActivity$6(activity, device, name))
                .setNegativeButton(AppResources.string.button_cancel, new ActivityActivity$7(activity))
                .show();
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
        historyLoader.start(TransferCore.TaskFactory.create(TransferCore.TaskType.DEFAULT));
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
        setContentView(AppResources.layout.ts_activity_activity);
        setSupportActionBar((Toolbar) findViewById(AppResources.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(resolveThemeAttr(AppResources.attr.sdkImageButtonBack));

        RecyclerView recyclerView = (RecyclerView) findViewById(AppResources.id.container);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new ItemAdapter();
        recyclerView.setAdapter(listAdapter);
        emptyView = findViewById(AppResources.id.layoutNoItems);

        historyLoader = new TransferHistoryLoader(this);
        historyLoader.addFilter(TransferHistoryModel.Filter2.RECEIVED_KEY);
        historyLoader.addFilter(TransferHistoryModel.Filter2.SEND);
        historyLoader.addFilter(TransferHistoryModel.Filter2.RECEIVE);
        historyLoader.addFilter(TransferHistoryModel.Filter2.SHARE);
        historyLoader.setOwner(new ActivityActivity$5(this));
        historyLoader.finishCallback = new ActivityActivity$4(this, historyLoader);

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
}

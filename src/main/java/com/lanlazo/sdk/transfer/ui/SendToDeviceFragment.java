/*
 * Shows the devices a user can send to as one list with section headers, and passes the id of a
 * tapped device to listener. onCreate wires a DeviceListLoader whose finish callback builds the
 * rows, stores them as pending under the fragment's lock and posts their application to the main
 * looper; onStart starts the load unless the loader has finished. applyPendingDevices() moves the
 * pending list into devices only once the view exists, and onResume() applies any list still
 * waiting. The adapter and both view holders read devices, which is only assigned on the main
 * thread.
 */
package com.lanlazo.sdk.transfer.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.SdkTypes;
import com.lanlazo.sdk.transfer.TransferCore;
import com.lanlazo.sdk.transfer.type.OsType;
import com.lanlazo.sdk.transfer.content.DeviceListLoader;
import com.lanlazo.sdk.transfer.content.base.ContentLoader;
import com.lanlazo.sdk.transfer.database.RecentDeviceTable.Device;
import com.lanlazo.sdk.transfer.manager.DeviceManager;
import com.lanlazo.sdk.transfer.manager.TransferSdk;

import java.util.ArrayList;
import java.util.List;

public final class SendToDeviceFragment extends Fragment {
    private Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;
    private DeviceListLoader transferController;
    private List<ListItem> devices;
    private List<ListItem> pendingDevices;
    /**
     * Set by the host to receive the deviceId of a tapped device row; taps are dropped while it is
     * null.
     */
    public OnDeviceSelectedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transferController = new DeviceListLoader(getActivity());
        transferController.setOwner(new ContentLoader.Marker() {
        });
        transferController.finishCallback = new Runnable() {
            @Override
            public void run() {
                // Saved devices without a push id are left out, and the trusted and recent
                // sections get a header only when they have rows. Example: saved devices A
                // (trusted), B (untrusted) and C (no push id), SDK not running, and nearby device
                // D give the list header, A, header, B, header, D.
                List<ListItem> list = new ArrayList<ListItem>();
                List<ListItem> recentList = new ArrayList<ListItem>();
                List<ListItem> trustedList = new ArrayList<ListItem>();
                List<Device> devices = transferController.getContent().savedDevices;
                if (devices != null && !devices.isEmpty()) {

                    for (Device device : devices) {
                        // connect is false while the SDK status is RUNNING, and then trusted saved
                        // devices go under the recent header instead.
                        boolean connect = TransferSdk.getInstance().settings.getStatus() != SdkTypes.Status.RUNNING;
                        if (device.hasPushId) {
                            if (device.isTrusted && connect) {
                                trustedList.add(new DeviceItem(device.deviceId, device.deviceName, device.profileName, device.osType));
                            } else {
                                recentList.add(new DeviceItem(device.deviceId, device.deviceName, device.profileName, device.osType));
                            }
                        }
                    }
                    if (!trustedList.isEmpty()) {
                        list.add(new HeaderItem(getString(R.string.title_trusted_devices)));
                        list.addAll(trustedList);
                    }
                    if (!recentList.isEmpty()) {
                        list.add(new HeaderItem(getString(R.string.title_recent_devices)));
                        list.addAll(recentList);
                    }
                }
                // The nearby header is added whenever the nearby list is non-empty, and each
                // nearby device with a push id is also handed to the profile manager's
                // cacheEntry().
                devices = transferController.getContent().nearbyDevices;
                if(devices != null && !devices.isEmpty()) {
                    list.add(new HeaderItem(getString(R.string.title_nearby_devices)));
                    DeviceManager deviceManager = TransferSdk.getInstance().profileManager;
                    for (Device device : devices) {
                        if (device.hasPushId) {
                            list.add(new DeviceItem(device.deviceId, device.deviceName, device.profileName, device.osType));
                            deviceManager.cacheEntry(device);
                        }
                    }
                }

                // The list is stored first and applied through the main-thread handler, because
                // the views and the adapter may only be touched on that thread.
                setPendingDevices(list);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyPendingDevices();
                    }
                });
            }
        };
        // Brings back the loader state that was saved in onSaveInstanceState().
        if(savedInstanceState != null) {
            transferController.restore(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped once the loader reports finished, so a finished list is not loaded again when
        // the fragment restarts.
        if (!transferController.isFinished()) {
            transferController.getContent().put("include_my_devices", false);
            transferController.getContent().put("include_nearby_devices", true);
            transferController.start(TransferCore.instance.create(TransferCore.TaskType.LOAD_DEVICES));
        }
    }

    /**
     * Synchronized with setPendingDevices(), so a list stored by the loader callback is either
     * applied whole or left pending. Clearing pendingDevices afterwards keeps onResume() from
     * applying the same list twice.
     */
    private synchronized void applyPendingDevices() {
        // Without a view, the list stays pending and onResume() applies it later.
        boolean ready = recyclerView != null ;
        if(ready) {
            devices = pendingDevices;
            // notifyDataSetChanged() makes the RecyclerView rebind every row from the new devices
            // list.
            adapter.notifyDataSetChanged();
            updateVisibility();
            pendingDevices = null;
        }
    }

    private synchronized boolean hasPendingDevices() {
        return pendingDevices != null;
    }

    private synchronized void setPendingDevices(List<ListItem> devices) {
        this.pendingDevices = devices;
    }

    /**
     * Needs the views from onViewCreated(). While the loader is processing, only the progress bar
     * shows; after that, the empty view shows for a null or empty list and the RecyclerView shows
     * otherwise.
     */
    private void updateVisibility() {
        if(transferController.isProcessing()) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            if (devices == null || devices.isEmpty()) {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ts_fragment_send_to_device, c, false);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);
        recyclerView = (RecyclerView) v.findViewById(R.id.container);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar)v.findViewById(R.id.progress);
        emptyView =  v.findViewById(R.id.layoutNoItems);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        transferController.saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list that arrived while there was no view is applied now; otherwise only visibility is
        // refreshed, since the loader's processing state may have changed.
        if(hasPendingDevices()) {
            applyPendingDevices();
        } else {
            updateVisibility();
        }
    }

    private final class HeaderViewHolder extends BaseViewHolder {
        private TextView titleView;

        @Override
        public void bind(int position) {
            HeaderItem item = (HeaderItem)devices.get(position);
            titleView.setText(item.title);
        }

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.textHeader);
        }
    }

    private final class DeviceViewHolder extends BaseViewHolder {
        TextView profileView;
        TextView deviceView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            this.profileView = (TextView)itemView.findViewById(R.id.textProfile);
            this.deviceView = (TextView)itemView.findViewById(R.id.textDevice);

            itemView.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() returns -1 when the holder no longer has a position,
                    // for example while the data set is being changed, and the size check guards
                    // against a list swapped in since binding. Header rows and a missing listener
                    // are ignored.
                    int pos = getAdapterPosition();
                    if (pos == -1 || devices == null || pos >= devices.size()) {
                        return;
                    }

                    ListItem item = devices.get(pos);
                    if (!item.isHeader()) {
                        DeviceItem deviceItem = (DeviceItem)item;
                        if (listener != null) {
                            listener.onDeviceSelected(deviceItem.deviceId);
                        }
                    }


                }
            });
        }

        @Override
        public void bind(int position) {
            DeviceItem item = (DeviceItem) devices.get(position);
            profileView.setText(item.profileName);
            deviceView.setText(item.deviceName);
        }
    }

    private class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Empty default; both holders override it to read the row at position from devices.
         */
        public void bind(int position) {

        }

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * These are the only values getItemViewType() returns. The holder switch handles just these two, and the
     * casts in bind rely on isHeader matching the item class.
     */
    private final int headerType = 0;
    private final int itemType = 1;

    private RecyclerView.Adapter<BaseViewHolder> adapter = new RecyclerView.Adapter<BaseViewHolder>() {
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            BaseViewHolder holder = null;
            switch (viewType) {
                // These case labels compile only because headerType and itemType are final int
                // fields initialized with constants.
                case headerType:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ts_header_devices, parent, false);
                    holder = new HeaderViewHolder(v);
                    break;
                case itemType:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ts_item_devices, parent, false);
                    holder = new DeviceViewHolder(v);
                    break;
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            // Zero until the first list is applied, so the RecyclerView shows no rows before then.
            return devices != null ? devices.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Called only for positions below getItemCount(), so devices is set whenever this
            // runs.
            return devices.get(position).isHeader() ? headerType : itemType;
        }
    };

    private interface ListItem {
        boolean isHeader();
    }

    private static final class HeaderItem implements ListItem {
        String title;

        public HeaderItem(String title) {
            this.title = title;
        }

        @Override
        public boolean isHeader() {
            return true;
        }
    }

    private static final class DeviceItem implements ListItem {
        public final String deviceId;
        public final String deviceName;
        public final String profileName;
        public final OsType details;

        @Override
        public boolean isHeader() {
            return false;
        }

        private DeviceItem(String deviceId, String deviceName, String profileName, OsType details) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.profileName = profileName;
            this.details = details;
        }
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String deviceId);
    }
}

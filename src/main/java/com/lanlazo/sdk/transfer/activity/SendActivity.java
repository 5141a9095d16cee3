/*
 * Takes files or content URIs from the launching intent and turns them into file items off the
 * main thread. It then offers two tabs: a transfer key and a target-device picker. The loaded
 * items go to the transfer manager's sendDirect, and ManagerListener records that task as
 * pendingTransfer and routes its key messages to the key tab. Choosing share or a device cancels
 * the pending task and starts a new FileTransferTask over the same files. When a tracked transfer
 * reports started, the screen opens ActivityActivity and closes; otherwise onDestroy cancels
 * whatever is still pending.
 */
package com.lanlazo.sdk.transfer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lanlazo.common.FileModels.FileItem;
import com.lanlazo.common.TransferModes;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.executor.TaskFactory;
import com.lanlazo.sdk.transfer.executor.TaskType;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.task.FileTransferTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;
import com.lanlazo.sdk.transfer.type.TransferState;
import com.lanlazo.sdk.transfer.ui.SendToDeviceFragment;
import com.lanlazo.sdk.transfer.ui.TransferKeyFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Send 하기 위한 페이지
 */

public class SendActivity extends InfoActivity {
    private static final String ACTION = SdkTransferManager.ACTION;
    /**
     * The task currently tied to this screen. It is set when a task starts and cleared when it
     * begins transferring, finishes or is cancelled.
     */
    private TransferTask pendingTransfer;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Items produced by ItemLoader. The field stays null until loading succeeds, and both tab
     * listeners send this same list.
     */
    private List<FileItem> files;

    /**
     * pagerAdapter.getItem(0) creates the TransferKeyFragment on first access, so the cast never sees
     * null, even if the key tab was never shown.
     */
    private TransferTask.MessageObserver keyCallback = new TransferTask.MessageObserver() {
        @Override
        public final void onMessage(String key) {
            TransferKeyFragment fragment = (TransferKeyFragment) pagerAdapter.getItem(0);
            fragment.key = key;
            fragment.showKey();
        }
    };

    /**
     * Fires once the transfer really begins. Both listeners are detached so this screen gets no
     * further key or progress callbacks. pendingTransfer is cleared so the onDestroy that follows
     * finish() does not cancel the running transfer.
     */
    private TransferTask.ProgressListener transferListener = new TransferTask.ProgressListener() {
        @Override
        public final void onStarted(TransferTask source) {
            source.removeObserver(keyCallback);
            source.removeProgressListener(transferListener);

            final Intent intent = new Intent(getApplicationContext(), ActivityActivity.class);
            pendingTransfer = null;

            startActivity(intent);
            finish();
        }
    };

    /**
     * Cancels the task through the manager and forgets it. It does nothing when no task is
     * pending, so repeated calls have no further effect.
     */
    private void cancelPendingTransfer() {
        if (pendingTransfer != null) {
            TransferSdk.getInstance().transferManager.cancelTransfer(pendingTransfer);
            pendingTransfer = null;
        }
    }

    /**
     * Asks before leaving. OK finishes the activity, which reaches onDestroy and cancels any
     * pending transfer. Cancel keeps the screen open.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_cancel_sending);

        builder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> finish());
        builder.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {
        });
        builder.show();
    }

    // Override

    @Override
    public final void applyTheme() {
        super.applyTheme();

        // Applies the theme chosen in TransferSdk. This runs from BaseActivity.onCreate before
        // setContentView below, so the layout inflates with it.
        setTheme(TransferSdk.getInstance().getThemeResId());
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content View
        setContentView(R.layout.ts_activity_send);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The back icon is resolved from a theme attribute, so it follows the theme set in
        // applyTheme.
        getSupportActionBar().setHomeAsUpIndicator(resolveThemeAttr(R.attr.sdkImageButtonBack));

        // View Pager
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // TransferManager
        Intent intent = getIntent();
        // A missing intent, or one whose action equals the manager's ACTION, closes the screen at
        // once. Only other intents go on to read the extras.
        if (intent == null || ACTION.equals(intent.getAction())) {
            finish();
            return;
        }

        ItemLoader itemLoader = null;
        // The "file" extra is checked before "uri". A missing or empty array under either key
        // leaves itemLoader null, and the screen closes.
        if (intent.hasExtra("file")) { // local file
            File[] files = (File[]) intent.getSerializableExtra("file");
            if (files != null && files.length > 0) {
                itemLoader = new ItemLoader(files);
            }

        } else if (intent.hasExtra("uri")) { // local uri
            Parcelable[] uris = intent.getParcelableArrayExtra("uri");
            if (uris != null && uris.length > 0) {
                itemLoader = new ItemLoader(uris);
            }

        }

        if (itemLoader == null) {
            finish();
            return;
        }

        // Items are checked on the ITEM_LOADER executor, not the main thread, and ItemLoader posts
        // its result back to the main looper.
        TaskFactory.create(TaskType.ITEM_LOADER).execute(itemLoader);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showCancelDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelPendingTransfer();
    }

    // Inner Class

    private final class ItemLoader implements Runnable {
        /**
         * Exactly one of files and uris is set, depending on which constructor was used; the other
         * is null.
         */
        final File[] files;
        final Parcelable[] uris;

        public ItemLoader(Parcelable[] uris) {
            this.files = null;
            this.uris = uris;
        }

        public ItemLoader(File[] files) {
            this.files = files;
            this.uris = null;
        }

        @Override
        public final void run() {
            final List<FileItem> items;

            if (files != null) {
                items = new ArrayList<>(files.length);

                // Items that fail isValid are dropped. If every item fails, the list ends up empty
                // and the failure dialog is shown.
                for (File file : files) {
                    SdkTransferManager.LocalFileItem item = new SdkTransferManager.LocalFileItem(file);
                    if (item.isValid()) {
                        items.add(item);
                    }
                }

            } else if (uris != null) {
                items = new ArrayList<>(uris.length);

                for (Parcelable parcelable : uris) {
                    // The cast assumes every entry of the "uri" extra is a Uri. The activity is
                    // passed as the context together with the uri.
                    Uri uri = (Uri) parcelable;
                    SdkTransferManager.LocalFileItem item = new SdkTransferManager.LocalFileItem(SendActivity.this, uri);
                    if (item.isValid()) {
                        items.add(item);
                    }
                }

            } else {
                items = null;
            }

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public final void run() {
                    // A null result and an empty result both end in the same failure dialog, which
                    // finishes the activity when dismissed.
                    if (items == null || items.isEmpty()) {
                        showDialog(R.string.sdk_send_action_failed, new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });

                    } else {
                        SendActivity.this.files = items;

                        // Total size in bytes, compared against 21474836480 (20 × 1024³). The
                        // check is strict, so a total of exactly that many bytes is still sent.
                        long size = 0;
                        for (FileItem item : SendActivity.this.files) {
                            size += item.getSize();
                        }

                        // 20 GiB limit
                        if (size > 21474836480L) {
                            showDialog(R.string.sdk_file_max, new DialogInterface.OnDismissListener() {
                                @Override
                                public final void onDismiss(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                        } else {
                            // sendDirect gets a fresh ManagerListener. Its onStarted attaches
                            // keyCallback and records pendingTransfer once the manager starts the
                            // task.
                            TransferSdk.getInstance().transferManager.sendDirect(SendActivity.this.files, new ManagerListener(), SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
                        }
                    }
                }
            });
        }
    }

    private final class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments are cached per position and built on the first getItem call, which is also
         * when their listeners are attached. The array length of 2 sets the tab count.
         */
        private Fragment[] fragments = new Fragment[2];

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            if (fragments[position] == null) {
                switch (position) {
                    case 0:
                        fragments[position] = new TransferKeyFragment();

                        ((TransferKeyFragment) fragments[position]).shareListener = new TransferKeyFragment.OnShareClickListener() {
                            @Override
                            public final void onShareClick() {
                                // Sharing a key first cancels the pending task. It then starts an
                                // UPLOAD task for the same files, marked UPLOAD_TO_SERVER, and
                                // TaskListener makes it the pending task when it starts.
                                cancelPendingTransfer();

                                final SdkTransferManager manager = TransferSdk.getInstance().transferManager;

                                FileTransferTask task = new FileTransferTask();
                                task.addListener(new TaskListener());
                                task.setFileList(files, TransferModes.TransferMode.UPLOAD);
                                task.peer = TransferState.UPLOAD_TO_SERVER;
                                manager.startTransfer(task, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
                            }
                        };
                        break;

                    case 1:
                        fragments[position] = new SendToDeviceFragment();

                        ((SendToDeviceFragment) fragments[position]).listener = new SendToDeviceFragment.OnDeviceSelectedListener() {
                            @Override
                            public final void onDeviceSelected(String id) {
                                // Cancels any pending task and builds a HYBRID task marked
                                // UPLOAD_TO_DEVICE, observed by a PushKeyCallback for this id. An
                                // empty or null id throws IllegalArgumentException before
                                // startTransfer is reached.
                                cancelPendingTransfer();

                                final SdkTransferManager manager = TransferSdk.getInstance().transferManager;

                                FileTransferTask task = new FileTransferTask();
                                task.addListener(new TaskListener());
                                task.addObserver(manager.new PushKeyCallback(id));
                                task.setFileList(files, TransferModes.TransferMode.HYBRID);
                                task.peer = TransferState.UPLOAD_TO_DEVICE;
                                if (TextUtils.isEmpty(id)) {
                                    throw new IllegalArgumentException("id == null");
                                }
                                task.targetDeviceId = id;
                                manager.startTransfer(task, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
                            }
                        };
                        break;
                }
            }
            return fragments[position];
        }

        @Override
        public final int getCount() {
            return fragments.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.title_transfer_key);

                case 1:
                    return getResources().getString(R.string.title_send_to_device);
            }

            return super.getPageTitle(position);
        }
    }

    /**
     * Listens to the task started by sendDirect. Unlike TaskListener, it also subscribes
     * keyCallback, so this task's key messages reach the key tab.
     */
    private final class ManagerListener extends TaskLoop.TaskListener {
        @Override
        public final void onStarted(TaskLoop source) {
            super.onStarted(source);

            source.addObserver(keyCallback);

            // The cast assumes the started loop is a TransferTask. onTaskAttached registers
            // transferListener so its onStarted can switch screens.
            pendingTransfer = (TransferTask) source;
            pendingTransfer.onTaskAttached(transferListener);
        }

        @Override
        public final void onFinished(TaskLoop source) {
            super.onFinished(source);

            // Cleared first so that a later onDestroy does not cancel a task that has already
            // ended.
            pendingTransfer = null;

            if (source.hasResult()) {
                // Code 524 shows the by-peer error text. Any other code, for example 500, is
                // inserted into the generic error format and shown.
                switch (source.resultCode) {
                    case 524:
                        showSnackbar(R.string.sdk_transfer_error_bypeer);
                        break;

                    default:
                        String format = getString(R.string.sdk_transfer_error_with_code);
                        showSnackbar(String.format(format, source.resultCode));
                        break;
                }
            }
        }
    }

    /**
     * Listens to tasks started from the tabs. It adds no key observer, so keyCallback is never
     * attached to these tasks.
     */
    private final class TaskListener extends TaskLoop.TaskListener {
        @Override
        public final void onStarted(TaskLoop source) {
            super.onStarted(source);

            pendingTransfer = (TransferTask) source;
            pendingTransfer.onTaskAttached(transferListener);
        }

        @Override
        public final void onFinished(TaskLoop source) {
            super.onFinished(source);

            pendingTransfer = null;

            if (source.hasResult()) {
                // The result handling matches ManagerListener: 524 shows the by-peer message, and
                // any other code shows the formatted error.
                switch (source.resultCode) {
                    case 524:
                        showSnackbar(R.string.sdk_transfer_error_bypeer);
                        break;

                    default:
                        String format = getString(R.string.sdk_transfer_error_with_code);
                        showSnackbar(String.format(format, source.resultCode));
                        break;
                }
            }
        }
    }
}

/*
 * Sends files with one of the FileModels constructors, chosen by the integer "type" extra, and
 * adds a deadline for direct transfers. handleEvent starts a Timer on event 2571 and cancels it on
 * 2574. If the deadline passes first, the timer records result 525 and cancels the task. A
 * non-null targetDeviceId overrides the peer id the transfer reports.
 */
package com.lanlazo.sdk.transfer.task;

import android.net.Uri;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.FileModels;
import com.lanlazo.common.TransferModes;
import com.lanlazo.sdk.transfer.type.TransferMode;
import com.lanlazo.sdk.transfer.task2.TransferTask;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class FileTransferTask extends TransferTask {
    public String targetDeviceId;
    /**
     * Set only for direct transfers between events 2571 and 2574, and nulled once it is cancelled.
     */
    private Timer timer;
    /**
     * Set from the timer thread just before the timeout cancel, so it marks a cancel caused by the
     * deadline rather than by the caller.
     */
    private boolean expired;

    @Override
    protected final void handleEvent(int query, int eventCode, Object param) {
        super.handleEvent(query, eventCode, param);

        switch (eventCode) {
            // With retryCount 0 and a task value 4098 of 30, customTimeout is now + 30 * 1000 ms.
            // A non-zero retryCount is added to now as is, with no seconds-to-ms scaling.
            case 2571:
                if (getDeviceType().equals(TransferMode.DIRECT)) {
                    // Direct transfers get a deadline; when it passes unfinished, the task is cancelled
                    customTimeout = (retryCount != 0 ? retryCount : ((Long) getTaskValue(4098, Long.valueOf(defaultTimeoutSeconds))).longValue() * 1000L)
                            + System.currentTimeMillis();
                    // Timer(false) runs on a non-daemon thread, so it stays alive until event 2574
                    // cancels it.
                    timer = new Timer(false);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // A transfer that finished before the deadline is left alone. The
                            // delay below is clamped at 0, so a deadline already past fires at
                            // once.
                            if (!isCompleted()) {
                                expired = true;
                                setResultCode(2, 525, null);
                                FileTransferTask.this.cancel();
                            }
                        }
                    }, Math.max(0, getTimeoutMillis() - System.currentTimeMillis()));
                }
                break;

            // Cancelling drops the pending timeout, so a finished or stopped transfer is not
            // cancelled later. Nulling lets a later 2571 create a fresh timer.
            case 2574:
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                break;
        }
    }

    /**
     * Clearing first removes any file_array, thumbnail or key left by an earlier setup. Type 7
     * makes createTask use the list-plus-mode constructor.
     */
    public final void setFileList(List<FileModels.FileItem> fileList, TransferModes.TransferMode mode) {
        extras.clear();
        putExtra("type", 7);
        putExtra("file_list", fileList);
        putExtra("mode", mode);
    }

    @Override
    protected final ApiTask createTask() {
        ApiTask apiTask;

        // Types 0-5 take a File[] under "file_array", and types 6-11 take a FileItem list under
        // "file_list". Within each group the mode, the thumbnail (bytes or Uri) and the key are
        // added in the same order. For example, type 9 passes list, mode, thumbnail_data and key.
        // A missing "type" throws on unboxing, and an unknown one yields null.
        switch ((Integer) getExtra("type")) {
            case 0:
                apiTask = new FileModels(context, (File[]) getExtra("file_array"));
                break;

            case 1:
                apiTask = new FileModels(context, (File[]) getExtra("file_array"), (TransferModes.TransferMode) getExtra("mode"));
                break;

            case 2:
                apiTask = new FileModels(context, (File[]) getExtra("file_array"), (TransferModes.TransferMode) getExtra("mode"), (byte[]) getExtra("thumbnail_data"));
                break;

            case 3:
                apiTask = new FileModels(context, (File[]) getExtra("file_array"), (TransferModes.TransferMode) getExtra("mode"), (byte[]) getExtra("thumbnail_data"), (String) getExtra("key"));
                break;

            case 4:
                apiTask = new FileModels(context, (File[]) getExtra("file_array"), (TransferModes.TransferMode) getExtra("mode"), (Uri) getExtra("thumbnail_uri"));
                break;

            case 5:
                apiTask = new FileModels(context, (File[]) getExtra("file_array"), (TransferModes.TransferMode) getExtra("mode"), (Uri) getExtra("thumbnail_uri"), (String) getExtra("key"));
                break;

            case 6:
                apiTask = new FileModels(context, (List<FileModels.FileItem>) getExtra("file_list"));
                break;

            case 7:
                apiTask = new FileModels(context, (List<FileModels.FileItem>) getExtra("file_list"), (TransferModes.TransferMode) getExtra("mode"));
                break;

            case 8:
                apiTask = new FileModels(context, (List<FileModels.FileItem>) getExtra("file_list"), (TransferModes.TransferMode) getExtra("mode"), (byte[]) getExtra("thumbnail_data"));
                break;

            case 9:
                apiTask = new FileModels(context, (List<FileModels.FileItem>) getExtra("file_list"), (TransferModes.TransferMode) getExtra("mode"), (byte[]) getExtra("thumbnail_data"), (String) getExtra("key"));
                break;

            case 10:
                apiTask = new FileModels(context, (List<FileModels.FileItem>) getExtra("file_list"), (TransferModes.TransferMode) getExtra("mode"), (Uri) getExtra("thumbnail_uri"));
                break;

            case 11:
                apiTask = new FileModels(context, (List<FileModels.FileItem>) getExtra("file_list"), (TransferModes.TransferMode) getExtra("mode"), (Uri) getExtra("thumbnail_uri"), (String) getExtra("key"));
                break;

            default:
                apiTask = null;
                break;
        }

        return apiTask;
    }

    @Override
    protected final void onEvent(int query, int eventCode, Object param) {
        super.onEvent(query, eventCode, param);
        for (Object listener : rawListeners) {
        }
    }

    /**
     * A non-null targetDeviceId replaces the device id the task reports.
     */
    @Override
    public final String getPeerDeviceId() {
        return targetDeviceId != null ? targetDeviceId : super.getPeerDeviceId();
    }

    /**
     * Reads task value 4096 as a String, giving null when it is absent.
     */
    public final String getActiveBytes() {
        return (String) getTaskValue(4096, null);
    }
}

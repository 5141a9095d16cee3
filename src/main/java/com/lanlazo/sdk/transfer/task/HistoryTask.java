/*
 * Runs a HistoryFilesTask for the ids in the "history_ids" extra, which createTask reads when the
 * loop builds the task. getDevices then reads its result.
 */
package com.lanlazo.sdk.transfer.task;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.DeviceInfo;
import com.lanlazo.common.api.HistoryFilesTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

public final class HistoryTask extends TaskLoop {
    @Override
    protected final ApiTask createTask() {
        return new HistoryFilesTask(context, (String[]) getExtra("history_ids"));
    }

    public final DeviceInfo[] getDevices() {
        // Reads result slot 256 straight from currentTask() with no default, unlike getTaskValue
        // in ReceiveTask.
        return (DeviceInfo[]) currentTask().getResult(256);
    }
}

/*
 * Runs a DeviceListTask and exposes the device list it produces. start and execute work as in the
 * other loops, with execute giving the ReceiveTask type.
 */
package com.lanlazo.sdk.transfer.task;

import android.content.Context;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.DeviceInfo;
import com.lanlazo.common.DeviceListTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

import java.util.concurrent.ExecutorService;

public final class ReceiveTask extends TaskLoop {
    @Override
    protected final ApiTask createTask() {
        return new DeviceListTask(context);
    }

    public final ReceiveTask execute(Context context, ExecutorService executor) throws TaskReusedException, TaskBusyException {
        return (ReceiveTask) super.start(context, executor);
    }

    @Override
    public final TaskLoop start(Context context, ExecutorService executor) throws TaskReusedException, TaskBusyException {
        return execute(context, executor);
    }

    public final DeviceInfo[] getDevices() {
        // Result slot 256 read through getTaskValue, so this is null until the task supplies it.
        return (DeviceInfo[]) getTaskValue(256, null);
    }
}

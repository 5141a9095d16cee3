/*
 * Starts a DeviceRequestTask through TaskLoop, with execute as the typed entry point that start
 * forwards to. onEvent hands every event to the base class first.
 */
package com.lanlazo.sdk.transfer.task;

import android.content.Context;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.api.DeviceRequestTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

import java.util.concurrent.ExecutorService;

public final class RequestTask extends TaskLoop {
    @Override
    protected final ApiTask createTask() {
        return new DeviceRequestTask(context);
    }

    /**
     * super.start is given this RequestTask, so the cast back holds. The start override below
     * calls this, not itself.
     */
    public final RequestTask execute(Context context, ExecutorService executor) throws TaskReusedException, TaskBusyException {
        return (RequestTask) super.start(context, executor);
    }

    @Override
    public final TaskLoop start(Context context, ExecutorService executor) throws TaskReusedException, TaskBusyException {
        return execute(context, executor);
    }

    @Override
    protected final void onEvent(int query, int eventCode, Object param) {
        // Base handling runs for every event code, whether or not it is 522.
        super.onEvent(query, eventCode, param);
        if (eventCode == 522) {
            for (Object listener : rawListeners) {
            }
        }
    }
}

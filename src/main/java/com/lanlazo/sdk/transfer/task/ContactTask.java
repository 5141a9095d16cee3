/*
 * Starts a PublishNearbyTask through the TaskLoop machinery and nothing more. Callers use execute
 * to get the result typed as ContactTask, while start is overridden to route through execute.
 */
package com.lanlazo.sdk.transfer.task;

import android.content.Context;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.PublishNearbyTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

import java.util.concurrent.ExecutorService;

public final class ContactTask extends TaskLoop {
    @Override
    protected final ApiTask createTask() {
        return new PublishNearbyTask(context);
    }

    /**
     * Casting is sound because super.start is handed this ContactTask; start below calls back
     * here, and this calls super.start, not the override, so the two never recurse.
     */
    public final ContactTask execute(Context context, ExecutorService executor) throws TaskReusedException, TaskBusyException {
        return (ContactTask) super.start(context, executor);
    }

    @Override
    public final TaskLoop start(Context context, ExecutorService executor) throws TaskReusedException, TaskBusyException {
        return execute(context, executor);
    }
}

/*
 * Gets executors from the TransferCore singleton, which must be set before create runs; every call
 * requests the default task type.
 */
package com.lanlazo.sdk.transfer.executor;

import com.lanlazo.sdk.transfer.TransferCore;

import java.util.concurrent.Executor;

/**
 * Executor for short screen jobs such as loading the items to send.
 */
public final class TaskFactory {
    public static Executor create(TaskType type) {
        return TransferCore.instance.create(TransferCore.TaskType.DEFAULT);
    }
}

package com.lanlazo.sdk.transfer;

import java.util.concurrent.ExecutorService;

/**
 * Executor source used by TransferStore. It hands out the executors of TransferCore.instance,
 * so TransferSdk.init() must have run.
 */
public final class TaskFactory {
    public static TaskFactory instance = new TaskFactory();

    public enum ExecutorType {
        DEFAULT
    }

    /**
     * DEFAULT is the single-thread DATABASE executor, so store writes keep their order.
     */
    public ExecutorService createExecutor(ExecutorType type) {
        return TransferCore.instance.getExecutor(TransferCore.ExecutorType.DATABASE);
    }
}

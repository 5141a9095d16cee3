package com.lanlazo.sdk.transfer;

import java.util.concurrent.ExecutorService;

/**
 * Named access to the executors of TransferCore.instance.
 */
public final class ExecutorPool {
    public enum Kind {
        DATABASE
    }

    public static ExecutorService get(Kind kind) {
        return TransferCore.instance.getExecutor(TransferCore.ExecutorType.DATABASE);
    }
}

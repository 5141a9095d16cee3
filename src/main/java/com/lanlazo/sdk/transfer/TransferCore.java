package com.lanlazo.sdk.transfer;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's executors. TransferSdk.init() sets the static instance, and
 * TransferSdk.release() shuts down executor and every entry of executors, then clears it.
 * getExecutor and both create methods hand out executors owned by this instance, so release()
 * stops them all.
 */
public class TransferCore {
    public static TransferCore instance;

    public enum ExecutorType {
        MAIN, DATABASE, TRANSFER
    }

    public enum ExecutorKind {
        DEVICE, SESSION
    }

    public enum TaskType {
        DEFAULT, LOAD_DEVICES
    }

    /**
     * Shared pool for short jobs started through create(TaskType).
     */
    public ExecutorService executor;
    /**
     * MAIN, DATABASE and TRANSFER by ordinal, then DEVICE and SESSION.
     */
    public ExecutorService[] executors;

    public TransferCore(Context context) {
        executor = Executors.newCachedThreadPool(new NamedThreadFactory("task"));
        executors = new ExecutorService[] {
                Executors.newCachedThreadPool(new NamedThreadFactory("main")),
                // One thread, so database writes run in the order they were queued.
                Executors.newSingleThreadExecutor(new NamedThreadFactory("database")),
                Executors.newCachedThreadPool(new NamedThreadFactory("transfer")),
                // One thread, so batched device lookups do not overlap.
                Executors.newSingleThreadExecutor(new NamedThreadFactory("device")),
                Executors.newCachedThreadPool(new NamedThreadFactory("session"))
        };
    }

    public ExecutorService getExecutor(ExecutorType type) {
        return executors[type.ordinal()];
    }

    public ExecutorService create(ExecutorKind kind) {
        return executors[ExecutorType.values().length + kind.ordinal()];
    }

    public ExecutorService create(TaskType type) {
        return executor;
    }

    /**
     * A null service is ignored. Queued jobs still run; no new ones are accepted.
     */
    public static void shutdown(ExecutorService service) {
        if (service != null) {
            service.shutdown();
        }
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, String.format("TransferCore-%s-%d", name, count.incrementAndGet()));
            // Daemon threads, so idle pools never keep the process alive.
            t.setDaemon(true);
            return t;
        }
    }
}

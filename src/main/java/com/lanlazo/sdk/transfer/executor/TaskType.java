/*
 * Kinds of task that an executor can be requested for through TaskFactory.
 */
package com.lanlazo.sdk.transfer.executor;

public enum TaskType {
    ITEM_LOADER
}

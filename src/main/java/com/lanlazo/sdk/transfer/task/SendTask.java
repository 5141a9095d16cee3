/*
 * Builds a KeyDeleteTask from either a key array or a single key. The extras are named by the
 * ParamKey constants.
 */
package com.lanlazo.sdk.transfer.task;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.KeyDeleteTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

public final class SendTask extends TaskLoop {
    public enum ParamKey {
        Key, KeyArray
    }

    @Override
    protected final ApiTask createTask() {
        // Extras are stored under the constant names "KeyArray" and "Key". When both are set the
        // array wins, and with neither set no task is created.
        if (hasExtra(ParamKey.KeyArray.name())) {
            return new KeyDeleteTask(context, (String[]) getExtra(ParamKey.KeyArray.name()));
        } else if (hasExtra(ParamKey.Key.name())) {
            return new KeyDeleteTask(context, (String) getExtra(ParamKey.Key.name()));
        }
        return null;
    }
}

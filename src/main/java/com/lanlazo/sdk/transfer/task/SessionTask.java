/*
 * Builds a SessionKeyTask for the "key" extra and refuses a missing or empty key.
 */
package com.lanlazo.sdk.transfer.task;

import android.text.TextUtils;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.api.SessionKeyTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

public final class SessionTask extends TaskLoop {
    @Override
    protected final ApiTask createTask() {
        String strKey = hasExtra("key") ? (String) getExtra("key") : null;
        // A null key and "" both throw here, before a task exists.
        if (TextUtils.isEmpty(strKey)) {
            throw new IllegalArgumentException("key == null");
        }

        return new SessionKeyTask(context, strKey);
    }
}

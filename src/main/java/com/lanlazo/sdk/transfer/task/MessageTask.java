/*
 * Builds a PushKeyTask from extras: a required key and device id, plus an optional comment and
 * thumbnail.
 */
package com.lanlazo.sdk.transfer.task;

import android.text.TextUtils;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.PushKeyTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

public final class MessageTask extends TaskLoop {
    @Override
    protected final ApiTask createTask() {
        String strKey = hasExtra("key") ? (String) getExtra("key") : null;
        String deviceId = hasExtra("device_id") ? (String) getExtra("device_id") : null;
        // The extra name is spelled "commnet", and callers must use that exact spelling or the
        // comment arrives as null.
        String comment = hasExtra("commnet") ? (String) getExtra("commnet") : null;
        byte[] thumbData = hasExtra("thumbnail") ? (byte[]) getExtra("thumbnail") : null;
        // TextUtils.isEmpty rejects both null and "", so an empty key or device id fails here
        // before any task is created.
        if (TextUtils.isEmpty(strKey)) {
            throw new IllegalArgumentException("key == null");
        }
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("deviceId == null");
        }

        return new PushKeyTask(context, strKey, deviceId, comment, thumbData);
    }
}

/*
 * Builds a ContactLookupTask from optional extras: device ids, phone numbers and whether to wait
 * for images. The extras must be set before start, because TaskLoop asks createTask for the task
 * and the values are read only then.
 */
package com.lanlazo.sdk.transfer.task;

import android.content.Context;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.api.ContactLookupTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

import java.util.concurrent.ExecutorService;

public final class DeviceContactTask extends TaskLoop {
    @Override
    protected final ApiTask createTask() {
        // Missing id or number arrays reach ContactLookupTask as null, not as empty arrays.
        String[] deviceIds = hasExtra("device_ids") ? (String[]) getExtra("device_ids") : null;
        String[] phoneNumbers = hasExtra("phone_numbers") ? (String[]) getExtra("phone_numbers") : null;
        // Without a "download_image" extra the lookup waits for images (true). A stored null would
        // throw on unboxing, since containsKey is true while the cast value is null.
        boolean waitImage = extras.containsKey("download_image") ? (Boolean) extras.get("download_image") : true;
        return new ContactLookupTask(context, deviceIds, phoneNumbers, waitImage);
    }

    public final DeviceContactTask execute(Context context, ExecutorService executor) throws TaskReusedException, TaskBusyException {
        return (DeviceContactTask) super.start(context, executor);
    }

    @Override
    public final TaskLoop start(Context context, ExecutorService executor) throws TaskReusedException, TaskBusyException {
        return execute(context, executor);
    }
}

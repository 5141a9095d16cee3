/*
 * Downloads by key, picking a DownloadTask, LinkSharingDownloadTask or WebDownloadTask from the
 * "type" extra. An attached task with error 536 switches the type to the link-sharing variant and
 * marks the loop running, so the next createTask retries the same key that way. setResultCode
 * hides that 536 from the results, and getPeerDeviceId labels web downloads that have no device
 * id.
 */
package com.lanlazo.sdk.transfer.task;

import android.net.Uri;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.api.DownloadTask;
import com.lanlazo.common.LinkSharingDownloadTask;
import com.lanlazo.common.WebDownloadTask;
import com.lanlazo.sdk.transfer.task2.TransferTask;

import java.util.regex.Pattern;

public final class LinkTask extends TransferTask {
    @Override
    protected final ApiTask createTask() {
        ApiTask apiTask;

        // Even types pass only the key, and odd types 1, 3 and 5 add the "uri" destination. Type 6
        // adds a Pattern under "file_pattern" instead. A missing "type" throws on unboxing, and
        // any other value yields null.
        switch ((Integer) getExtra("type")) {
            case 0:
                apiTask = new DownloadTask(context, (String) getExtra("key"));
                break;

            case 1:
                apiTask = new DownloadTask(context, (String) getExtra("key"), (Uri) getExtra("uri"));
                break;

            case 2:
                apiTask = new LinkSharingDownloadTask(context, (String) getExtra("key"));
                break;

            case 3:
                apiTask = new LinkSharingDownloadTask(context, (String) getExtra("key"), (Uri) getExtra("uri"));
                break;

            case 4:
                apiTask = new WebDownloadTask(context, (String) getExtra("key"));
                break;

            case 5:
                apiTask = new WebDownloadTask(context, (String) getExtra("key"), (Uri) getExtra("uri"));
                break;

            case 6:
                apiTask = new DownloadTask(context, (String) getExtra("key"), (Pattern) getExtra("file_pattern"));
                break;

            default: apiTask = null;
        }

        return apiTask;
    }

    @Override
    protected final void onTaskAttached(ApiTask apiTask) {
        super.onTaskAttached(apiTask);
        // An existing "uri" extra keeps the retry on the Uri variant: type 3 rather than 2.
        switch (apiTask.errorCode) {
            case 536:
                // Retry the same key as a link-sharing download
                running = true;
                if (extras.containsKey("uri")) {
                    putExtra("type", 3);
                } else {
                    putExtra("type", 2);
                }
                break;
        }
    }

    @Override
    protected final void onEvent(int query, int eventCode, Object param) {
        super.onEvent(query, eventCode, param);
        for (Object listener : rawListeners) {
        }
    }

    @Override
    protected final void setResultCode(int query, int resultCode, Object resultData) {
        // 536 only sends the key to the link-sharing retry; it is no result of the transfer.
        if (resultCode != 536) super.setResultCode(query, resultCode, resultData);
    }

    /**
     * A device id from the task takes precedence. Only when it is null and the current task is a web
     * download is "external_link" reported.
     */
    @Override
    public final String getPeerDeviceId() {
        String deviceId = super.getPeerDeviceId();

        if (deviceId == null) {
            ApiTask apiTask = currentTask();

            if (apiTask instanceof WebDownloadTask) {
                return "external_link";
            }
        }

        return deviceId;
    }
}

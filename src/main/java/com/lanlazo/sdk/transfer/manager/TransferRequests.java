/*
 * Turns the end of a session task loop into a stored received key. TransferRequest bundles the
 * context, listener, key table and task options. KeyStoringListener holds one request and the
 * SessionTask whose loop it watches. When the loop finishes with success and the session's current
 * task holds a result under id 256, that key info is copied into a new unread ReceivedKey and
 * offered to the TransferListener's accept. The key is inserted and announced only if accepted,
 * and the listener's onFinished then runs whether or not a key was stored.
 */
package com.lanlazo.sdk.transfer.manager;

import android.content.Context;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.BaseTask;
import com.lanlazo.common.core.Keys;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable.ReceivedKey;
import com.lanlazo.sdk.transfer.task.SessionTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

public final class TransferRequests {
    public static final class TransferRequest {
        /**
         * Package-private so KeyStoringListener can read these fields. listener must be non-null,
         * because its onFinished is called at the end of every finish that does not throw.
         */
        Context context;
        TransferListener listener;
        ReceivedKeysTable store;
        BaseTask.Options options;

        public TransferRequest(Context context, TransferListener listener, ReceivedKeysTable store, BaseTask.Options options) {
            this.context = context;
            this.listener = listener;
            this.store = store;
            this.options = options;
        }

        static final class KeyStoringListener extends TaskLoop.TaskListener {
            final TransferRequests.TransferRequest request;
            final SessionTask session;

            @Override
            public final void onFinished(TaskLoop task) {
                Keys.KeyInfo keyInfo = null;
                // Result slot 256 is read twice. If the second read is null after the first was
                // not, the exception below is thrown instead of the save being skipped quietly.
                if (task.status == ApiTask.STATE_FINISHED_SUCCESS && session.currentTask().getResult(256) != null) {
                    keyInfo = (Keys.KeyInfo) session.currentTask().getResult(256);

                    if (keyInfo == null) {
                        throw new NullPointerException("KeyInfo is null.");
                    }
                }

                TransferRequests.TransferRequest req = request;
                if (keyInfo != null) {
                    // With no key table the key is neither offered to accept nor saved, and only
                    // onFinished runs.
                    if (req.store != null) {
                        ReceivedKey.ReceivedKeyHolder holder = new ReceivedKey.ReceivedKeyHolder();
                        ReceivedKey.updateKey(holder.value, keyInfo.key);
                        ReceivedKey.updateSentAt(holder.value, keyInfo.sentAt);
                        ReceivedKey.updateExpireAt(holder.value, keyInfo.expireAt);
                        ReceivedKey.updateFileCount(holder.value, keyInfo.fileCount);
                        ReceivedKey.updateFileSize(holder.value, keyInfo.fileSize);
                        ReceivedKey.updateComment(holder.value, keyInfo.comment);
                        ReceivedKey.updateThumbnail(holder.value, keyInfo.thumbnail);
                        ReceivedKey.updateDeviceId(holder.value, keyInfo.deviceId);
                        ReceivedKey.updateDeviceName(holder.value, keyInfo.deviceName);
                        ReceivedKey.updateProfileName(holder.value, keyInfo.profileName);
                        ReceivedKey.updateOsType(holder.value, keyInfo.osType);
                        // The copy is marked unread before the listener is asked about it.
                        ReceivedKey.markUnread(holder.value);
                        final ReceivedKey receivedKey = holder.value;

                        // Returning false from accept drops the key, while the default accept
                        // keeps it. The insert notification goes out only after insertKey has
                        // returned.
                        if (req.listener.accept(keyInfo, receivedKey)) {
                            req.store.insertKey(receivedKey);
                            ReceivedKeysTable.notifyInserted(req.context, receivedKey);
                        }
                    }
                }
                // Reached on a failed loop, a missing key and a rejected key alike, but not if
                // anything above throws.
                req.listener.onFinished();
            }

            KeyStoringListener(TransferRequests.TransferRequest request, SessionTask sessionTask) {
                this.request = request;
                this.session = sessionTask;
            }
        }
    }

    public abstract static class TransferListener {
        public abstract void onFinished();
        /**
         * By default every key is kept. Override this to filter: for example, returning false for
         * a key leaves the table unchanged.
         */
        public boolean accept(Keys.KeyInfo keyInfo, ReceivedKeysTable.ReceivedKey receivedKey) {
            return true;
        }
    }
}

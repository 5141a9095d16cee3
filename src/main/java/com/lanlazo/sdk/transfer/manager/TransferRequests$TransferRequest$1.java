package com.lanlazo.sdk.transfer.manager;

import com.lanlazo.common.core.Keys;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable.ReceivedKey;
import com.lanlazo.sdk.transfer.task.SessionTask;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

final class TransferRequests$TransferRequest$1 extends TaskLoop.TaskListener {
    final TransferRequests.TransferRequest request;
    final SessionTask session;

    @Override
    public final void onFinished(TaskLoop task) {
        Keys.KeyInfo keyInfo = null;
        // Key info is read only when the loop ends with status 257 and the current task holds a
        // value under 256. Otherwise keyInfo stays null and nothing is stored.
        if (task.status == 257 && session.currentTask().get(256) != null) {
            keyInfo = (Keys.KeyInfo) session.currentTask().get(256);

            if (keyInfo == null) {
                throw new NullPointerException("KeyInfo is null.");
            }
        }

        TransferRequests.TransferRequest req = request;
        // Storing needs both a key and a store. If the store is null, the key is not inserted, but
        // onFinished still runs below.
        if (keyInfo != null) {
            if (req.store != null) {
                ReceivedKey.ReceivedKeyHolder holder = new ReceivedKey.ReceivedKeyHolder();
                ReceivedKey.setKey(holder.receivedKey, keyInfo.key);
                ReceivedKey.setSentAt(holder.receivedKey, keyInfo.sentAt);
                ReceivedKey.setExpireAt(holder.receivedKey, keyInfo.expireAt);
                ReceivedKey.setFileCount(holder.receivedKey, keyInfo.fileCount);
                ReceivedKey.setFileSize(holder.receivedKey, keyInfo.fileSize);
                ReceivedKey.setComment(holder.receivedKey, keyInfo.comment);
                ReceivedKey.setThumbnail(holder.receivedKey, keyInfo.thumbnail);
                ReceivedKey.setDeviceId(holder.receivedKey, keyInfo.deviceId);
                ReceivedKey.setDeviceName(holder.receivedKey, keyInfo.deviceName);
                ReceivedKey.setProfileName(holder.receivedKey, keyInfo.profileName);
                ReceivedKey.setOsType(holder.receivedKey, keyInfo.osType);
                // Every key added through this path starts unread.
                ReceivedKey.markUnread(holder.receivedKey);
                final ReceivedKey receivedKey = holder.receivedKey;

                // The listener can refuse the key. The insert notification goes out only for keys
                // that were passed to insertKey.
                if (req.listener.accept(keyInfo, receivedKey)) {
                    req.store.insertKey(receivedKey);
                    ReceivedKeysTable.notifyInserted(req.context, receivedKey);
                }
            }
        }
        // Runs on every path, whether or not a key was stored, so callers always get exactly one
        // finish call per loop.
        req.listener.onFinished();
    }

    TransferRequests$TransferRequest$1(TransferRequests.TransferRequest paramTransferRequest, SessionTask sessionTask) {
        this.request = paramTransferRequest;
        this.session = sessionTask;
    }
}

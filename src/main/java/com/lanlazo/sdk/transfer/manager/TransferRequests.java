package com.lanlazo.sdk.transfer.manager;

import android.content.Context;

import com.lanlazo.common.BaseTask;
import com.lanlazo.common.core.Keys;
import com.lanlazo.sdk.transfer.database.ReceivedKeysTable;

public final class TransferRequests {
    public static final class TransferRequest {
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
    }

    /**
     * Callback for one transfer request. accept() returns true by default, so every received key
     * is stored unless a subclass overrides it to refuse.
     */
    public abstract static class TransferListener {
        public abstract void onFinished();
        public boolean accept(Keys.KeyInfo keyInfo, ReceivedKeysTable.ReceivedKey receivedKey) {
            return true;
        }
    }
}

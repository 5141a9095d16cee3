/*
 * Wraps a TransferHistoryModel, and addFilter adds to that model's filter set, so filters must be
 * added before start for the next load to use them.
 */
package com.lanlazo.sdk.transfer.content;

import android.content.Context;

import com.lanlazo.sdk.transfer.content.base.ContentLoader;

public final class TransferHistoryLoader extends ContentLoader<TransferHistoryModel> {

    public final void addFilter(TransferHistoryModel.Filter mode) {
        getContent().filters.add(mode);
    }

    public TransferHistoryLoader(Context context) {
        super(context, new TransferHistoryModel());
    }
}

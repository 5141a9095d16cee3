package com.lanlazo.sdk.transfer.activity;

import com.lanlazo.sdk.transfer.content.base.ContentLoader;

/**
 * Marker holding the activity; it adds no methods of its own.
 */
final class ActivityActivity$5 implements ContentLoader.Marker
{
    final ActivityActivity activity;

    ActivityActivity$5(final ActivityActivity activity) {
        this.activity = activity;
    }
}

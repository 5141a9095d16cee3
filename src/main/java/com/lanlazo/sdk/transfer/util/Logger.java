/*
 * Thin wrappers over android.util.Log that pick a tag and build the message.
 */
package com.lanlazo.sdk.transfer.util;

import android.util.Log;

/**
 * Log of the storage and content layers.
 */
public final class Logger {
    public static void logException(Object source, Throwable e) {
        // The tag is the simple name of source's runtime class, or "TransferSdk" for a null
        // source.
        Log.e(source == null ? "TransferSdk" : source.getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
    }

    public static void logProvider(String format, Object... args) {
        Log.d("ContentProvider", String.format(format, args));
    }
}

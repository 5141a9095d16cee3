/*
 * Writes debug-level lines through android.util.Log, putting [command] or [task] before the text
 * and filling the format with String.format; the tag is TransferSdk when source is null.
 */
package com.lanlazo.sdk.transfer.log;

import android.util.Log;

/**
 * Debug log of the task loops, tagged with the caller's class name.
 */
public final class Logger {
    public static void logCommand(Object source, String format, Object... args) {
        Log.d(tag(source), "[command] " + String.format(format, args));
    }

    public static void logTask(Object source, String format, Object... args) {
        Log.d(tag(source), "[task] " + String.format(format, args));
    }

    private static String tag(Object source) {
        return source == null ? "TransferSdk" : source.getClass().getSimpleName();
    }
}

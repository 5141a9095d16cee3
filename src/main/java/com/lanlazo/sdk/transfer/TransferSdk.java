/*
 * Static entry point of the transfer SDK. init stores the API key in ApiTask and installs a new
 * TransferCore as the shared instance. release shuts down the transfer manager, then the core's
 * main executor and each executor in its array, and finally clears the instance. showDialog opens
 * a SendDialog for a set of URIs. The nested final classes hold int constants for status, level,
 * mode, kind and toggle, and the three interfaces describe a transfer's options, its progress and
 * the callback that reports it.
 */
package com.lanlazo.sdk.transfer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.common.ApiTask;
import com.lanlazo.sdk.transfer.dialog.SendDialog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

public class TransferSdk {
    /**
     * init only overwrites TransferCore.instance, so to replace an existing core, call release
     * first to stop the old core's executors.
     */
    public static void init(Context context, String apiKey) {
        ApiTask.setApiKey(apiKey);
        TransferCore.instance = new TransferCore(context);
    }

    /**
     * Also works when no core exists: the manager is always released, and the executor shutdown
     * and clearing happen only while an instance is present. Clearing the instance last lets a
     * later init start fresh.
     */
    public static void release() {
        com.lanlazo.sdk.transfer.manager.TransferManager.release();

        if (TransferCore.instance != null) {
            TransferCore core = TransferCore.instance;
            TransferCore.shutdown(core.executor);
            ExecutorService[] executors = core.executors;
            for (ExecutorService service : executors) {
                TransferCore.shutdown(service);
            }
            TransferCore.instance = null;
        }
    }

    /**
     * Plain int constants starting at 1. VALUES is private, and unlike Toggle this class has no
     * accessor for it.
     */
    public static final class Status {
        public static final int IDLE = 1;
        public static final int RUNNING = 2;
        public static final int DONE = 3;
        private static final int[] VALUES = new int[]{IDLE, RUNNING, DONE};

        protected Status() {

        }
    }

    public static final class Level {
        public static final int LOW = 1;
        public static final int MEDIUM = 2;
        public static final int HIGH = 3;
        public static final int MAX = 4;
        private static final int[] VALUES = new int[]{LOW, MEDIUM, HIGH, MAX};

        protected Level() {

        }
    }

    public static final class Mode {
        public static final int ONE = 1;
        public static final int TWO = 2;
        private static final int[] VALUES = new int[]{ONE, TWO};

        protected Mode() {

        }
    }

    public static final class Kind {
        public static final int ALPHA = 1;
        public static final int BETA = 2;
        public static final int GAMMA = 3;
        private static final int[] VALUES = new int[]{ALPHA, BETA, GAMMA};

        protected Kind() {

        }
    }

    public static final class Toggle {
        public static final int ON = 1;
        public static final int OFF = 2;
        private static final int[] VALUES = new int[]{ON, OFF};

        /**
         * Returns a copy, so a caller that edits the returned array leaves the shared VALUES
         * unchanged.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected Toggle() {

        }
    }

    public interface TransferOptions {
        File getFile();
        String getDescription();
        String getTitle();
        String getDeviceKey();
        int getStatus();
        int getIconResId();
        int getLabelResId();
        Integer getTag();
        Bitmap getThumbnail();
        Pattern getPattern();
        long getSize();
    }

    public interface ProgressSource {
        int getProgress();
    }

    /**
     * Gets the ProgressSource so the listener can read the current progress through getProgress.
     */
    public interface ResultListener {
        void onResult(ProgressSource source);
    }

    /**
     * Returns null and shows nothing when context is null; otherwise it returns the dialog already
     * showing. The dismiss listener is set only when non-null. The listener and uris are stored on
     * the dialog before show(), so both are in place when it appears.
     */
    public static DialogInterface showDialog(Context context, Uri[] uris, DialogInterface.OnDismissListener onDismiss, com.lanlazo.sdk.transfer.TransferSdk.ResultListener listener) {
        SendDialog dialog = null;

        if(context != null) {
            dialog = new SendDialog(context, R.style.SdkTheme_Dialog);

            if (onDismiss != null) {
                dialog.setOnDismissListener(onDismiss);
            }

            dialog.statusListener = listener;
            dialog.uris = uris;

            dialog.show();
        }

        return dialog;
    }
}

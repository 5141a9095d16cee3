/*
 * Holds the SDK's process-wide state in one ContextWrapper singleton. initialize builds it once
 * from the given context, sets DeviceConfig.version and attaches it to ServiceBase. release
 * detaches it and clears the singleton, after which getInstance returns null until the next
 * initialize. The instance owns the transfer options, transfer manager, store, device manager and
 * notification manager. TransferStore reads profileManager from it when it starts, so initialize
 * must come first. SdkState answers the options interface from its own fields and from the outer
 * iconSize.
 */
package com.lanlazo.sdk.transfer.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.lanlazo.common.core.device.DeviceConfig;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.SdkConfig;
import com.lanlazo.sdk.transfer.manager.base.ServiceBase;
import com.lanlazo.sdk.transfer.util.ImageCache;

import java.io.File;
import java.util.regex.Pattern;

public class TransferSdk extends ContextWrapper {
    /**
     * SdkState is an inner class whose deviceKey initializer calls getContentResolver on this
     * wrapper. Field initializers run after super(context), so the wrapped context is already set
     * when that happens.
     */
    public SdkConfig.TransferOptions settings = new SdkState();
    public SdkTransferManager transferManager = new SdkTransferManager();

    private ImageCache.BitmapLruCache sessionCache;

    private static TransferSdk instance;
    private static int defaultSize = 20;
    public SdkNotificationManager notificationManager;

    public TransferStore transferStore;
    public DeviceManager profileManager;

    /**
     * ON gives SdkTheme_NoActionBar, OFF gives SdkTheme_NoActionBar_Dark, and any other value
     * falls back to SdkTheme. With the default themeMode of ON, this returns SdkTheme_NoActionBar.
     */
    public int getThemeResId() {
        Integer resId = null;
        switch (themeMode) {
            case SdkConfig.Toggle.ON: {
                resId = R.style.SdkTheme_NoActionBar;
                break;
            }
            case SdkConfig.Toggle.OFF: {
                resId = R.style.SdkTheme_NoActionBar_Dark;
                break;
            }
        }
        return resId == null ? R.style.SdkTheme : resId;
    }

    private int themeMode = SdkConfig.Toggle.ON;
    /**
     * SdkState returns this value from both getIconResId and getStatus, reading it afresh on each
     * call.
     */
    private int iconSize = SdkConfig.Status.DONE;

    public static void initialize(Context context) {
        // Only the first call builds the instance. Later calls ignore their context until release
        // has run.
        if (instance == null) {
            instance = new TransferSdk(context);

            DeviceConfig.version = "1.0";
            // Attached only after construction and after the version is set, so ServiceBase
            // receives a fully built instance.
            ServiceBase.attachContext(instance);
        }
    }

    public static void release() {
        if (instance != null) {
            // Detaches from ServiceBase before the static reference and the cache are cleared. A
            // later initialize then builds a new instance with new managers.
            ServiceBase.detachContext();

            instance.sessionCache = null;
            instance = null;
        }
    }

    private TransferSdk(Context context) {
        super(context);

        // Device history recording is switched on for the transfer manager before any other part
        // is created.
        transferManager.historyOptions.add(SdkTransferManager.HistoryOption.RECORD_DEVICE_HISTORY);
        transferStore = new TransferStore();
        profileManager = new DeviceManager();
        String.format("%s/profile_cache", SdkConfig.class.getPackage().getName());
        // transferManager is set by a field initializer, so its settingsProvider already exists
        // when the device manager is linked to it here.
        profileManager.session = transferManager.settingsProvider;
        notificationManager = new SdkNotificationManager();
    }

    public static TransferSdk getInstance() {
        return instance;
    }

    /**
     * Opens the store listing through the market: scheme. If no activity can handle that intent,
     * it opens the web page instead; a failure of this second start is not caught.
     */
    public static void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.transferapp")));
        } catch (android.content.ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.transferapp")));
        }
    }

    private final class SdkState implements SdkConfig.TransferOptions {
        /**
         * Returned by getLabelResId.
         */
        private int mode = SdkConfig.Mode.ONE;
        private File file;
        private String title;
        private String subtitle;
        private Bitmap icon;
        private Pattern filter;
        /**
         * Returned by getSize, and starts at 0.
         */
        private long timeout = 0;
        private Integer notificationId;
        // This install's identity with the servers: the Android id, the same across restarts.
        private String deviceKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        @Override
        public final Pattern getPattern() {
            return filter;
        }

        @Override
        public final long getSize() {
            return timeout;
        }

        @Override
        public final String getTitle() {
            return title;
        }

        @Override
        public final Bitmap getThumbnail() {
            return icon;
        }

        @Override
        public final Integer getTag() {
            return notificationId;
        }

        @Override
        public final int getIconResId() {
            return iconSize;
        }

        @Override
        public final int getLabelResId() {
            return mode;
        }

        @Override
        public final String getDescription() {
            return subtitle;
        }

        @Override
        public final File getFile() {
            return file;
        }

        @Override
        public final String getDeviceKey() {
            return deviceKey;
        }

        @Override
        public final int getStatus() {
            return iconSize;
        }
    }
}

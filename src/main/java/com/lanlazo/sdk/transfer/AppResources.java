package com.lanlazo.sdk.transfer;

import com.lanlazo.android.flipbrowser.R;

/**
 * The SDK's resource ids, taken from the app's R. Each kind is reachable under two names
 * (string/StringResources, layout/LayoutResources, id/IdResources), as the SDK files use both.
 */
public final class AppResources {
    public static class string {
        public static final int button_cancel = R.string.button_cancel;
        public static final int button_ok = R.string.button_ok;
        public static final int how_it_works = R.string.how_it_works;
        public static final int message_cancel_sending = R.string.message_cancel_sending;
        public static final int message_key_expired = R.string.message_key_expired;
        public static final int message_key_time = R.string.message_key_time;
        public static final int sdk_file_max = R.string.sdk_file_max;
        public static final int sdk_invalid_download_path = R.string.sdk_invalid_download_path;
        public static final int sdk_message_invalid_key = R.string.sdk_message_invalid_key;
        public static final int sdk_send_action_failed = R.string.sdk_send_action_failed;
        public static final int sdk_storage_full = R.string.sdk_storage_full;
        public static final int sdk_transfer_error_bypeer = R.string.sdk_transfer_error_bypeer;
        public static final int sdk_transfer_error_with_code = R.string.sdk_transfer_error_with_code;
        public static final int title_how_it_works = R.string.title_how_it_works;
        public static final int title_nearby_devices = R.string.title_nearby_devices;
        public static final int title_recent_devices = R.string.title_recent_devices;
        public static final int title_send_to_device = R.string.title_send_to_device;
        public static final int title_transfer_key = R.string.title_transfer_key;
        public static final int title_trusted_devices = R.string.title_trusted_devices;
        public static final int toast_trusted_device_added = R.string.toast_trusted_device_added;
        public static final int activity_message_cancel_transfer = R.string.activity_message_cancel_transfer;
        public static final int activity_message_delete_item = R.string.activity_message_delete_item;
        public static final int activity_message_trust_device = R.string.activity_message_trust_device;
        public static final int activity_received_key = R.string.activity_received_key;
        public static final int send = R.string.send;
        public static final int receive = R.string.receive;
        public static final int sdk_files_info = R.string.sdk_files_info;
        public static final int canceled = R.string.canceled;
        public static final int completed = R.string.completed;
        public static final int file_count = R.string.file_count;
        public static final int message_push_key = R.string.message_push_key;
        public static final int notification_title_service = R.string.notification_title_service;
        public static final int other_party_canceled = R.string.other_party_canceled;
    }

    public static final class StringResources extends string {
    }

    public static class layout {
        public static final int ts_activity_receive = R.layout.ts_activity_receive;
        public static final int ts_activity_send = R.layout.ts_activity_send;
        public static final int ts_activity_activity = R.layout.ts_activity_activity;
        public static final int ts_item_activity = R.layout.ts_item_activity;
        public static final int ts_fragment_send_to_device = R.layout.ts_fragment_send_to_device;
        public static final int ts_fragment_transfer_key = R.layout.ts_fragment_transfer_key;
        public static final int ts_header_devices = R.layout.ts_header_devices;
        public static final int ts_item_devices = R.layout.ts_item_devices;
        public static final int ts_dialog_generating_key = R.layout.ts_dialog_generating_key;
        public static final int ts_dialog_progress = R.layout.ts_dialog_progress;
        public static final int ts_dialog_result = R.layout.ts_dialog_result;
        public static final int ts_dialog_send = R.layout.ts_dialog_send;
    }

    public static final class LayoutResources extends layout {
    }

    public static class id {
        public static final int action_info = R.id.action_info;
        public static final int buttonDownload = R.id.buttonDownload;
        public static final int cancel = R.id.cancel;
        public static final int container = R.id.container;
        public static final int delete = R.id.delete;
        public static final int editKey = R.id.editKey;
        public static final int keyView = R.id.keyView;
        public static final int layoutError = R.id.layoutError;
        public static final int layoutNoItems = R.id.layoutNoItems;
        public static final int progress = R.id.progress;
        public static final int sendAnywhere = R.id.sendAnywhere;
        public static final int shareLink = R.id.shareLink;
        public static final int tabs = R.id.tabs;
        public static final int textDetail = R.id.textDetail;
        public static final int textDevice = R.id.textDevice;
        public static final int textError = R.id.textError;
        public static final int textHeader = R.id.textHeader;
        public static final int textHelp = R.id.textHelp;
        public static final int textKeyTime = R.id.textKeyTime;
        public static final int textProfile = R.id.textProfile;
        public static final int textTitle = R.id.textTitle;
        public static final int toolbar = R.id.toolbar;
        public static final int waitProgress = R.id.waitProgress;
        public static final int done = R.id.done;
        public static final int markCompleted = R.id.markCompleted;
        public static final int textFileCount = R.id.textFileCount;
        public static final int textFileSize = R.id.textFileSize;
        public static final int textResult = R.id.textResult;
        public static final int textState = R.id.textState;
    }

    public static final class IdResources extends id {
    }

    public static final class style {
        public static final int SdkTheme = R.style.SdkTheme;
        public static final int SdkTheme_Dialog = R.style.SdkTheme_Dialog;
        public static final int SdkTheme_NoActionBar = R.style.SdkTheme_NoActionBar;
        public static final int SdkTheme_NoActionBar_Dark = R.style.SdkTheme_NoActionBar_Dark;
    }

    public static final class attr {
        public static final int sdkImageButtonBack = R.attr.sdkImageButtonBack;
    }

    public static final class menu {
        public static final int menu_transfer = R.menu.menu_transfer;
    }

    public static final class ColorResources {
        public static final int viewHighlight = R.color.viewHighlight;
    }

    public static final class DrawableResources {
        public static final int ic_notification_default = R.drawable.ic_notification_default;
    }
}

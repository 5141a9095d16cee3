/*
 * Starts PermissionSettingActivity in a given permission mode. Each of the three helpers builds
 * the same intent, with NEW_TASK and SINGLE_TOP flags, the mode under "type" and an "incognito"
 * boolean. They differ only in the incognito value and in whether the optional data URI is parsed
 * from a string or passed in as a Uri. A null URL or URI leaves the intent data unset.
 */
package com.lanlazo.kohlrabi.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanlazo.kohlrabi.main.PermissionSettingActivity;

public final class PermissionSettingLauncher {
    private static PermissionSettingLauncher instance = null;

    private PermissionSettingLauncher() { }

    public static PermissionSettingLauncher getInstance() {
        if (instance == null) instance = new PermissionSettingLauncher();
        return instance;
    }

    public static void startIncognitoActivity(Context context, String url, PermissionSettingActivity.PermissionMode permissionMode) {
        Intent intent = new Intent(context, PermissionSettingActivity.class);
        // NEW_TASK lets callers pass a non-Activity context; SINGLE_TOP reuses the activity if it
        // is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The mode is an enum, so it travels as a Serializable extra.
        intent.putExtra("type", permissionMode);
        // Marks the launch as incognito; the other two helpers pass false.
        intent.putExtra("incognito", true);
        if (url != null) {
            // The URL string is parsed as given; it is not checked.
            intent.setData(Uri.parse(url));
        }
        context.startActivity(intent);
    }

    public static void startNormalActivity(Context context, String url, PermissionSettingActivity.PermissionMode permissionMode) {
        Intent intent = new Intent(context, PermissionSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", permissionMode);
        intent.putExtra("incognito", false);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        context.startActivity(intent);
    }

    /**
     * Same as startNormalActivity, but it takes a Uri that is already built, so no parsing is
     * done.
     */
    public static void startActivityWithUri(Context context, Uri uri, PermissionSettingActivity.PermissionMode permissionMode) {
        Intent intent = new Intent(context, PermissionSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", permissionMode);
        intent.putExtra("incognito", false);
        if (uri != null) {
            intent.setData(uri);
        }
        context.startActivity(intent);
    }
}

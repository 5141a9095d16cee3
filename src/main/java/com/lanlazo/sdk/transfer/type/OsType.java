/*
 * Lists platform kinds, parses them leniently from text, and groups the web-like ones.
 */
package com.lanlazo.sdk.transfer.type;

import android.text.TextUtils;

public enum OsType {
    Unknown, Android, iOS, WindowsPhone, Web, Windows, OSX, Linux, Share24Server, ExternalLink;

    public static OsType defaultOs = Android;
    public static OsType defaultDesktopOs = Windows;
    public static OsType defaultMacOs = OSX;

    public static OsType parse(String s) {
        OsType result = Unknown;

        try {
            // Null or empty text returns Unknown, and an exact constant name matches directly.
            if(!TextUtils.isEmpty(s)) {
                result = Enum.valueOf(OsType.class,s);
            }
        } catch(Exception e) {
            // When the exact match throws, case is ignored and spaces and underscores are removed:
            // "Windows_Phone" becomes "windowsphone" and matches WindowsPhone. Text matching
            // nothing stays Unknown.
            String t = s.toLowerCase().replace(" ", "").replace("_", "");
            for(OsType os : values()) {
                if(os.toString().toLowerCase().equals(t)) {
                    result = os;
                    break;
                }
            }
        }

        return result;
    }

    public final boolean isWeb() {
        // Web, Share24Server and ExternalLink count as web, and every other constant, Unknown
        // included, does not.
        switch (this) {
            case Web:
            case Share24Server:
            case ExternalLink:
                return true;
            default:
                return false;
        }
    }
}

/*
 * Holds one device as described by a server JSON object, and can download its profile image while
 * being built. Fields missing from the JSON stay null, or false for hasPushId. equals compares
 * every field and compares the image by content.
 */
package com.lanlazo.common;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

import com.lanlazo.util.NetworkUtils;

public final class DeviceInfo {
    public DeviceInfo(JSONObject response, boolean fetchProfile) {
        String profileUrl = response.optString("profile_url", null);
        byte[] profileImage = null;

        // Downloads only when the caller asks and the JSON has profile_url; the call blocks the
        // constructing thread until the download ends.
        if (fetchProfile && profileUrl != null) {
            try {
                profileImage = NetworkUtils.download(new URL(profileUrl));
            } catch (IOException e) {
                // keep the profile image empty on failure
            }
        }

        String profileName = response.optString("profile_name", null);
        String deviceName = response.optString("device_name", null);
        String deviceId = response.optString("device_id", null);
        String osType = response.optString("os_type", null);
        boolean hasPushId = response.optBoolean("has_pushid", false);

        this.profileName = profileName;
        this.profileImage = profileImage;
        this.profileUrl = profileUrl;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.osType = osType;
        this.hasPushId = hasPushId;
    }

    /**
     * Leaves every field null or false, for callers that fill the public fields themselves.
     */
    public DeviceInfo() {
    }

    public String profileName;

    private String profileUrl;
    public String deviceName;
    public String deviceId;
    public String osType;
    public boolean hasPushId;
    private byte[] profileImage;

    /**
     * Equal only when all seven fields match; Arrays.equals lets two separate image arrays with
     * the same bytes compare equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof DeviceInfo))
            return false;
        else {
            return profileName.equals(((DeviceInfo) o).profileName)
                    && Arrays.equals(profileImage, ((DeviceInfo) o).profileImage)
                    && profileUrl.equals(((DeviceInfo) o).profileUrl)
                    && deviceName.equals(((DeviceInfo) o).deviceName)
                    && deviceId.equals(((DeviceInfo) o).deviceId)
                    && osType.equals(((DeviceInfo) o).osType)
                    && hasPushId == ((DeviceInfo) o).hasPushId;
        }
    }
}

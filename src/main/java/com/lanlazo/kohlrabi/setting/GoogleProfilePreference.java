/*
 * Shows the signed-in Google profile as a preference row: picture and display name from the Plus
 * People API through the client held by DriveSyncManager, plus the date and time of the last sync
 * read from AppSettings. A sign-out button disconnects that client, clears the stored login
 * permission, deletes the legacy bookmark database and then notifies signOutCallback.
 */
package com.lanlazo.kohlrabi.setting;

import android.content.Context;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.db.LegacyBookmarkHelper;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.DriveSyncManager;
import com.lanlazo.kohlrabi.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public final class GoogleProfilePreference extends Preference {
    /**
     * Called without a null check when sign-out is pressed, so it must be set before the view is
     * used.
     */
    SignOutCallback signOutCallback = null;
    private FrameLayout rootLayout;

    public GoogleProfilePreference(Context context) {
        super(context);
    }

    protected final View onCreateView(ViewGroup viewGroup) {
        rootLayout = (FrameLayout) ((LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preference_google_profile, null);

        DriveSyncManager syncManager = DriveSyncManager.getInstance();

        // With no current person, picture and name keep whatever the layout shows.
        Person person = Plus.PeopleApi.getCurrentPerson(syncManager.driveClient);
        String value;
        if (person != null) {
            if (person.getImage() != null && person.getImage().getUrl() != null) {
                value = person.getImage().getUrl();
                ImageView iv_profile = (ImageView) rootLayout.findViewById(R.id.iv_profile);
                // The last two characters are dropped whatever they are, e.g. a URL ending in "50"
                // comes out ending in "64"; Glide then crops the loaded image to a circle.
                if (value != null) {
                    // Replace the trailing size in the image URL with 64
                    Glide.with(getContext()).load(value.substring(0, value.length() - 2) + "64").bitmapTransform(new CropCircleTransformation(getContext())).into(iv_profile);
                }
            }

            value = person.getDisplayName();
            if (value != null) {
                ((TextView) rootLayout.findViewById(R.id.tv_profile_name)).setText(value);
            }
        }

        ((TextView) rootLayout.findViewById(R.id.tv_last_sync)).setText("Last synced at  " + formatLastSync("yyyy.MM.dd"));
        ((TextView) rootLayout.findViewById(R.id.tv_sync_time)).setText(formatLastSync("HH:mm:ss"));
        ((Button) rootLayout.findViewById(R.id.btn_sign_out)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DriveSyncManager syncManager = DriveSyncManager.getInstance();
                // clearDefaultAccountAndReconnect runs before disconnect so the stored account
                // choice is cleared while the client is still connected.
                syncManager.driveClient.clearDefaultAccountAndReconnect();
                syncManager.driveClient.disconnect();
                AppSettings.getInstance().putBoolean("googleLoginPermission", false);
                (new LegacyBookmarkHelper()).deleteLegacyDatabase(syncManager.context);
                signOutCallback.onSignOut();
            }
        });
        return rootLayout;
    }

    /**
     * With no "lastSync" stored, the current time is shown. Formatting uses the default locale and
     * time zone.
     */
    private static String formatLastSync(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Each call reads lastSync again, so the date line and the time line come from separate
        // reads.
        long lastSync = AppSettings.getInstance().getLong("lastSync", TimeUtil.getInstance().getTimeMillis());
        return format.format(new Date(lastSync));
    }

    /**
     * Implemented by the owner of the preference to react once the sign-out steps have all run.
     */
    public interface SignOutCallback {
        void onSignOut();
    }
}

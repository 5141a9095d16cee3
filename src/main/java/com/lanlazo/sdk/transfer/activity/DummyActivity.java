/*
 * Activity with no layout: onCreate calls super first, as Android requires, then finish, so it
 * never shows any content.
 */
package com.lanlazo.sdk.transfer.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of a notification tap for transfers without a screen of their own: it brings the app
 * forward and closes at once.
 */
public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

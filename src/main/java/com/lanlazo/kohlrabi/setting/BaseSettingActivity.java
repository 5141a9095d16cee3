/*
 * Subclasses pass their title up through a constructor with no arguments, because the system
 * creates activities itself. setUpContent runs on each onCreate, after the title and action bar
 * are set.
 */
package com.lanlazo.kohlrabi.setting;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

/**
 * A settings screen built in code. The title given by the subclass is shown in the action bar
 * with an up arrow that closes the screen; setUpContent builds the preferences in onCreate.
 */
public abstract class BaseSettingActivity extends PreferenceActivity {
    private final String title;

    public BaseSettingActivity(String title) {
        this.title = title;
    }

    protected abstract void setUpContent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
        ActionBar actionBar = getActionBar();
        // Themes without an action bar return null, and then the up arrow is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setUpContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow; every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

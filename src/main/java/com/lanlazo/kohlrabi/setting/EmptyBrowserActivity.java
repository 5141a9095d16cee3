/*
 * Empty Activity subclass that adds nothing to the platform Activity.
 */
package com.lanlazo.kohlrabi.setting;

import android.app.Activity;

public class EmptyBrowserActivity extends Activity {

}

/*
 * Checks RedirectUrlDialog's validation. An entry reaches the BrowserPickedListener only when it
 * is a valid URL that is not already in the saved redirect list. Otherwise the error area shows
 * the matching message and the listener is never called. enter opens a new
 * FallbackBrowserActivity, shows the dialog, types the URL and presses OK. withText finds that
 * button by its label.
 */
package com.lanlazo.kohlrabi.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedirectUrlDialogTest {
    /**
     * Last URL the listener received. It stays null while every entry so far has been refused.
     * JUnit creates a new test instance per test, so it starts null in each test.
     */
    private String entered = null;

    /**
     * Depth-first search that returns the first TextView (buttons included) whose text equals
     * text, or null if none does. contentEquals compares characters, so styled text matches as
     * well.
     */
    static TextView withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private RedirectUrlDialog enter(String url) {
        FallbackBrowserActivity activity = Robolectric.buildActivity(FallbackBrowserActivity.class).setup().get();
        RedirectUrlDialog dialog = new RedirectUrlDialog(activity, new RedirectUrlDialog.BrowserPickedListener() {
            @Override
            public void onUrlEntered(String url) {
                entered = url;
            }
        });
        dialog.show();
        dialog.urlInput.setText(url);
        withText(dialog.dialog.getWindow().getDecorView(), MainApplication.getInstance().getString(R.string.redirect_popup_ok)).performClick();
        return dialog;
    }

    @Test
    public void anInvalidUrlShowsTheErrorAndIsNotTaken() {
        RedirectUrlDialog dialog = enter("foo");

        // An entry without a scheme or host, such as "foo", makes the error area visible with the
        // invalid-URL message.
        assertEquals(View.VISIBLE, dialog.errorLayout.getVisibility());
        assertEquals(MainApplication.getInstance().getString(R.string.redirect_popup_invalid_url), dialog.errorView.getText().toString());
        assertNull(entered);
    }

    @Test
    public void aUrlAlreadyListedIsRefused() {
        AppSettings.getInstance().saveRedirectUrls(new String[]{"http://a.example"});
        RedirectUrlDialog dialog = enter("http://a.example");

        assertEquals(MainApplication.getInstance().getString(R.string.redirect_popup_exist_url), dialog.errorView.getText().toString());
        assertNull(entered);

        // A different URL in a new dialog is accepted and reaches the listener. This shows the
        // earlier refusal came from the duplicate check.
        enter("http://b.example");
        assertEquals("http://b.example", entered);
    }
}

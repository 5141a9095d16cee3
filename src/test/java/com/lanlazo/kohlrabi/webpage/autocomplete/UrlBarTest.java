/*
 * Checks the URL bar's inline completion and its search. UrlBar writes its completion into the
 * mirror EditText, so the test reads the mirror. Setup saves one history entry under a host
 * starting with "goo" on a fresh database and history cache, so the test can show that history
 * wins over the top sites for the same prefix.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.db.HistoryEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.TimeUtil;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inline completion in the URL bar: history first, then the top sites. */
@RunWith(RobolectricTestRunner.class)
public class UrlBarTest {
    /**
     * The bar writes its completed text and highlight here, so the assertions read this field.
     */
    private EditText mirror;
    private UrlBar urlBar;

    @Before
    public void setUp() throws Exception {
        Singletons.drop(RecordDatabase.class);
        HistoryCache.instance = null;
        RecordDatabase.getInstance().saveHistory(new HistoryEntry("https://www.gooseberry.example/jam", "Jam", null, TimeUtil.getTimeSeconds()));
        mirror = new EditText(MainApplication.getInstance());
        // The mirror must exist before the bar, which is built around it.
        urlBar = new UrlBar(MainApplication.getInstance(), mirror, null);
    }

    @Test
    public void historyIsCompletedBeforeTopSites() {
        urlBar.setText("goo");

        // Typing "goo" completes to the history host and path, with the scheme and www dropped.
        assertEquals("gooseberry.example/jam", mirror.getText().toString());
        Spanned mirrored = mirror.getText();
        BackgroundColorSpan span = mirrored.getSpans(0, mirrored.length(), BackgroundColorSpan.class)[0];
        // The highlight starts after the three typed letters and runs to the end, covering only
        // the part that was filled in.
        assertEquals(3, mirrored.getSpanStart(span));
        assertEquals(mirrored.length(), mirrored.getSpanEnd(span));

        List<UrlSuggestion> suggestions = AutoUrlAdapter.search("goo");
        assertEquals("https://www.gooseberry.example/jam", suggestions.get(0).address);
        assertEquals("Jam", suggestions.get(0).title);
        // search returns history before top sites: the saved page with its title first, then
        // google.com.
        assertEquals("google.com", suggestions.get(1).address);
    }

    @Test
    public void topSiteIsCompletedWithoutHistory() {
        urlBar.setText("yah");

        // With no matching history, "yah" falls through to the top-site list.
        assertEquals("yahoo.com", mirror.getText().toString());
    }
}

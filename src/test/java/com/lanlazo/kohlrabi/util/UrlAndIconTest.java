/*
 * Plain checks on static helpers: a leading www is stripped from the host, http is added to a bare
 * host, and a scheme-less string is not treated as a valid URL. The favicon test parses html with
 * a base URI, so relative hrefs resolve to absolute URLs.
 */
package com.lanlazo.kohlrabi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlAndIconTest {

    @Test
    public void urlHelpers() {
        assertEquals("a.com", UrlUtils.getStrippedHost("https://www.a.com/x"));
        assertEquals("http://a.b", UrlUtils.ensureHttpScheme("a.b"));
        assertFalse(UrlUtils.isValidUrl("a.com"));
    }

    @Test
    public void faviconPrefersTouchIconsAndResolvesAgainstThePage() {
        String html = "<head><link rel='shortcut icon' href='/f.ico'><link rel='apple-touch-icon' href='/i.png'></head>";
        // Both links are present, and the apple-touch-icon wins even though the shortcut icon
        // comes first in the head.
        assertEquals("https://x.org/i.png", FaviconFinder.findIconUrl(Jsoup.parse(html, "https://x.org/")));
        // A head with no icon links gives null.
        assertNull(FaviconFinder.findIconUrl(Jsoup.parse("<head></head>", "https://x.org/")));
    }
}

/*
 * Picks a site icon URL from a parsed jsoup document by checking link rel values in priority
 * order: the precomposed touch icon, then the touch icon, then the shortcut icon. findIconUrl
 * walks that list and returns the first non-empty absolute href that findIconByRel finds in the
 * head, or null when none match.
 */
package com.lanlazo.kohlrabi.util;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

// Finds the URL of the icon (favicon) of a website.
@SuppressWarnings("ALL")
public final class FaviconFinder {

    private static FaviconFinder instance = null;
    public static FaviconFinder getInstance() {
        if (instance == null)
            instance = new FaviconFinder();
        return instance;
    }

    private FaviconFinder() { }

    public static String findIconUrl(Document doc) {
        String result;
        ArrayList<String> filters = new ArrayList<String>();
        filters.add("apple-touch-icon-precomposed");
        filters.add("apple-touch-icon");
        filters.add("shortcut icon");

        // The order matters because the first rel with a usable href wins, so a touch icon is
        // preferred over a shortcut icon when a page declares both.
        for (String str : filters) {
            result = findIconByRel(doc, str);
            if (result != null)
                return result;
        }

        return null;
    }

    private static String findIconByRel(Document doc, String rel) {
        // Find <link rel="rel value"> in the header and return its href value
        Elements heads = doc.head().getElementsByAttributeValue("rel", rel);
        if (heads != null) {
            for (Element head : heads.select("link")) {
                // absUrl resolves the href against the document's base URI and gives an empty
                // string when it cannot, so the empty check skips such links.
                String href = head.absUrl("href");
                if(href != null && !href.isEmpty())
                    return href;
            }
        }
        return null;
    }
}

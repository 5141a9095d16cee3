package com.lanlazo.kohlrabi.webpage.autocomplete;

/**
 * One row of the URL bar's drop-down. address is what gets loaded, url the stripped form that is
 * shown, title the page title (null for top sites). Top sites have no full address, so their
 * stripped url is loaded instead.
 */
public final class UrlSuggestion {
    final String address;
    final String url;
    final String title;
    final boolean fromHistory;

    public UrlSuggestion(String address, String url, String title, boolean fromHistory) {
        this.address = address != null ? address : url;
        this.url = url;
        this.title = title;
        this.fromHistory = fromHistory;
    }
}

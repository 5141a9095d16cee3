package com.lanlazo.kohlrabi.webpage;

/**
 * User actions on a page, each given the url it concerns where one applies.
 */
public interface WebPageActions {
	void onOpenUrl(String url);
	void onDownload(String url);
	void onBack();
	void onReload();
	void onShare(String url);

}

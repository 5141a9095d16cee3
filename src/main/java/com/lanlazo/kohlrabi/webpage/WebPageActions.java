package com.lanlazo.kohlrabi.webpage;

/**
 * Load events of a page for its toolbar, each given the url it concerns where one applies.
 */
public interface WebPageActions {
	void onTitleUpdated(String url);
	void onUrlChanged(String url);
	void onLoadStart();
	void onLoadError();
	void onLoadFinish(String url);

}

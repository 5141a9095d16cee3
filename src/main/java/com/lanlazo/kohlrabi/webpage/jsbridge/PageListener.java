package com.lanlazo.kohlrabi.webpage.jsbridge;

/**
 * Listens to events from PageScript and JsBridge
 */
public interface PageListener {
	/**
	 * Call back when a favicon was found for the page
	 * @param url Current page url
	 */
	void onPageParsed(String url);

	/**
	 * Call back when the video script reports a video
	 * @param url url of the video
	 */
	void onVideoFound(String url);

	/**
	 * Call back on title is found in page
	 * @param url Current page url
	 */
	void onTitleUpdated(String url);
}

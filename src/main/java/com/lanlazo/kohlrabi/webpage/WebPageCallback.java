/*
 * Receives a page's load start and end, title, url and progress changes.
 */
package com.lanlazo.kohlrabi.webpage;

public interface WebPageCallback {
	void onLoadStart();
	void onLoadFinish();
	void onTitleChanged(String title);
	void onUrlChanged(String url);
	void onProgressChanged(float percentage);
}

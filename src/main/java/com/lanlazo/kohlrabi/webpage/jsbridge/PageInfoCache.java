/*
 * Keeps one shared PageInfo per page url, in a single instance created on the first getInstance
 * call. Writers go through obtainPageInfo, which creates and stores an entry when none exists.
 * Readers get null for an unknown or null url rather than an empty entry.
 */
package com.lanlazo.kohlrabi.webpage.jsbridge;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Cache of {@link PageInfo}
 */
public final class PageInfoCache {
	private static PageInfoCache instance = null;
	private Hashtable<String, PageInfo> pageInfos = new Hashtable<>();
	
	private PageInfoCache() {
		super();
	}
	
	public static PageInfoCache getInstance() {
		if (instance == null) instance = new PageInfoCache();
		return instance;
	}
	
	public final PageInfo getPageInfo(String url) {
		// The null check comes first because Hashtable cannot take a null key.
		if (url != null && pageInfos.containsKey(url)) {
			return pageInfos.get(url);
		}
		return null;
	}

	/**
	 * Do the same work as {@link #getPageInfo(String)} if it has a {@link PageInfo} for the specified url.
	 * Otherwise it will create and return new {@link PageInfo}.
	 * @param url Web Page's Url
	 * @return {@link PageInfo} object
     */
	final PageInfo obtainPageInfo(String url) {
		// The map is private and nothing here removes entries, so later callers get this same
		// object and see fields set earlier.
		PageInfo info = getPageInfo(url);
		if (info == null) {
			info = new PageInfo();
			pageInfos.put(url, info);
		}
		return info;
	}

	public final void setFavicon(String url, String favicon) {
		obtainPageInfo(url).favicon = favicon;
	}

	public final ArrayList<String> getVideoIds(String url) {
		PageInfo info = getPageInfo(url);
		return ((info == null) ? null : info.videoIds);
	}

	public final String getFavicon(String url) {
		PageInfo info = getPageInfo(url);
		return ((info == null) ? null : info.favicon);
	}
}

/*
 * A thin layer over RecordDatabase for looking up, saving and removing bookmarks by URL, reached
 * through a lazily created single instance.
 */
package com.lanlazo.kohlrabi.util;

import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfo;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;

/**
 * Bookmarks by URL, kept in RecordDatabase. A saved bookmark takes the title, description and
 * image the page has reported so far (PageInfoCache).
 */
public final class RecordHelper {
	private static RecordHelper instance = null;

	private RecordHelper() {
	}

	public static RecordHelper getInstance() {
		if (instance == null)
			instance = new RecordHelper();
		return instance;
	}

	public final boolean isSaved(String url) {
		return RecordDatabase.getInstance().isBookmarked(url);
	}

	/**
	 * With no cached page info, the title, description and image are all saved as null. The time
	 * is the current time in seconds, and the result is whatever saveBookmark reports.
	 */
	public final boolean saveRecord(String url) {
		PageInfo info = PageInfoCache.getInstance().getPageInfo(url);
		String title = info == null ? null : info.title;
		String description = info == null ? null : info.description;
		String link = info == null ? null : info.image;
		return RecordDatabase.getInstance().saveBookmark(new BookmarkEntry(url, title, description, TimeUtil.getTimeSeconds(), link));
	}

	public final void removeRecord(String url) {
		RecordDatabase.getInstance().removeBookmark(url);
	}
}

/*
 * Holds one history row for the list: its database id, URL, title, thumbnail URL and visit time in
 * seconds, plus the matcher passed to the base class.
 */
package com.lanlazo.kohlrabi.record.history;

import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class HistoryItem extends ItemPredicate {
	public String title;
	public String url;
	int historyId;
	String thumbnailUrl;
	long visitedAt;

	public HistoryItem(int rowId, String url, String title, String thumbnailUrl, long visitedAt, Matcher matcher) {
		super(matcher);
		this.historyId = rowId;
		this.url = url;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.visitedAt = visitedAt;
	}
}

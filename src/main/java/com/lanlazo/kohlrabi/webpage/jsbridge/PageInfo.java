/*
 * Holds what was gathered about one page: favicon link, title, preview image, description and
 * embedded video ids.
 */
package com.lanlazo.kohlrabi.webpage.jsbridge;

import java.util.ArrayList;

public final class PageInfo {
	public String favicon = null;
	public String title = null;
	public String image = null;
	public String description = null;
	ArrayList<String> videoIds = null;
}

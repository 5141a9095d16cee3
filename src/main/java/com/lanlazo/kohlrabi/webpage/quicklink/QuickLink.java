/*
 * Mutable holder of a link's URL, display name and icon address; the two-argument form leaves the
 * icon null.
 */
package com.lanlazo.kohlrabi.webpage.quicklink;

public class QuickLink {
	public String url;
	public String name;
	public String iconUrl;

	public QuickLink(String url, String name, String iconUrl) {
		this.url = url;
		this.name = name;
		this.iconUrl = iconUrl;
	}

	public QuickLink(String url, String name) {
		this.url = url;
		this.name = name;
	}
}

/*
 * A lazily created singleton whose first getInstance call seeds ten default links or refreshes
 * their icons, depending on network state and two stored flags. The other methods are static: each
 * loads the whole list stored under "quicklink" in AppSettings, changes it, and saves the whole
 * array back. Background threads fetch pages to find icons and write each one with saveIconUrl,
 * which reloads the current list first. The stored list may be null when nothing has been saved
 * yet, and every reader checks for that.
 */
package com.lanlazo.kohlrabi.webpage.quicklink;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.FaviconFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class QuickLinkManager {
	private final String storageKey = "quicklink";
	private static QuickLinkManager instance = null;
	private QuickLinkManager() {
	}

	/**
	 * Setup runs only on the first call. Online with defaults not yet added, it seeds the defaults
	 * and fetches their icons. Online with defaults added but filePathCheck unset, it replaces
	 * bundled asset icons. Offline with defaults not added, it saves the defaults with no icons.
	 * In every other case it does nothing.
	 */
	public static QuickLinkManager getInstance() {
		if (instance == null) {
			instance = new QuickLinkManager();
			if (isNetworkAvailable()) {
				if (AppSettings.getInstance().getBoolean("addDefaultQuickLink", false)) {
					// filePathCheck is set only after the loop below finishes, so an interrupted
					// refresh is run again on a later first call.
					if (!AppSettings.getInstance().getBoolean("filePathCheck", false)) {
						// Replaces bundled asset icons with the icons found on the sites
						new Thread(new Runnable() {
							@Override
							public void run() {
								QuickLink[] links = getQuickLinks();
								ArrayList<QuickLink> quickLinks;
								if (links != null) {
									quickLinks = new ArrayList<>(Arrays.asList(links));
								} else {
									quickLinks = new ArrayList<>();
								}
								for (QuickLink quickLink : quickLinks) {
									if (quickLink.iconUrl != null && !quickLink.equals("")) {
										// Only bundled icons under the quicklink asset folder are
										// replaced; the shared placeholder quick_default.png is
										// kept as it is.
										if (!quickLink.iconUrl.equals("file:///android_asset/quicklink/quick_default.png") && quickLink.iconUrl.contains("file:///android_asset/quicklink")) {
											// Unlike the dialog's fetch, no timeout is set here,
											// so the thread may wait longer on a slow site.
											Document document = loadDocument(quickLink.url);
											if (document != null) {
												String iconUrl = FaviconFinder.getInstance().findIconUrl(document);
												if (iconUrl == null) {
													iconUrl = quickLink.url + "/favicon.ico";
												}
												quickLink.iconUrl = iconUrl;
												// Each icon is stored as soon as it is found, so
												// icons found so far stay stored even if the thread
												// ends early.
												saveIconUrl(quickLink.url, iconUrl);
											}
										}
									}
								}
								AppSettings.getInstance().putBoolean("filePathCheck", true);
							}
						}).start();
					}
				} else {
					// Online first setup, with the same ten defaults that isDefaultLink checks.
					ArrayList<QuickLink> quickLinks = new ArrayList<>();
					quickLinks.add(new QuickLink("http://google.com", "Google"));
					quickLinks.add(new QuickLink("http://youtube.com", "Youtube"));
					quickLinks.add(new QuickLink("http://facebook.com", "Facebook"));
					quickLinks.add(new QuickLink("http://baidu.com", "Baidu"));
					quickLinks.add(new QuickLink("http://yahoo.com", "Yahoo"));
					quickLinks.add(new QuickLink("http://amazon.com", "Amazon"));
					quickLinks.add(new QuickLink("http://wikipedia.org", "Wikipedia"));
					quickLinks.add(new QuickLink("http://qq.com", "Qq"));
					quickLinks.add(new QuickLink("http://taobao.com", "Taobao"));
					quickLinks.add(new QuickLink("http://live.com", "Live"));
					// The defaults are stored at once, unless an offline first run stored them
					// already; the thread then sets each icon in what is stored.
					if (getQuickLinks() == null) {
						saveQuickLinks(quickLinks.toArray(new QuickLink[0]));
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < quickLinks.size(); i++) {
								Document document = loadDocument(quickLinks.get(i).url);
								String iconUrl;
								if (document == null) {
									iconUrl = quickLinks.get(i).url + "/favicon.ico";
								} else {
									iconUrl = FaviconFinder.getInstance().findIconUrl(document);
									if (iconUrl == null) {
										iconUrl = quickLinks.get(i).url + "/favicon.ico";
									}
								}
								quickLinks.get(i).iconUrl = iconUrl;
								saveIconUrl(quickLinks.get(i).url, iconUrl);
							}
						}
					}).start();
					// Both flags are set as soon as the thread starts, not when it ends, so a
					// later first call does not seed again while icons are still being fetched.
					AppSettings.getInstance().putBoolean("addDefaultQuickLink", true);
					AppSettings.getInstance().putBoolean("filePathCheck", true);
				}
			} else if (!AppSettings.getInstance().getBoolean("addDefaultQuickLink", false)) {
				ArrayList<QuickLink> quickLinks = new ArrayList<>();
				quickLinks.add(new QuickLink("http://google.com", "Google"));
				quickLinks.add(new QuickLink("http://youtube.com", "Youtube"));
				quickLinks.add(new QuickLink("http://facebook.com", "Facebook"));
				quickLinks.add(new QuickLink("http://baidu.com", "Baidu"));
				quickLinks.add(new QuickLink("http://yahoo.com", "Yahoo"));
				quickLinks.add(new QuickLink("http://amazon.com", "Amazon"));
				quickLinks.add(new QuickLink("http://wikipedia.org", "Wikipedia"));
				quickLinks.add(new QuickLink("http://qq.com", "Qq"));
				quickLinks.add(new QuickLink("http://taobao.com", "Taobao"));
				quickLinks.add(new QuickLink("http://live.com", "Live"));
				// The offline defaults are saved with null icon URLs. addDefaultQuickLink stays
				// false, so the next first call with network fetches their icons.
				saveQuickLinks(quickLinks.toArray(new QuickLink[0]));
			}
		}
		return instance;
	}

	/**
	 * Wi-Fi is checked first, then mobile, and CONNECTING counts as available. A
	 * NullPointerException, as when the device lacks one of these network types, gives false.
	 */
	private static boolean isNetworkAvailable() {
		boolean isAvailable = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) MainApplication.getInstance().getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				isAvailable = true;
			} else {
				NetworkInfo.State mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
					isAvailable = true;
				}
			}
		} catch (NullPointerException e) {

		}
		return isAvailable;
	}

	/**
	 * Blocks until the page loads. Any exception gives null.
	 */
	static Document loadDocument(String url) {
		org.jsoup.nodes.Document doc = null;
		try {
			doc = Jsoup.connect(url).get();
		} catch (Exception e) {
		}
		return doc;
	}

	/**
	 * Example: [A, B, C] with from 0 and to 2 removes A to give [B, C], then inserts it at 2 to
	 * give [B, C, A]. Both indices must be below the list size; otherwise nothing is saved.
	 */
	public static void moveQuickLink(int from, int to) {
		QuickLink[] links = AppSettings.getInstance().loadQuickLinks("quicklink");
		if (links != null) {
			final ArrayList<QuickLink> quickLinks = new ArrayList<>(Arrays.asList(links));
			if (quickLinks.size() > from && quickLinks.size() > to) {
				final QuickLink quickLink = quickLinks.get(from);
				quickLinks.remove(from);
				quickLinks.add(to, quickLink);
				AppSettings.getInstance().saveQuickLinks("quicklink", quickLinks.toArray(new QuickLink[0]));
			}
		}
	}

	/**
	 * Returns null when nothing has been stored under the key.
	 */
	public static QuickLink[] getQuickLinks() {
		return AppSettings.getInstance().loadQuickLinks("quicklink");
	}

	/**
	 * Exact string match against the ten seeded URLs, so a trailing slash or another scheme gives
	 * false.
	 */
	public static boolean isDefaultLink(String url) {
		ArrayList<QuickLink> quickLinks = new ArrayList<>();
		quickLinks.add(new QuickLink("http://google.com", "Google"));
		quickLinks.add(new QuickLink("http://youtube.com", "Youtube"));
		quickLinks.add(new QuickLink("http://facebook.com", "Facebook"));
		quickLinks.add(new QuickLink("http://baidu.com", "Baidu"));
		quickLinks.add(new QuickLink("http://yahoo.com", "Yahoo"));
		quickLinks.add(new QuickLink("http://amazon.com", "Amazon"));
		quickLinks.add(new QuickLink("http://wikipedia.org", "Wikipedia"));
		quickLinks.add(new QuickLink("http://qq.com", "Qq"));
		quickLinks.add(new QuickLink("http://taobao.com", "Taobao"));
		quickLinks.add(new QuickLink("http://live.com", "Live"));
		for (QuickLink quickLink : quickLinks) {
			if (quickLink.url.equals(url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first link with an equal URL is removed. When its icon is not a bundled asset, the
	 * path part of the icon URI is treated as a local file and deleted if it exists.
	 */
	public static void removeQuickLink(String url) {
		QuickLink[] links = AppSettings.getInstance().loadQuickLinks("quicklink");
		if (links != null) {
			ArrayList<QuickLink> quickLinks = new ArrayList<>(Arrays.asList(links));
			Iterator<QuickLink> iterator = quickLinks.iterator();
			int index = 0;
			boolean has = false;
			while (iterator.hasNext())
			{
				if (iterator.next().url.equals(url))
				{
					has = true;
					break;
				}
				++index;
			}

			if (has)
			{
				QuickLink quickLink = quickLinks.remove(index);
				if (quickLink.iconUrl != null && !quickLink.iconUrl.toLowerCase().contains("file:///android_asset")) {
					File file = new File(Uri.parse(quickLink.iconUrl).getPath());
					if (file.exists()) {
						file.delete();
					}
				}
				AppSettings.getInstance().saveQuickLinks("quicklink", quickLinks.toArray(new QuickLink[0]));
			}
		}
	}

	/**
	 * Exact URL match; an absent stored list counts as having no links.
	 */
	public static boolean hasQuickLink(String url) {
		QuickLink[] links = AppSettings.getInstance().loadQuickLinks("quicklink");
		if (links != null) {
			for (QuickLink l : links)
			{
				if (l.url.equals(url))
				{
					return true;
				}
			}

			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets the icon of the stored links with this url in the list as it is stored now, so that
	 * links added, removed or moved meanwhile are kept.
	 */
	static void saveIconUrl(String url, String iconUrl) {
		QuickLink[] links = getQuickLinks();
		if (links != null) {
			for (QuickLink link : links) {
				if (link.url.equals(url)) {
					link.iconUrl = iconUrl;
				}
			}
			// The list is saved even when no link matched, which rewrites it unchanged.
			saveQuickLinks(links);
		}
	}

	/**
	 * Replaces the whole stored list with this array, including its order.
	 */
	public static void saveQuickLinks(QuickLink[] quickLinks) {
		AppSettings.getInstance().saveQuickLinks("quicklink", quickLinks);
	}
}

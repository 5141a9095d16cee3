/*
 * Wires a WebView to native code: the constructor registers two JavaScript bridges, "kohlrabi" for
 * page data, quick-link tiles, sharing and option pickers, and "video" for found videos. Calls
 * from the page arrive on the bridge thread, so work that touches views or dialogs is posted to
 * the WebView or to a Handler. Results for the PageListener go through Handlers created along with
 * the controller. fetchHtml and fetchYouTube fill the shared PageInfoCache, initQuickLink draws
 * tiles by calling page functions through javascript: urls, and shownQuickLinks keeps the tile
 * order that changePosTile and removeTile depend on.
 */
package com.lanlazo.kohlrabi.webpage.jsbridge;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.db.SiteEntry;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ClipboardHelper;
import com.lanlazo.kohlrabi.util.FaviconFinder;
import com.lanlazo.kohlrabi.util.RecordHelper;
import com.lanlazo.kohlrabi.util.ShareLauncher;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.webpage.quicklink.AddQuickLinkDialog;
import com.lanlazo.kohlrabi.webpage.quicklink.QuickLink;
import com.lanlazo.kohlrabi.webpage.quicklink.QuickLinkManager;
import com.lanlazo.kohlrabi.webpage.share.ShareAppPopup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Controller for web page
 */
public final class WebPageController {
	public WebView webView = null;
	PageListener listener = null;
	/**
	 * Bound to the looper of the thread that builds the controller; fetchSelect posts its dialog
	 * here.
	 */
	Handler handler = null;
	/**
	 * Written only by the page through changeMovable.
	 */
	public boolean movable = false;
	/**
	 * When true, fetchHtml still caches the favicon but does not write it to the FAVICON table.
	 */
	boolean incognito;
	
	public WebPageController(WebView webView, boolean isIncognito, PageListener listener) {
		super();
		this.webView = webView;
		// The no-arg Handler constructors here, and in both bridges built on the next lines, need
		// a looper on the current thread, so the controller must be built on such a thread,
		// normally the UI thread.
		this.handler = new Handler();
		this.webView.addJavascriptInterface(new PageJsBridge(), "kohlrabi");
		this.webView.addJavascriptInterface(new VideoBridge(), "video");
		this.listener = listener;
		this.incognito = isIncognito;
	}
	
	/**
	 * Reads assets/pagescripts/<name>.js and returns its text, or null if the asset cannot be
	 * opened or read.
	 */
	public static String loadScript(String name) {
		try {
			AssetManager assets = MainApplication.getInstance().getResources().getAssets();
			InputStream is = assets.open("pagescripts/" + name +".js");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String line = null;
			// readLine drops line terminators and none are added back, so the script comes back as
			// one line.
			while((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			is.close();

			return builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Escapes a value so that it can be placed inside a quoted JavaScript string literal
	 * of a "javascript:" url.
	 */
	private static String escapeJs(String value) {
		// Callers wrap the result in quotes, so a null value reaches the page as the string
		// 'null'.
		if (value == null) return "null";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
					|| c == 0x2028 || c == 0x2029) {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * JavaScript bridge registered as "video".
	 */
	public final class VideoBridge {
		/**
		 * Log calls from the page are accepted and discarded.
		 */
		@JavascriptInterface
		public final void JavascriptLog(String log) {
		}

		/**
		 * Runs on the bridge thread; the url is handed to a Handler so onVideoFound is delivered
		 * on the looper thread instead.
		 */
		@JavascriptInterface
		public final void getVideo(String url) {
			Bundle data = new Bundle();
			data.putString("url", url);
			// This is VideoBridge's own handler field, which shadows the controller's handler.
			Message msg = handler.obtainMessage();
			msg.setData(data);
			handler.sendMessage(msg);
		}

		/**
		 * Created when the controller constructs VideoBridge, so it runs on the controller's
		 * thread; a null url or missing listener is ignored.
		 */
		private Handler handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				String url = msg.getData().getString("url");
				if (url != null && listener != null) {
					listener.onVideoFound(url);
				}
			}
		};
	}

	/**
	 * JavaScript bridge registered as "kohlrabi".
	 * Mostly for communicate between native Java class and HTML Page.
	 */
	final class PageJsBridge {
		// The URLs of the quick-link tiles the page shows, in its order: the page moves tiles by
		// these positions, and hidden default links are not among them.
		private final List<String> shownQuickLinks = new ArrayList<>();

		@JavascriptInterface
		public final void JavascriptLog(String log) {
		}
		
		/**
		 * WebView methods must run on its UI thread, so the reload is posted rather than called
		 * from the bridge thread.
		 */
		@JavascriptInterface
		public final void reload() {
			if (webView != null) {
				webView.post(new Runnable() {
					@Override
					public final void run() {
						webView.reload();
					}
				});
			}
		}

		/**
		 * Delivers onPageParsed on the looper thread after fetchHtml has stored a favicon.
		 */
		private Handler urlHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				String url = msg.getData().getString("url");
				if (url != null && listener != null) {
					listener.onPageParsed(url);
				}
			}
		};

		/**
		 * Refreshes the bookmark entry for a url after fetchHtml has saved its record.
		 */
		private Handler historyHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				String url = msg.getData().getString("url");
				if (url != null) {
					BookmarkManager.getInstance().updateItem(url);
				}
			}
		};

		/**
		 * The title is stored in the cache on this thread before the listener is told, so
		 * onTitleUpdated can read it from PageInfoCache.
		 */
		private Handler titleHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				String title = msg.getData().getString("title");
				if (title != null) {
					String url = msg.getData().getString("url");
					if (url != null) {
						PageInfoCache.getInstance().obtainPageInfo(url).title = title;
						if (listener != null) {
							listener.onTitleUpdated(url);
						}
					}
				}
			}
		};

		/**
		 * Rebuilds every tile on the UI thread: top sites first, then quick links, then the add
		 * tile last. Nothing is drawn when there are no quick links.
		 */
		@JavascriptInterface
		public final void initQuickLink() {
			webView.post(new Runnable() {
				@Override
				public void run() {
					QuickLink[] quickLinks = QuickLinkManager.getInstance().getQuickLinks();
					if (quickLinks != null) {
						// The page's add tile is removed and shownQuickLinks reset before tiles
						// are appended, so a repeat call rebuilds the list from scratch.
						webView.loadUrl("javascript:removeAddTiles()");
						shownQuickLinks.clear();
						List<SiteEntry> topSites = RecordDatabase.getInstance().getTopSites();
						// Top sites count toward the limit that gates default quick links below.
						int tileCount = topSites.size();

						// Add Top Sites
						for (SiteEntry site : topSites) {
							String title = site.title;
							// A missing title or one containing an apostrophe is replaced by the
							// url without its web prefix.
							if (title == null || title.contains("'")) {
								title = UrlUtils.getInstance().stripWebPrefix(site.url);
							}
							webView.loadUrl("javascript:addTopTile('" + escapeJs(site.url) + "', '" + escapeJs(title) + "', '" + escapeJs(site.link) + "')");
						}

						// Add Quick Links; default links are only added while fewer than 20 tiles are shown
						for (QuickLink item : quickLinks) {
							String name = item.name;
							// A name with an apostrophe is shown as a single space.
							if (name == null || name.contains("'")) name = " ";
							boolean shouldAdd = false;
							// User-added links are always shown and do not raise tileCount;
							// default links are shown only while tileCount is under 20 and no top
							// site already has a link equal to the link's icon url.
							if (!QuickLinkManager.getInstance().isDefaultLink(item.url)) {
								shouldAdd = true;
							} else if (tileCount < 20) {
								// Check for duplication with previous top sites
								boolean isDuplicated = false;
								for (SiteEntry site : topSites) {
									if (site.link != null && item.iconUrl != null && site.link.equals(item.iconUrl)) {
										isDuplicated = true;
										break;
									}
								}
								if (isDuplicated == false) {
									shouldAdd = true;
									// For example, with 18 top sites only the first two default
									// links that are not duplicates are shown; the rest are
									// hidden.
									tileCount++;
								}
							}
							if (shouldAdd) {
								// Only quick links enter shownQuickLinks, in the same order as
								// their tiles, so page positions index quick-link tiles only.
								shownQuickLinks.add(item.url);
								webView.loadUrl("javascript:addTile('" + escapeJs(item.url) + "', '" + escapeJs(name) + "', '" + escapeJs(item.iconUrl) + "')");
							}
						}

						// Add "+" button
						webView.loadUrl("javascript:addAddTile()");
					}
				}
			});
		}

		/**
		 * With isSitesOnly the top-site rows for the decoded url's scheme and host are deleted;
		 * otherwise the quick link is removed from storage and from the shown order.
		 */
		@JavascriptInterface
		public final void removeTile(String url, boolean isSitesOnly) {
			if (isSitesOnly) {
				RecordDatabase database = RecordDatabase.getInstance();
				String hostUrl = UrlUtils.getInstance().getHostWithScheme(RecordDatabase.decodeUrl(url));
				SQLiteDatabase wd = database.getWritableDatabase();
				wd.delete("SITE", "URL = ?", new String[]{hostUrl});
			} else {
				QuickLinkManager.getInstance().removeQuickLink(url);
				// List.remove(Object) drops only the first matching url.
				shownQuickLinks.remove(url);
			}
		}

		/**
		 * Maps page positions to stored positions, since hidden default links are in storage but
		 * not on the page. For example, stored [A,B,C,D] with B hidden gives shown [A,C,D]; moving
		 * 0 to 2 calls moveQuickLink(0,3) and leaves shown [C,D,A].
		 */
		@JavascriptInterface
		public final void changePosTile(int from, int to) {
			List<String> stored = new ArrayList<>();
			for (QuickLink link : QuickLinkManager.getInstance().getQuickLinks())
				stored.add(link.url);
			QuickLinkManager.getInstance().moveQuickLink(stored.indexOf(shownQuickLinks.get(from)), stored.indexOf(shownQuickLinks.get(to)));
			// Mirrors the move in the shown list so the next move uses current positions.
			shownQuickLinks.add(to, shownQuickLinks.remove(from));
		}

		@JavascriptInterface
		public final void createTile() {
			// Called on the bridge thread: the dialog is built on the UI thread.
			webView.post(new Runnable() {
				@Override
				public void run() {
					// The favicon download runs on an AsyncTask thread to keep network work off
					// the UI thread; saving and drawing are then posted back to the WebView.
					new AddQuickLinkDialog(webView.getContext(), new AddQuickLinkDialog.AddDialogCallback() {
						@Override
						public final void onSubmit(final String name, final String url, final String faviconUrl) {
							AsyncTask.execute(new Runnable() {
								@Override
								public void run() {
									final String iconUrl = downloadFavicon(faviconUrl);
									getOuter().webView.post(new Runnable() {
										@Override
										public void run() {
											String icon = iconUrl;
											// A failed download falls back to the bundled default
											// icon.
											if (icon == null) icon = "file:///android_asset/quicklink/quick_default.png";
											QuickLinkManager manager = QuickLinkManager.getInstance();
											// A name that already exists is not saved again, but a
											// tile is still drawn.
											if (!manager.hasQuickLink(name)) {
												AppSettings appSettings = AppSettings.getInstance();
												// The stored list under "quicklink" is read,
												// extended at the end and written back whole.
												QuickLink[] items = appSettings.loadQuickLinks("quicklink");
												ArrayList<QuickLink> itemList;
												if (items != null) {
													itemList = new ArrayList<>(Arrays.asList(items));
												} else {
													itemList = new ArrayList<>();
												}
												itemList.add(new QuickLink(name, url, icon));
												AppSettings.getInstance().saveQuickLinks("quicklink", itemList.toArray(new QuickLink[0]));
											}
											// The add tile is removed and re-added after the new
											// tile so it stays last.
											getOuter().webView.loadUrl("javascript:removeAddTiles()");
											shownQuickLinks.add(name);
											getOuter().webView.loadUrl("javascript:addTile('" + escapeJs(name) + "', '" + escapeJs(url) + "', '" + escapeJs(icon) + "')");
											getOuter().webView.loadUrl("javascript:addAddTile()");
										}
									});
								}
							});
						}
					}).show();
				}
			});
		}

		@JavascriptInterface
		public final void getTextCopy(final String text) {
			ClipboardHelper.getInstance().copyText(webView.getContext(), "Copied Text", text);
		}

		@JavascriptInterface
		public final void getShare(final String url) {
			webView.post(new Runnable() {
				@Override
				public final void run() {
					Context context = webView.getContext();
					new ShareAppPopup(context,
							StringResources.getInstance().getString(R.string.share_popup_on_weblink_title),
							ShareAppPopup.ShareTarget.TEXT,
							url, true, new ShareAppPopup.OnAppSelectedListener() {
						@Override
						public final void onAppSelected(ResolveInfo info) {
							ShareLauncher.getInstance().launchTargetIfNeeded(info.activityInfo.packageName, info.activityInfo.name, url, url);
						}
					}).show();
				}
			});
		}

		/**
		 * Inside anonymous classes this is the Runnable, so this gives them the enclosing
		 * controller.
		 */
		final WebPageController getOuter() { return WebPageController.this; }

		/**
		 * Download favicon image from the url (for QuickLink feature)
		 * @param faviconUrl favicon url
		 * @return saved local file url
         */
		static String downloadFavicon(String faviconUrl) {
			String resultUrl = null;
			try {
				URL url = new URL(faviconUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Only the connect step has a 3000 ms limit; reading has no timeout set here.
				connection.setConnectTimeout(3000);
				connection.setUseCaches(false);

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// The file is named from the current time to the second in yyyyMMddHHmmss
					// form, followed by .ico.
					SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					String timeStamp = timeStampFormat.format(Calendar.getInstance().getTime());
					String filename = timeStamp + ".ico";
					File ico = new File(MainApplication.getInstance().getFilesDir(), filename);
					// The streams are closed and the connection is released even when copying
					// fails partway.
					try (FileOutputStream saveImage = new FileOutputStream(ico);
						 InputStream inputStream = connection.getInputStream()) {
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						while ((bytesRead = inputStream.read(buffer)) > 0) {
							saveImage.write(buffer, 0, bytesRead);
						}
					} finally {
						connection.disconnect();
					}
					resultUrl = "file://" + ico.getAbsolutePath();
				} else {
					connection.disconnect();
				}
			} catch (Exception e) {}
			return resultUrl;
		}

		/**
		 * Stores the page's movable flag on the controller's public field.
		 */
		@JavascriptInterface
		public final void changeMovable(boolean value) {
			movable = value;
		}

		/**
		 * Runs on the bridge thread with the page's HTML. It stores the favicon, title,
		 * og:description and og:image under the url, then saves a history record for saved urls.
		 * Listener and bookmark updates go through the Handlers.
		 */
		@JavascriptInterface
		public final void fetchHtml(String html, String url) {
			// Passing the url as base uri lets relative icon links resolve to absolute ones.
			Document doc = Jsoup.parse(html, url);
			if (doc != null) {
				String link = FaviconFinder.getInstance().findIconUrl(doc);
				if (link != null) {
					PageInfoCache cache = PageInfoCache.getInstance();
					// In incognito mode the favicon is only kept in memory.
					if (!incognito) {
						RecordDatabase db = RecordDatabase.getInstance();
						String strippedHost = UrlUtils.getInstance().getStrippedHost(url);
						// Rows are written only when the url yields a non-empty stripped host.
						if (strippedHost != null && !strippedHost.isEmpty()) {
							SQLiteDatabase wd = db.getWritableDatabase();
							ContentValues cv = new ContentValues();
							cv.put("URL", url);
							cv.put("HOST", strippedHost);
							cv.put("LINK", link);
							cv.put("TIME", TimeUtil.getInstance().getTimeMillis());
							wd.insert("FAVICON", null, cv);
						}
					}
					cache.setFavicon(url, link);
					// The listener is told after the cache holds the link, so onPageParsed can
					// read it.
					if (urlHandler != null) {
						Bundle data = new Bundle();
						data.putString("url", url);
						Message msg = urlHandler.obtainMessage();
						msg.setData(data);
						urlHandler.sendMessage(msg);
					}
				}
			}
			// The title is posted rather than stored here; titleHandler writes it to the cache.
			doc = Jsoup.parse(html);
			if (doc != null) {
				String title = doc.title();
				if (title != null && !title.isEmpty() && titleHandler != null) {
					Bundle data = new Bundle();
					data.putString("title", title);
					data.putString("url", url);
					Message msg = titleHandler.obtainMessage();
					msg.setData(data);
					titleHandler.sendMessage(msg);
				}
			}
			doc = Jsoup.parse(html);
			if (doc != null) {
				Elements head = doc.select("head");
				if (head != null) {
					Elements description = head.select("meta[property=og:description]");
					if (description != null) {
						// Elements.attr gives the first match's attribute or an empty string, so a
						// page without the tag stores an empty description.
						String descriptionValue = description.attr("content");
						PageInfoCache cache = PageInfoCache.getInstance();
						cache.obtainPageInfo(url).description = descriptionValue;
					}
				}
			}
			doc = Jsoup.parse(html);
			if (doc != null) {
				Elements head = doc.select("head");
				if (head != null) {
					Elements image = head.select("meta[property=og:image]");
					if (image != null) {
						// As above, a page without og:image stores an empty string.
						String imageUrl = image.attr("content");
						PageInfoCache cache = PageInfoCache.getInstance();
						cache.obtainPageInfo(url).image = imageUrl;
					}
				}
			}

			// Only urls RecordHelper reports as saved are recorded, and the bookmark entry is
			// refreshed only when saveRecord succeeds.
			if (RecordHelper.getInstance().isSaved(url)) {
				if (RecordHelper.getInstance().saveRecord(url)) {
					if (historyHandler != null) {
						Bundle data = new Bundle();
						data.putString("url", url);
						Message msg = historyHandler.obtainMessage();
						msg.setData(data);
						historyHandler.sendMessage(msg);
					}
				}
			}
		}

		/**
		 * Gets a comma-separated list of script urls and keeps the path part after embed/ as a
		 * video id, dropping repeats but keeping first-seen order.
		 */
		@JavascriptInterface
		public final void fetchYouTube(String scripts, String url) {
			ArrayList<String> videoIds = new ArrayList<>();
			String[] scriptArr = scripts.split(",");
			for(String script : scriptArr) {
				String path = getUrlPath(script);
				if (path == null) continue;
				int embedIndex = path.indexOf("embed/");
				if (embedIndex != -1) {
					// For example, a url with path /embed/abc123 yields the id abc123.
					String videoId = path.substring(embedIndex + "embed/".length());
					if (videoId != null && !videoId.isEmpty()) {
						if (!videoIds.contains(videoId)) {
							videoIds.add(videoId);
						}
					}
				}
			}
			// An empty result leaves any earlier cached ids in place.
			if (videoIds.size() > 0) {
				PageInfoCache.getInstance().obtainPageInfo(url).videoIds = videoIds;
			}
		}

		/**
		 * Returns null for a malformed url, which the caller skips.
		 */
		private static String getUrlPath(String urlStr) {
			String path = null;
			try {
				URL url = new URL(urlStr);
				path = url.getPath();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return path;
		}

		/**
		 * Expects a JSON array whose first element is the selected index and whose odd positions
		 * hold option labels; the even positions after the first are skipped.
		 */
		@JavascriptInterface
		public final void fetchSelect(String dataset) {
			if (dataset == null) return;
			// 데이터 셋이 정상적이지 않으면 무시
			if (dataset == null || dataset.length() == 0) return;
			ArrayList<String> options = new ArrayList<>();
			int pos = 0;
			try {
				final JSONArray data = new JSONArray(dataset);
				int size = data.length();
				if (size == 0) return;
				// For example, ["1","Red","r","Blue","b"] gives options [Red, Blue] with index 1
				// preselected.
				for (int i = 1; i < size; i += 2) {
					options.add(data.get(i).toString());
				}
				pos = Integer.parseInt(data.get(0).toString());
			} catch (JSONException e) {
				return;
			}

			final int index = pos;
			// Called on the bridge thread: the dialog is built on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The dialog is built from the application context with the app theme, not
					// from an activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getInstance(), R.style.DefaultTheme));

					// The chosen position is sent back to the page as a number, then the dialog
					// closes.
					builder.setSingleChoiceItems(options.toArray(new String[options.size()]), index, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							dialog.dismiss();
							if (getOuter().handler != null) {
								getOuter().handler.post(new Runnable() {
									@Override
									public void run() {
										if (getOuter().webView != null) {
											// The WebView call is posted through the controller's
											// handler and skipped if the WebView is gone.
											getOuter().webView.loadUrl("javascript:kohlrabi.selectOption(" + which + ")");
										}
									}
								});
							}
						}
					});
					AlertDialog alert = builder.create();
					// With no activity behind it, the dialog window is given the system alert type
					// so it can be shown.
					alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					alert.show();
				}
			});
		}
	}
}

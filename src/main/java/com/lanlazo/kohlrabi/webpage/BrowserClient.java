package com.lanlazo.kohlrabi.webpage;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlazo.kohlrabi.record.db.HistoryEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.ExternalAppLauncher;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.webpage.autocomplete.HistoryCache;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfo;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageListener;
import com.lanlazo.kohlrabi.webpage.jsbridge.WebPageController;
import com.lanlazo.kohlrabi.webpage.weblink.WeblinkPopup;

/**
 * The WebViewClient of one page. It reports load events to the coin (callback) and the toolbar
 * (infoListener), injects the page scripts when a load finishes, records history and site
 * visits outside private mode, and hands non-web schemes to WebPageRackActivity.
 */
final class BrowserClient extends WebViewClient {
	/** Scripts under assets/pagescripts, injected into every finished http(s) page. */
	private static final String[] PAGE_SCRIPTS = { "pageparser", "videofinder" };

	private final WebPageRoot root;
	/** Also handed to the page's JavaScript bridge as its incognito flag. */
	final boolean privateMode;
	WebPageController pageController = null;
	WebPageCallback callback = null;
	WebPageActions infoListener = null;
	String currentUrl = null;

	BrowserClient(WebPageRoot root, boolean privateMode) {
		this.root = root;
		this.privateMode = privateMode;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		currentUrl = url;
		if (callback != null) {
			callback.onLoadStart();
			callback.onUrlChanged(url);
		}
		if (infoListener != null) {
			infoListener.onLoadStart();
			infoListener.onUrlChanged(url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		currentUrl = url;
		if (callback != null) {
			callback.onLoadFinish();
		}
		if (infoListener != null) {
			infoListener.onLoadFinish(url);
		}
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			return;
		}
		if (!privateMode) {
			RecordDatabase db = RecordDatabase.getInstance();
			db.recordVisit(url);
			String title = view.getTitle();
			PageInfo info = PageInfoCache.getInstance().getPageInfo(url);
			String link = info != null ? info.favicon : null;
			long time = TimeUtil.getInstance().getTimeSeconds();
			db.saveHistory(new HistoryEntry(url, title, link, time));
			HistoryCache.getInstance().add(new com.lanlazo.kohlrabi.webpage.autocomplete.HistoryEntry(time, url, UrlUtils.getInstance().stripWebPrefix(url), title, true));
		}
		for (String name : PAGE_SCRIPTS) {
			String script = WebPageController.loadScript(name);
			if (script != null) {
				view.loadUrl("javascript:" + script);
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (infoListener != null) {
			infoListener.onLoadError();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("intent:") || url.startsWith("market:")) {
			WebPageRack.getInstance().openUrlInActivity(url);
			return true;
		}
		return ExternalAppLauncher.getInstance().launchAppForUrl(url);
	}

	/**
	 * Listener for the page's JavaScript bridge: a found favicon updates the coin and today's
	 * site row, a found title the toolbar, and a reported video opens the link popup.
	 */
	PageListener createControllerListener() {
		return new PageListener() {
			@Override
			public void onPageParsed(String url) {
				if (callback != null) {
					callback.onTitleChanged(url);
				}
				if (!privateMode) {
					RecordDatabase.getInstance().updateSiteLink(url);
				}
			}

			@Override
			public void onVideoFound(String url) {
				if (root.webView != null) {
					new WeblinkPopup(root.webView.getContext(), url, root, true).show();
				}
			}

			@Override
			public void onTitleUpdated(String url) {
				if (infoListener != null) {
					infoListener.onTitleUpdated(url);
				}
			}
		};
	}
}

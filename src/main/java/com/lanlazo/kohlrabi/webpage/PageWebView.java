/*
 * Builds and runs one page's WebView. The constructor wires a PageChromeClient and a BrowserClient
 * with its WebPageController, then sets zoom, storage, JavaScript, multi-window, cookie and cache
 * settings, with the cache and saved-data settings split by private mode. A long press looks up
 * the link or image under the finger and opens a WeblinkPopup, while downloads go to
 * DownloadHelper or to a storage permission dialog. Text selection swaps in a menu-less
 * SelectionActionMode plus a tap detector that ends it, and touch and scroll tracking show the
 * root's top or bottom button after fast flings. History helpers count redirect hops so back
 * navigation can skip them, and detaching resets and destroys the view.
 */
package com.lanlazo.kohlrabi.webpage;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.CookieSetup;
import com.lanlazo.kohlrabi.util.PermissionDialogHelper;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.webpage.weblink.WeblinkPopup;
import com.lanlazo.kohlrabi.webpage.download.DownloadHelper;
import com.lanlazo.kohlrabi.webpage.jsbridge.WebPageController;

import java.net.URL;

@SuppressWarnings("deprecation")
public final class PageWebView extends NestedScrollWebView {
	PageChromeClient chromeClient = null;
	BrowserClient viewClient = null;
    /**
     * A value of -1 means no single-finger touch is tracked. It is set on ACTION_DOWN and cleared
     * when a second finger appears.
     */
    private float touchStartY = -1;
    /**
     * Time of the previous onScrollChanged; two callbacks under 100 ms apart mark a fast fling.
     */
    private long lastScrollTime = 0;
    /**
     * Last time an event had several pointers; scroll jumps within 100 ms of it, as in a pinch,
     * show no button.
     */
    private long multiTouchTime = 0;
    private WebPageRoot root = null;
    public boolean desktopMode = false;
    private boolean privateMode;
    private String defaultUserAgent;
    /**
     * Non-null only while a SelectionActionMode is active; onTouchEvent feeds it only then.
     */
    private GestureDetector gestureDetector;
    public SelectionActionMode actionMode;
    /**
     * True between ACTION_DOWN and ACTION_UP.
     */
    boolean touchActive;
    /**
     * Set by the long-click listener and cleared on the next ACTION_UP.
     */
    boolean longPressed;

    public PageWebView(Context context,WebPageRoot root,boolean privateMode) {
        super(context);
        this.root = root;
        this.privateMode = privateMode;
        chromeClient = new PageChromeClient(this.privateMode);
        viewClient = new BrowserClient(root,this.privateMode);
        // Created after viewClient because it takes that client's private flag and controller
        // listener.
        viewClient.pageController = new WebPageController(this, viewClient.privateMode, viewClient.createControllerListener());

		setWebChromeClient(chromeClient);
        setWebViewClient(viewClient);

		// Settings
        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // Read from textZoomPercent, 100 if unset; onVisibilityChanged reapplies it when the
        // setting changes.
        settings.setTextZoom(AppSettings.getInstance().getInt("textZoomPercent", 100));
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        // Both this and multiple-window support are needed for window.open to reach
        // PageChromeClient.onCreateWindow.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setGeolocationDatabasePath(getContext().getCacheDir().getPath());
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(getContext().getCacheDir().getPath());
		settings.setLoadWithOverviewMode(true);
        setDrawingCacheEnabled(false);
		
		// Cookies are accepted once per process; third-party cookies are a setting of each view
		CookieSetup cookieSetup = CookieSetup.getInstance();
		// The CookieSetup flag guards this per process, since CookieManager is shared by every
		// view.
		if (!cookieSetup.initialized) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieSetup.initialized = true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A secure page gets its insecure images and media, never its insecure scripts or frames
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
		// Private views skip the cache and saved passwords and form data, and wipe history, cache
		// and form data on creation. The disk cache cleared by clearCache(true) is shared by all
		// WebViews in the app.
		if (this.privateMode) {
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setSavePassword(false);
			settings.setSaveFormData(false);
			clearHistory();
			clearCache(true);
			clearFormData();
		} else {
			settings.setSavePassword(true);
			settings.setSaveFormData(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		
		// Long click menu
        setLongClickable(true);
        setOnLongClickListener (new OnLongClickListener() {
			@Override
			public boolean onLongClick (View view) {
                longPressed = true;
				WebView web = (WebView) view;
                // On the quick-link page nothing is looked up. Both branches return false, so
                // WebView's default long-press handling, such as text selection, still runs.
                if (!AppSettings.getInstance().getQuickLinkUrl().equals(web.getUrl())) {
                    Message msg = new Message();
                    // The reply bundle holds "url" for a link and "src" for an image; a link URL
                    // wins, and src is used only when there is none.
                    msg.setTarget(new Handler() {
                        @Override
                        public void handleMessage (Message msg) {
                        		Bundle bundle = msg.getData();
                        		if (bundle != null) {
	                            	String url = bundle.getString("url");
	                            	if (url == null) {
	                            		url = bundle.getString("src");
	                            	}
	                            	if (url != null) {
	                            		new WeblinkPopup(getContext(),url,PageWebView.this.root,false).show();
	                            	}
                        		}
                        	}
                    });
                    web.requestFocusNodeHref(msg);
                    return false;
                } else {
                    return false;
                }
			}
		});

        setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The name comes from the URL and Content-Disposition only; agent, MIME type and
				// length are not used.
				String fileName = UrlUtils.getInstance().guessFileNameFromDisposition(url, contentDisposition);

				// Without storage permission, the dialog is shown and this download is not queued.
				if (DownloadHelper.getInstance().checkStoragePermission()) {
					DownloadHelper.getInstance().enqueueDownload(url, fileName);
				} else {
					PermissionDialogHelper.getInstance().showPermissionDialog(PermissionDialogHelper.DialogType.STORAGE);
				}
			}
		});

		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Saved after all other settings so desktop mode can always derive from, and return to,
		// WebView's own agent string.
		defaultUserAgent = settings.getUserAgentString();

		setDesktopMode(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setLayerType(View.LAYER_TYPE_HARDWARE,null);
		} else {
			setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
    }

	public void setDesktopMode(boolean desktop) {
		// Example: a default agent like 'X (Linux; Android 10; K) Y Mobile Z' becomes 'X (X11;
		// Linux x86_64) Y Z'. The whole Android parenthesis is swapped and every ' Mobile' is
		// removed.
		getSettings().setUserAgentString(desktop ? defaultUserAgent.replaceAll("\\(Linux; Android[^)]*\\)", "(X11; Linux x86_64)").replace(" Mobile", "") : defaultUserAgent);
		desktopMode = desktop;
	}

	@Override
    public ActionMode startActionMode (ActionMode.Callback callback) {
		// Both overloads ignore the callback passed in; selection actions come from the root's
		// selection bar instead of a platform toolbar.
		root.showSelectionBar();
		actionMode = new SelectionActionMode();
		// A fresh detector per selection, dropped again by finish.
		gestureDetector = new GestureDetector(getContext(),new TapListener());
		return actionMode;
	}
	
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		root.showSelectionBar();
    	actionMode = new SelectionActionMode();
    	gestureDetector = new GestureDetector(getContext(),new TapListener());
    	return actionMode;
	}

    private final class TapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			// A single tap ends the selection. The true returned here is ignored by onTouchEvent,
			// which still passes the event on to WebView.
			if (actionMode != null) { 
				actionMode.finish();
				return true;
			} else {
				return false;
			}
		}
    }
    
	public final class SelectionActionMode extends ActionMode implements ActionMode.Callback {
		@Override
		public void finish() {
			// onDestroyActionMode clears focus and brings back the title bar.
			onDestroyActionMode(actionMode);
			// The selection is over: later taps are the page's own again.
			actionMode = null;
			gestureDetector = null;
		}

		/**
		 * No menu, title or custom view exists: the selection UI is the root's bar, so getters
		 * return null and setters do nothing.
		 */
		@Override
		public Menu getMenu() {
			return null;
		}
		
		@Override
		public CharSequence getTitle() {
			return null;
		}
		
		@Override
		public void setTitle(CharSequence title) { }
		
		@Override
		public void setTitle(int resId) { }
		
		@Override
		public CharSequence getSubtitle() {
			return null;
		}
		
		@Override
		public void setSubtitle(CharSequence subtitle) { }

		@Override
		public void setSubtitle(int resId) { }

		@Override
		public View getCustomView() {
			return null;
		}
		
		@Override
		public void setCustomView(View view) { }
		
		@Override
		public void invalidate() { }

		@Override
		public MenuInflater getMenuInflater() {
			return null;
		}

		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			clearFocus();
			root.showTitleBar();
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
	}
    
    public void reset() {
    	// Stops any load before wiping, then loads about:blank last so the view shows a blank page
    	// instead of the old one.
    	stopLoading();
		clearHistory();
		clearCache(true);
		freeMemory();
		loadUrl("about:blank");
    }
    
    public void setEventListener(WebPageCallback l) {
	    if (chromeClient != null) {
		    // The same callback goes to both clients: progress through the chrome client and,
		    // separately, to BrowserClient.callback.
		    chromeClient.listener = l;
	    }
	    if (viewClient != null) {
		    viewClient.callback = l;
	    }
    }

    public void setInfoListener(WebPageActions l) {
        if (viewClient != null) {
            viewClient.infoListener = l;
        }
    }

    private static String stripFragment(String url) {
	    try {
		    URL u = new URL(url);
		    String fragment = u.getRef();
		    if (fragment != null && fragment.length() != 0 &&
			        ( fragment.indexOf("/") == -1 ||
			          fragment.equals("/") ||
			          (fragment.length() >= 2 && fragment.indexOf("/",1) == -1) )) {
			    // Cuts the fragment plus its '#', hence the extra 1.
			    url = url.substring(0, url.length() - fragment.length() - 1);
		    }
	    } catch (Exception ignored) {}
	    return url;
    }

    /**
     * Walks back from the newest history entry, comparing each entry with the one after it, and
     * counts consecutive pairs that look like redirects. It stops at the first pair that doesn't
     * match or at the quick-link page; fewer than two entries gives 0.
     */
    public int getLastRedirectedCount() {
	    int count = 0;
	    WebBackForwardList history = copyBackForwardList();
	    int i = history.getSize();
	    if (i>=2) {
		    for (i-=2 ; i>=0 ; i--) {
			    WebHistoryItem before = history.getItemAtIndex(i+1);
			    WebHistoryItem item = history.getItemAtIndex(i);
			    // The quick-link page is a hard stop, so back navigation never skips past it.
			    if (item.getOriginalUrl().equals(AppSettings.getInstance().getQuickLinkUrl())) {
				    break;
			    }

			    String originalUrl = stripFragment(before.getOriginalUrl());
			    String itemOriginalUrl = stripFragment(item.getUrl());
			    if (originalUrl.equals(item.getUrl())) {
				    count++;
			    } else if (before.getOriginalUrl().equals(item.getUrl())) {
				    count++;
			    } else if (originalUrl.equals(itemOriginalUrl)) {
				    count++;
			    } else {
				    break;
			    }
		    }
	    }
	    return count;
    }

    public boolean goBackSkippingRedirects() {
	    // Example: two redirect hops give -3, landing on the page before them. If that step is out
	    // of range, nothing moves and false is returned.
	    int i = -(getLastRedirectedCount()+1);
	    if (canGoBackOrForward(i)) {
		    super.goBackOrForward(i);
		    return true;
	    } else {
		    return false;
	    }
    }

    public String getLastURL() {
		String url = null;
		// Null until BrowserClient has recorded a current URL.
		if (viewClient != null && viewClient.currentUrl != null) {
			url = viewClient.currentUrl;
		}
        return url;
    }

	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Reapplied on becoming visible, so a changed textZoomPercent reaches views created
		// earlier.
		if (visibility == VISIBLE) {
			WebSettings setting = getSettings();
			if (setting.getTextZoom() != AppSettings.getInstance().getInt("textZoomPercent", 100)) {
				setting.setTextZoom(AppSettings.getInstance().getInt("textZoomPercent", 100));
			}
		}
	}
    
	public boolean onTouchEvent(MotionEvent event) {
        // Any event with several pointers stamps multiTouchTime and drops touchStartY, so a pinch
        // never counts as a scroll start.
        if (event.getPointerCount() > 1) {
            multiTouchTime = TimeUtil.getInstance().getTimeMillis();
            touchStartY = -1;
        }

        // Fed first so a tap can end the selection; its result does not stop the event from
        // reaching WebView.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Touching the page while the toolbar is in the editing state returns to the title
            // bar.
            if (root.state == WebPageRoot.ToolbarState.STATE_EDITING) {
                root.showTitleBar();
            }

            touchActive = true;
            touchStartY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touchActive = false;
            longPressed = false;
            if (touchStartY == -1) {
                return super.onTouchEvent(event);
            }
        }

		return super.onTouchEvent(event);
	}
	
	protected void onScrollChanged (int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l,t,oldl,oldt);

        long scrollTime = TimeUtil.getInstance().getTimeMillis();

        int distY = oldt - t;

        // A fling needs two scroll callbacks under 100 ms apart, more than 100 ms since any
        // multi-finger event, and a jump of over 400 px toward the top or over 350 px down.
        // Example: t going from 1000 to 500 gives distY 500, which shows the top button.
        if (scrollTime - lastScrollTime < 100 && scrollTime - multiTouchTime > 100 && (distY < -350 || distY > 400)) {
            if (distY > 0) {
                if (root.topButton.getVisibility() == GONE) {
                    root.topButton.setVisibility(VISIBLE);
                    root.fadeButton(root.topButton, 0, 0.54f, true, 1);
                } else {
                    // An already visible button is left as it is; only the root's topShown flag is
                    // cleared, and bottomShown likewise below.
                    root.topShown = false;
                }
            } else {
                if (root.bottomButton.getVisibility() == GONE) {
                    root.bottomButton.setVisibility(VISIBLE);
                    root.fadeButton(root.bottomButton, 0, 0.54f, true, 2);
                } else {
                    root.bottomShown = false;
                }
            }
        }

        // Updated on every callback, not only after a fling, so the 100 ms gap measures
        // consecutive scroll steps.
        lastScrollTime = scrollTime;
	}

	@Override
	protected void onDetachedFromWindow() {
		// reset runs before destroy, since a destroyed WebView can no longer be used; after this
		// the view is not reusable.
		reset();
		destroy();
		super.onDetachedFromWindow();
	}

}

/*
 * Builds the strip that shows a page's title and URL, with bookmark, copy, capture and more
 * buttons, and holds state the toolbar's page listener writes into it: currentUrl, bookmarked and
 * the two text views. Tapping the title or URL refreshes the page; a long press opens a paste and
 * copy menu. The bookmark button toggles the bookmarked flag and writes changes through
 * RecordHelper and BookmarkManager. A zero-size BookmarkSyncView child reloads that flag and both
 * button states whenever the bar becomes visible. capture() draws the web view into a bitmap, a
 * worker thread saves it as a PNG and opens PhotoViewerActivity, and ServiceViewManager.pinned
 * marks a capture in progress.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.photo.PhotoViewerActivity;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.util.AnalyticsTracker;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ClipboardHelper;
import com.lanlazo.kohlrabi.util.RecordHelper;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.webpage.PageWebView;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.lanlazo.kohlrabi.webpage.download.DownloadHelper;
import com.lanlazo.kohlrabi.webpage.menu.MoreMenuPopup;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The title bar for a tool bar. At its simplest, it holds 
 * the title for a page and the url of the page underneath the title.		
 */
public final class TitleBar {
	// Context used to create the title bar 
	Context context = null; 
	
	//Web Page that is using this title bar 
	WebPageRoot webPage = null; 
	
	// TextViews representing the title and url of a page
	TextView titleView = null;
	TextView urlView = null;
	/**
	 * Set by the toolbar's onUrlChanged and onLoadFinish callbacks; here it is only read when
	 * building the copy toast.
	 */
	String currentUrl = null;
	
	/**
	 * Whether the shown page is bookmarked. It is reset from stored records when the bar becomes
	 * visible and when the toolbar's onLoadFinish callback runs.
	 */
	boolean bookmarked;
	/**
	 * Kept as fields so updateBookmarkIcon and updateCaptureButton can restyle them later; both
	 * methods return early while these are null.
	 */
	private ImageView bookmarkButton = null;
	private ImageView captureButton = null;
	
	public TitleBar(Context context, WebPageRoot webPage) {
		this.webPage = webPage; 
		bookmarked = false; 
		
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Fills the public layout field declared further down; every findViewById below searches
		// this inflated tree.
		layout = (LinearLayout) inflater.inflate(R.layout.titlebar, null);
		// A zero-size child whose only job is to notice visibility changes of the bar and resync
		// bookmark and capture state.
		layout.addView(new BookmarkSyncView(this.context));
		
		// webPage.incognito is read directly here, so the constructor needs a non-null page.
		if (this.webPage.incognito) {
			final ImageView incognitoIndicator = (ImageView) layout.findViewById(R.id.iv_incognito);
			incognitoIndicator.setVisibility(View.VISIBLE);
		}
		titleView = (TextView) layout.findViewById(R.id.tv_title);
		titleView.setTextColor(!isIncognito() ? Color.parseColor("#3F3F3F") : Color.parseColor("#FFFFFF"));
		
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (TitleBar.this.webPage != null) {
					TitleBar.this.webPage.refreshUrl();
				}
			}
		});
		
		titleView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				final UrlMenuDialog menu = new UrlMenuDialog(v.getContext());
				menu.dialog.show();
				return false;
			}
		});
		
		urlView = (TextView) layout.findViewById(R.id.tv_url);
		urlView.setTextColor(!isIncognito() ? Color.parseColor("#3F3F3F") : Color.parseColor("#FFFFFF"));
		
		urlView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (TitleBar.this.webPage != null) {
					TitleBar.this.webPage.refreshUrl();
				}
			}
		});
		
		urlView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				final UrlMenuDialog menu = new UrlMenuDialog(v.getContext());
				menu.dialog.show();
				return false;
			}
		});
		
		bookmarkButton = (ImageView) layout.findViewById(R.id.iv_bookmark);
		bookmarkButton.setImageResource(!isIncognito() ? R.drawable.ic_bookmark_border_black : R.drawable.ic_bookmark_border_white);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance().sendEvent("Button", "browser_act_btn", "bookmark_btn");
				
				// A page with no url, or the home page, is left alone: no state change and no
				// toast.
				String url = webPage.webView.getUrl(); 
				if(url == null) //ignore page without url
				{
					return; 
				}
				
				if (url.equals(AppSettings.getInstance().getQuickLinkUrl())) { // home
					return;
				}
				
				RecordHelper rh = RecordHelper.getInstance(); 
				boolean isSaved = rh.isSaved(url); 
				
				// The bookmarked flag picks the direction and isSaved decides whether the store
				// changes; for example, flag false with the url already saved turns the flag on,
				// writes nothing and shows the "exists" toast.
				if(!bookmarked) //off -> on
				{ 
					bookmarked = true; 
					if(!isSaved) //off -> on 
					{
						RecordHelper.getInstance().saveRecord(url);
						BookmarkManager.getInstance().addItem(url);
						Toast.makeText(context, StringResources.getInstance().getString((R.string.toast_write_bookmark), url), 
								Toast.LENGTH_SHORT).show(); 
					}
					else //already saved
					{
						Toast.makeText(context, StringResources.getInstance().getString(R.string.toast_exist_bookmark, url), Toast.LENGTH_SHORT).show();
					}
				}
				else //on -> off 
				{
					bookmarked = false; 
					if(isSaved) //on -> off 
					{
						RecordHelper.getInstance().removeRecord(url);
						BookmarkManager.getInstance().removeByUrl(url);
						Toast.makeText(context, StringResources.getInstance().getString(R.string.toast_remove_bookmark, url), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(context, StringResources.getInstance().getString(R.string.toast_not_exist_bookmark, url), Toast.LENGTH_SHORT).show();
					}
				}
				
				// The icon follows the flag, even in the branches that did not touch the store.
				updateBookmarkIcon(bookmarked); 
				
			}
		});
		
		ImageView copyButton = (ImageView) layout.findViewById(R.id.iv_copy);
		copyButton.setImageResource(!isIncognito() ? R.drawable.ic_copy_link_black : R.drawable.ic_link_white);
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				copyCurrentUrl();
			}
		});
		
		captureButton = (ImageView) layout.findViewById(R.id.iv_capture);
		captureButton.setImageResource(!isIncognito() ? R.drawable.ic_capture_black : R.drawable.ic_capture_white);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				capture();
			}
		});
		
		ImageView moreButton = (ImageView) layout.findViewById(R.id.iv_more);
		moreButton.setImageResource(!isIncognito() ? R.drawable.ic_more_black : R.drawable.ic_more_white);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsTracker.getInstance().sendEvent("Button", "browser_act_btn", "more_btn");
				
				int[] location = new int[2];
				// The popup is anchored at the more button's top-left corner in screen
				// coordinates.
				view.getLocationOnScreen(location);
				new MoreMenuPopup(context, new Point(location[0], location[1]), webPage).show();
			}
		});
	}

	private boolean isIncognito() {
		return webPage == null ? false : webPage.incognito;
	}

	// Copies the current url to the clipboard; false when there is no url
	private boolean copyCurrentUrl() {
		String url = getCurrentUrl();
		if (url == null) {
			return false;
		}
		// Copies getLastURL, the same source getCurrentUrl read url from.
		ClipboardHelper.getInstance().copyText(context, "Copied Text", webPage.webView.getLastURL());
		// The toast text starts with the url in single quotes, followed by the copy-link string.
		Toast.makeText(context, String.format("'%s' " + StringResources.getInstance().getString(R.string.toast_copy_link, currentUrl), url), Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Added with 0x0 layout params, so it takes no space; onVisibilityChanged fires when it or an
	 * ancestor changes visibility.
	 */
	private final class BookmarkSyncView extends View {

		public BookmarkSyncView(Context context) {
			super(context);
			setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}
		
		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			if(visibility == VISIBLE) {
				String url = webPage.webView.getLastURL();
				boolean isSaved = RecordHelper.getInstance().isSaved(url);
				// Overwrites the flag from stored records, so the icon reflects what is saved
				// rather than the last toggle.
				bookmarked = isSaved; 
				updateBookmarkIcon(isSaved);
				updateCaptureButton();
			}
		}
	}
	
	private final class UrlMenuDialog {
		Context context;
		AlertDialog dialog;
		
		public UrlMenuDialog(Context context) {
			this.context = context;
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			// Item order matters: indices 0, 1 and 2 are what the switch below dispatches on.
			builder.setItems(new CharSequence[] {"Paste & Go", "Paste", "Copy Address"}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface contextDialog, int which) {
					switch (which) {
					case 0:
						// Paste & Go sends the clipboard text to the controller's URL editor as a
						// search; nothing happens if the clipboard gives null or there is no
						// controller.
						String copiedButGo = ClipboardHelper.getInstance().pasteText(UrlMenuDialog.this.context);
						if (copiedButGo != null) {
							WebPageRoot webPage = titleBar().webPage;
							if (webPage.controller != null) {
								webPage.controller.urlEditor.search(copiedButGo);
							}
						}
						break;
					case 1:
						String pasted = ClipboardHelper.getInstance().pasteText(UrlMenuDialog.this.context);
						if (pasted != null) {
							// Paste only opens the URL editor prefilled with the text, without
							// loading it.
							titleBar().webPage.showUrlEditor(pasted);
						}
						break;
					case 2:
						titleBar().copyCurrentUrl();
						break;
					default:
						break;
					}
					// The dialog is closed after every choice, including unknown indices.
					contextDialog.dismiss();
				}
			});
			dialog = builder.create();
			// The window is typed as a system alert, which Android allows only when the app holds
			// the overlay permission.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		
		/**
		 * Lets the anonymous listener reach the outer TitleBar instance.
		 */
		final TitleBar titleBar() {
			return TitleBar.this;
		}
		
	}
    
    /**
     * Root view of the bar; BrowserToolbar adds it to its own layout.
     */
    public LinearLayout layout = null;
    /**
     * Sets the page title.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * The capture button is dimmed to 0.24 alpha while a capture is running, that is while pinned
     * is set.
     */
    final void updateCaptureButton() {
    	if(captureButton == null)
    		return; 
    	
    	if(ServiceViewManager.getInstance() != null && ServiceViewManager.getInstance().pinned) {
    		captureButton.setAlpha(0.24f);
    	} else {
    		captureButton.setAlpha(1f);
    	}
    }
    
    /**
     * Chooses the filled or outline icon, and dims the button on the home page, where the click
     * handler ignores taps; the home check uses getUrl, not getLastURL.
     */
    final void updateBookmarkIcon(boolean bookmark)
    {
    	if(bookmarkButton == null)
    		return; 
    	
    	if(!bookmark) 
    	{
    		bookmarkButton.setImageResource(!isIncognito() ? R.drawable.ic_bookmark_border_black : R.drawable.ic_bookmark_border_white);
    	}
    	else
    	{
    		bookmarkButton.setImageResource(!isIncognito() ? R.drawable.ic_bookmark_black_black : R.drawable.ic_bookmark_black_white);
    	}
    	
    	String url = webPage.webView.getUrl(); 
		if( (url != null) && ((url.equals(AppSettings.getInstance().getQuickLinkUrl())) ) ) { // home
			bookmarkButton.setAlpha(0.24f);
		} else {
			bookmarkButton.setAlpha(1f);
		}
    }
    
    /**
     * Captures the current page. ServiceViewManager's pinned flag works as a busy lock: it is set
     * here, cleared on each early failure below, and cleared in saveScreenshot() by the worker or
     * when no bitmap can be made.
     * Returns true when the capture started, is already running or there is no ServiceViewManager.
     * Returns false when there is no url or the page has zero size.
     */
    final boolean capture() {
		// A missing manager or a capture already in progress returns true at once, doing nothing.
		if (ServiceViewManager.getInstance() == null || ServiceViewManager.getInstance().pinned) {
			return true;
		}
		
		// The flag is set before the checks so repeated taps are ignored, and each early return
		// below clears it again.
		ServiceViewManager.getInstance().pinned = true;
		
		String url = getCurrentUrl();
		if (url == null) {
			ServiceViewManager.getInstance().pinned = false;
	    	return false;
	    }
		
	    PageWebView webview = webPage.webView;
	    
	    // A picture of zero width or height means nothing can be captured.
	    Picture screenshotPicture = webview.capturePicture();
		if(screenshotPicture.getWidth() == 0 || screenshotPicture.getHeight() == 0) {
			ServiceViewManager.getInstance().pinned = false;
			return false;
		}
		
		// Shows progress and dims the capture button before the bitmap work starts.
		webPage.setProgressVisible(true, false);
		updateCaptureButton();
		
		// Above API 18 the picture's size is used; older versions compute the height from content
		// height times scale, rounded, e.g. 1333 * 1.5 + 0.5 = 2000.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			saveScreenshot(screenshotPicture.getWidth(), screenshotPicture.getHeight(), 1);
		} else {
		    int viewSize = (int) (webview.getContentHeight() * webview.getScale() + 0.5);
		    saveScreenshot(webview.getWidth(), viewSize, 1);
		}

	    return true;
	}

    /**
     * Draws the web view into a bitmap shrunk by the divisor, then hands it to a worker
     * thread that writes the PNG and opens the viewer. When the bitmap can't be made (out of
     * memory, bad size, null), the divisor grows by one and the loop tries again, until the divided
     * size reaches zero. For example, a 1080x6000 page becomes 540x3000 at divisor 2 and 360x2000
     * at divisor 3.
     */
    private void saveScreenshot(final int width, final int height, int divisor) {
    	while(true) {
    		// Once the divided size reaches zero no bitmap can be made: the capture ends as the
    		// worker would, without a picture.
    		if (width / divisor == 0 || height / divisor == 0) {
    			// Progress stays visible only if a download is still running.
    			boolean downloading = DownloadHelper.getInstance().downloading;
    			webPage.setProgressVisible(downloading, downloading);
    			ServiceViewManager.getInstance().pinned = false;
    			updateCaptureButton();
    			return;
    		}
	    	try {
				final Bitmap screenshot = Bitmap.createBitmap(width/divisor, height/divisor, Bitmap.Config.ARGB_8888);
			    
			    Canvas canvas = new Canvas(screenshot);
			    // Scaling the canvas by 1/divisor fits the full-size drawing into the smaller
			    // bitmap.
			    canvas.scale(1f/divisor, 1f/divisor);
			    
			    // Created on the calling thread, so the cleanup posted from the worker runs back
			    // on that thread.
			    final Handler handler = new Handler();
			    
			    // Drawing happens on the calling thread; the worker only compresses, saves and
			    // opens the viewer.
			    webPage.webView.draw(canvas);
			    
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
							
							// Deletes every file in the app's Pictures directory first, so only
							// the newest screenshot is kept; if the directory or its listing is
							// null, the exception lands in the catch below and the viewer is not
							// opened.
							File[] files = path.listFiles();
							for (int i = 0; i < files.length; ++i) 
							{
						    	File delfile = files[i];
							    delfile.delete();
							}
							
							TimeUtil timeUtil = TimeUtil.getInstance(); 
							// Time-stamped name using the pattern shown, in the same directory.
							String tempName = "temp"+timeUtil.formatNow("yyyyMMdd-hhmmss")+".png"; 
					
							File file = new File(path, tempName);
							
					        FileOutputStream out = new FileOutputStream(file);
					        try {
					        	// PNG is lossless, so Android ignores the quality value of 100.
					        	screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
					        	out.flush();
					        } finally {
					        	out.close();
					        }
					        
					        Intent intent = new Intent(context, PhotoViewerActivity.class);
							// NEW_TASK is needed because context may not be an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The viewer receives only the file path and the bitmap size; the
							// bitmap itself is recycled in the finally block below.
							intent.putExtra("PATH", file.getPath());
							intent.putExtra("WIDTH", screenshot.getWidth());
							intent.putExtra("HEIGHT", screenshot.getHeight());
							context.startActivity(intent);
					    } catch (Exception e) {
					    } finally {
					    	screenshot.recycle();
					    }

						// Cleanup runs on the handler's thread whether or not saving succeeded: it
						// restores progress, clears pinned and undims the capture button.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (DownloadHelper.getInstance().downloading) {
									webPage.setProgressVisible(true, true);
								} else {
									webPage.setProgressVisible(false, false);
								}
								// CoinScroller is dismissed only while a ServiceViewManager
								// exists.
								if(ServiceViewManager.getInstance()!=null)
									CoinScroller.getInstance().dismiss();
								
								if(ServiceViewManager.getInstance() != null) { 
									ServiceViewManager.getInstance().pinned = false;
								}
								
								updateCaptureButton();
							}
						});
					}
				}).start();
	    		return;
			} catch (OutOfMemoryError e) {
				// A failure anywhere in this try, including the draw, retries with a smaller
				// bitmap on the next pass of the loop.
				divisor++;
			} catch (IllegalArgumentException e) {
				divisor++;
			} catch (NullPointerException e) {
				divisor++;
			}
    	}
	}
    
    /**
     * Returns null when there is no web view, or when its last url is null or empty, e.g. "" gives
     * null.
     */
    private String getCurrentUrl() {
    	PageWebView webView = webPage.webView;
    	String url;
    	
		if (webView != null && (url = webView.getLastURL()) != null && !url.isEmpty()) {
			return url;
		}
		return null;
	}
}

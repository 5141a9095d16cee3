/*
 * Builds the browser's toolbar: it inflates the toolbar layout, places a URL editor and a clear
 * button in it, then stacks a TitleBar, a hidden SelectionBar and a FindBar on top, coloring most
 * parts by the page's incognito flag. When a page is given, it registers a listener on the page's
 * web view. That listener keeps the TitleBar's title, URL text, currentUrl and bookmark state in
 * step with page loading. The public fields expose each part so other code can reach them after
 * construction.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.webpage.WebPageActions;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfo;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;

import java.lang.reflect.Field;

public final class BrowserToolbar {

	// Container Frame To Contain All Components 
	public FrameLayout layout;

	// Context To Construct Components 
	private Context context = null;
	
	//Components that make up Tool Bar
	public TitleBar titleBar = null;
	public UrlBar urlEditor = null;
	public EditText editText = null;
	public Button clearButton = null; 
	public SelectionBar selectionBar;
	public FindBar findBar;
	
	//Web Page that is using this browser tool bar;
	public WebPageRoot webPage = null; 
	
	//Constructor that Sets Fields and Initializes Components  
	public BrowserToolbar(Context context, WebPageRoot webPage) {
		this.context = context; 
		this.webPage = webPage; 
		
		LayoutInflater ll = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout parameters on the XML root are not applied here.
		layout = (FrameLayout) ll.inflate(R.layout.toolbar, null);

		// layout must already be assigned before createUrlEditor runs, because that method looks
		// up editText inside layout; the UrlBar it returns is placed in the frame_auto slot.
		FrameLayout frameAuto = (FrameLayout) layout.findViewById(R.id.frame_auto);
		frameAuto.addView(createUrlEditor());
		
		clearButton = (Button) layout.findViewById(R.id.btn_toolbar);
		// Gray icon for normal pages, white for incognito; the button starts hidden.
		clearButton.setBackgroundResource(!isIncognito() ? R.drawable.ic_cancel_gray : R.drawable.ic_cancel_white);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only urlEditor's text is cleared; the button's own visibility is left as it is.
				urlEditor.setText("");
			}
		});
			
		// layout is a FrameLayout, so children added later are drawn above earlier ones: the title
		// bar covers the URL editor area, and the selection and find bars sit above the title bar.
		titleBar = new TitleBar(this.context, this.webPage);
		layout.addView(titleBar.layout);
		
		selectionBar = new SelectionBar(this.context, this.webPage.webView, isIncognito());
		// GONE keeps the selection bar from being drawn or taking space until other code shows it.
		selectionBar.bar.setVisibility(View.GONE);
		layout.addView(selectionBar.bar);
		
		findBar = new FindBar(this.context, this.webPage);
		layout.addView(findBar.bar);
		
		layout.setBackgroundColor(!isIncognito() ? Color.parseColor("#F4F4F4") : Color.parseColor("#505050"));
		
		if (this.webPage != null) {
			// Read once. onLoadFinish compares the current title with this exact string to tell a
			// still-loading title from a real one.
			final String loadingTitle = StringResources.getInstance().getString(R.string.webview_titlebar_loading);
			// onTitleUpdated sets the title from cached page info (empty when none), onUrlChanged
			// shows the url, onLoadStart marks the page as loading, onLoadFinish settles title and
			// bookmark state, and onLoadError shows the failure title.
			this.webPage.webView.setInfoListener(new WebPageActions() {						
				@Override
				public void onTitleUpdated(String url) {
					if (titleBar != null) {
						String title = null; 
						
						// Page info is looked up by url; with no cached entry the title stays null
						// and an empty title is shown.
						PageInfo pageInfo = PageInfoCache.getInstance().getPageInfo(url);
						if (pageInfo != null) {
							title = pageInfo.title; 
						}
						titleBar.setTitle(title == null ? "" : title);
					}
				}
					
				@Override
				public void onUrlChanged(String url) {
					if (titleBar != null) {
						if (titleBar.urlView != null) {
							// the home page shows its name instead of the url
							String shownUrl;
							if (AppSettings.getInstance().getQuickLinkUrl().equals(url)) {
								shownUrl = StringResources.getInstance().getString(R.string.flip_browser_home);
							} else {
								shownUrl = url;
							}
							titleBar.urlView.setText(shownUrl);
						}
						// currentUrl is updated even when urlView is missing, since the title
						// bar's copy action reads it later.
						titleBar.currentUrl = url;
					}
				}
				
				@Override
				public void onLoadStart() {
					if (titleBar != null) {
						titleBar.setTitle(loadingTitle);
					}
				}
				
				@Override
				public void onLoadFinish(String url) {
					if (titleBar != null) {
						String title;
						if (titleBar.titleView != null) {
							title = titleBar.titleView.getText().toString();
						} else {
							title = null;
						}
						// Only a title still equal to the loading text is replaced: if
						// onTitleUpdated already set a page title such as "News", it stays; if the
						// bar still shows the loading string, it becomes the loaded string.
						if (title != null && title.equals(loadingTitle)) {
							titleBar.setTitle(StringResources.getInstance().getString(R.string.webview_titlebar_loaded));
						}
						// Bookmark state here comes from RecordDatabase, and the icon is redrawn
						// to match it.
						titleBar.bookmarked = RecordDatabase.getInstance().isBookmarked(url);
						titleBar.updateBookmarkIcon(titleBar.bookmarked);
						titleBar.currentUrl = url;
					}
				}
				

				@Override
				public void onLoadError() {
					if (titleBar != null) {
						titleBar.setTitle(StringResources.getInstance().getString(R.string.webview_titlebar_failed));
					}
				}
				
			});
		}
		
	}
	
	private UrlBar createUrlEditor() {
		
		editText = (EditText) layout.findViewById(R.id.editText);
		// urlEditor wraps editText and is the view handed back to the frame; both get the same
		// padding, gravity and text size so their text lines up.
		urlEditor = new UrlBar(this.context, editText, webPage);

		urlEditor.setTextColor(!isIncognito() ? Color.parseColor("#797979") : Color.parseColor("#FFFFFF"));
		urlEditor.setVisibility(View.INVISIBLE);
		urlEditor.setGravity(Gravity.CENTER_VERTICAL);
		
		urlEditor.setPadding(ScreenMetrics.getInstance().dpToPx(5), ScreenMetrics.getInstance().dpToPx(1), ScreenMetrics.getInstance().dpToPx(30), 0);
		
		editText.setTextColor(!isIncognito() ? Color.parseColor("#797979") : Color.parseColor("#FFFFFF"));
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setPadding(ScreenMetrics.getInstance().dpToPx(5), ScreenMetrics.getInstance().dpToPx(1), ScreenMetrics.getInstance().dpToPx(30), 0);
		
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		
		// editText's box has a white fill with a light 2px border normally, and one gray for both
		// fill and border in incognito.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(!isIncognito() ? Color.WHITE : Color.parseColor("#737373"));
		drawable.setStroke(2, !isIncognito() ? Color.parseColor("#E6E6E6") : Color.parseColor("#737373"));
		
		editText.setBackground(drawable);
		
		// Overrides the text color set above: urlEditor's text and background become transparent,
		// so editText's box and text color are what show.
		urlEditor.setTextColor(Color.TRANSPARENT);
		urlEditor.setBackgroundColor(Color.TRANSPARENT);
		
		urlEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		
		try {
			// Sets TextView's private cursor drawable by reflection to match the mode; if the
			// field is absent or inaccessible the exception is ignored and the default cursor
			// stays.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(urlEditor, !isIncognito() ? R.drawable.cursor : R.drawable.incognito_cursor);
		} catch (Exception ignored) { }
		
		// The cursor drawable above is set only on urlEditor, and editText shows no cursor at all.
		editText.setCursorVisible(false);
		
		return urlEditor; 
	}
	
	private boolean isIncognito() {
		// No page counts as non-incognito.
		return webPage == null ? false : webPage.incognito;
	}

}

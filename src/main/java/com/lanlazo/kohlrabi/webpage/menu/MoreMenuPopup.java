/*
 * Builds and places a pop-up menu for the page held by a WebPageRoot: a header row of icon buttons
 * (forward, share, open in fallback browser, reload) above a list of MoreMenuItem entries. The
 * constructor sets the page, anchor and window type before calling the base initialization, so
 * createView and adjustLayoutParams can read them. The buttons and entries act on the page's
 * current web view or on the app-wide coin singletons. An entry's matcher returns true when it has
 * done something, and the row click listener closes the popup only then.
 */
package com.lanlazo.kohlrabi.webpage.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.setting.SettingActivity;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.ShareLauncher;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;
import com.lanlazo.kohlrabi.webpage.PageWebView;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;
import com.lanlazo.kohlrabi.webpage.share.ShareAppPopup;
import com.lanlazo.kohlrabi.webpage.youtube.PrefetchManager;
import com.lanlazo.kohlrabi.webpage.youtube.YoutubePopup;

import java.util.ArrayList;

public final class MoreMenuPopup extends BaseDialog {
    /**
     * The page whose web view the actions read at click time; its webView can be null, which
     * several actions check before using it.
     */
    WebPageRoot webPageContainer;
    /**
     * Point the popup is placed near; its x and y go straight into the window layout params.
     */
    private Point anchor;

    public MoreMenuPopup(Context ctx, Point point, WebPageRoot aRoot) {
        super(ctx);
        this.webPageContainer = aRoot;
        this.anchor = point;
        // TYPE_SYSTEM_ALERT lets the window appear above other apps' windows; it is set before
        // super.initialize() is called.
        this.windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Calling through super skips the empty override below.
        super.initialize();
    }

    // Left empty so that initialization only runs from the constructor, after the fields are set.
    @Override
    protected final void initialize() {
    }

    /**
     * True only when a web view exists and has a forward history entry; used both to dim the
     * button and again when it is clicked.
     */
    final boolean canGoForward() {
        PageWebView aWeb = this.webPageContainer.webView;
        return aWeb != null && aWeb.canGoForward();
    }

    /**
     * Yields null when there is no web view or its last URL is null or empty, so callers need only
     * a null check.
     */
    final String currentUrl() {
        PageWebView aWeb = this.webPageContainer.webView;
        String lastUrl = aWeb != null ? aWeb.getLastURL() : null;
        return lastUrl == null || lastUrl.isEmpty() ? null : lastUrl;
    }

    @Override
    protected final View createView() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.parseColor("#FAFAFA"));
        // Bottom padding of 8 dp, converted to pixels.
        linearLayout.setPadding(0, 0, 0, ScreenMetrics.getInstance().dpToPx(8));
        LayoutInflater from = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the header is added to the vertical layout further down.
        View view = from.inflate(R.layout.more_menu, null);
        final ImageView forwardButton = (ImageView) view.findViewById(R.id.iv_go_forward);
        forwardButton.setImageResource(R.drawable.ic_arrow_forward_black);
        // The dimmed button keeps its listener, which re-checks canGoForward and does nothing when
        // there is no forward entry.
        if (!canGoForward()) {
            forwardButton.setAlpha(0.24f);
        }
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (MoreMenuPopup.this.canGoForward()) {
                    MoreMenuPopup.this.webPageContainer.webView.goForward();
                    MoreMenuPopup.this.dismiss();
                }
            }
        });
        final ImageView shareButton = (ImageView) view.findViewById(R.id.iv_share);
        shareButton.setImageResource(R.drawable.ic_share_black);
        // Share and fallback are dimmed while the quick-link page is shown.
        if (AppSettings.getInstance().getQuickLinkUrl().equals(currentUrl())) {
            shareButton.setAlpha(0.24f);
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The dimmed button still receives clicks, so the quick-link check is repeated
                // here and the tap is ignored on that page.
                if (!AppSettings.getInstance().getQuickLinkUrl().equals(MoreMenuPopup.this.currentUrl())) {
                    // Opens an app chooser to share the URL as text and closes this menu at once,
                    // without waiting for a choice.
                    new ShareAppPopup(MoreMenuPopup.this.context, StringResources.getInstance().getString(R.string.share_popup_on_webview_titlebar_title), ShareAppPopup.ShareTarget.TEXT, MoreMenuPopup.this.currentUrl(), true, new ShareAppPopup.OnAppSelectedListener() {
                        @Override
                        public final void onAppSelected(ResolveInfo resolveInfo) {
                            String lastURL = MoreMenuPopup.this.webPageContainer.webView.getLastURL();
                            // The chosen app is launched with the web view's last URL passed for
                            // both text arguments.
                            ShareLauncher.getInstance().launchTargetIfNeeded(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name, lastURL, lastURL);
                        }
                    }).show();
                    MoreMenuPopup.this.dismiss();
                }
            }
        });
        final ImageView fallbackButton = (ImageView) view.findViewById(R.id.iv_fallback);
        fallbackButton.setImageResource(R.drawable.ic_browser_black);
        if (AppSettings.getInstance().getQuickLinkUrl().equals(currentUrl())) {
            fallbackButton.setAlpha(0.24f);
        }
        fallbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!AppSettings.getInstance().getQuickLinkUrl().equals(MoreMenuPopup.this.currentUrl())) {
                    // With no fallback browser saved, the tap asks the user to pick one instead.
                    // The menu stays open, and saving a choice undims the button, so a second tap
                    // then opens the page.
                    if (AppSettings.getInstance().getFallbackBrowserInfo() == null) {
                        new ShareAppPopup(MoreMenuPopup.this.context, StringResources.getInstance().getString(R.string.share_popup_on_setting_fallback_title), ShareAppPopup.ShareTarget.BROWSER, null, true, new ShareAppPopup.OnAppSelectedListener() {
                            @Override
                            public final void onAppSelected(ResolveInfo resolveInfo) {
                                AppSettings.getInstance().saveFallbackBrowser(resolveInfo);
                                fallbackButton.setAlpha(1.0f);
                            }
                        }).show();
                        return;
                    }
                    // Set only once the URL has gone somewhere; with no current URL nothing
                    // happens and the menu stays open.
                    boolean handedOver = false;
                    ResolveInfo fallbackBrowserInfo = AppSettings.getInstance().getFallbackBrowserInfo();
                    if (fallbackBrowserInfo != null) {
                        String currentUrl = MoreMenuPopup.this.currentUrl();
                        if (currentUrl != null) {
                            ActivityInfo activityInfo = fallbackBrowserInfo.activityInfo;
                            // If the saved browser is this app's own package, the URL opens in a
                            // new coin. Otherwise the coin scroller is dismissed first and the
                            // external browser activity is launched.
                            if (!activityInfo.packageName.equals("com.lanlazo.android.flipbrowser")) {
                                CoinScroller.getInstance().dismiss();
                                ShareLauncher.getInstance().launchTargetIfNeeded(activityInfo.packageName, activityInfo.name, currentUrl, null);
                            } else {
                                CoinManager.getInstance().addCoin(currentUrl, false);
                            }
                            handedOver = true;
                        }
                    }
                    if (handedOver) {
                        MoreMenuPopup.this.dismiss();
                    }
                }
            }
        });
        ((ImageView) view.findViewById(R.id.iv_refresh)).setImageResource(R.drawable.ic_refresh_black);
        ((ImageView) view.findViewById(R.id.iv_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // With no web view the tap does nothing and the menu stays open.
                PageWebView aWeb = MoreMenuPopup.this.webPageContainer.webView;
                if (aWeb != null) {
                    aWeb.reload();
                    MoreMenuPopup.this.dismiss();
                }
            }
        });
        linearLayout.addView(view);
        RecyclerView recyclerView = new RecyclerView(this.context);
        // Each row gets a MoreMenuItemHolder, and the row click is wired here rather than in the
        // holder.
        ItemAdapter adapter = new ItemAdapter() {
            @Override
            protected final ItemBinder createItemBinder(ViewGroup viewGroup, int i) {
                final ItemBinder aMenuItemHolder = new MoreMenuItemHolder(viewGroup);
                aMenuItemHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The holder's item is only set by bind, so an unbound row yields null and
                        // the click is skipped.
                        MoreMenuItem aMenu = (MoreMenuItem) aMenuItemHolder.item;
                        // Disabled entries ignore taps; otherwise the matcher's result decides
                        // whether the menu closes.
                        if (aMenu != null && aMenu.enabled && aMenu.matches()) {
                            MoreMenuPopup.this.dismiss();
                        }
                    }
                });
                return aMenuItemHolder;
            }
        };
        recyclerView.setAdapter(adapter);
        // Entries appear in the order they are added below.
        ArrayList<ItemPredicate> items = new ArrayList<>();
        items.add(new MoreMenuItem(StringResources.getInstance().getString(R.string.more_popup_item_new_tab), false, new ItemPredicate.Matcher() {
            @Override
            public final boolean matches(ItemPredicate itemPredicate) {
                String quickLinkUrl = AppSettings.getInstance().getQuickLinkUrl();
                // Opens the quick-link page in a new coin added at the end; the next entry differs
                // only by passing true to addCoinLast.
                CoinManager.getInstance().addCoinLast(quickLinkUrl, false);
                return true;
            }
        }));
        items.add(new MoreMenuItem(StringResources.getInstance().getString(R.string.more_popup_item_incognito_tab), false, new ItemPredicate.Matcher() {
            @Override
            public final boolean matches(ItemPredicate itemPredicate) {
                String quickLinkUrl = AppSettings.getInstance().getQuickLinkUrl();
                CoinManager.getInstance().addCoinLast(quickLinkUrl, true);
                return true;
            }
        }));
        items.add(new MoreMenuItem(StringResources.getInstance().getString(R.string.more_popup_item_close_tab), false, new ItemPredicate.Matcher() {
            @Override
            public final boolean matches(ItemPredicate itemPredicate) {
                CoinScroller.getInstance().closeCenterCoin();
                return true;
            }
        }));
        boolean hasVideos = false;
        final String currentUrl = currentUrl();
        // The video entry is only listed when the page info cache holds video IDs for the current
        // URL while the menu is being built.
        if (currentUrl != null && !currentUrl.isEmpty() && PageInfoCache.getInstance().getVideoIds(currentUrl) != null) {
            hasVideos = true;
        }
        if (hasVideos) {
            items.add(new MoreMenuItem(StringResources.getInstance().getString(R.string.more_popup_item_youtube), false, new ItemPredicate.Matcher() {
                @Override
                public final boolean matches(ItemPredicate itemPredicate) {
                    boolean opened = false;
                    String url = MoreMenuPopup.this.currentUrl();
                    if (url != null) {
                        // The IDs are looked up again at click time; if none are found now, false
                        // is returned and the menu stays open.
                        final ArrayList<String> videoIds = PageInfoCache.getInstance().getVideoIds(url);
                        if (videoIds != null) {
                            PrefetchManager prefetchManager = PrefetchManager.getInstance();
                            // For every video ID, both a prefetch thread and a prefetch task on
                            // the AsyncTask pool are started.
                            for (String videoId : videoIds) {
                                prefetchManager.new PrefetchThread(videoId).start();
                                AsyncTask.execute(prefetchManager.new PrefetchTask(videoId));
                            }
                            // The video popup is posted to run 500 ms later on the clicking
                            // thread's looper. The menu closes right away because true is
                            // returned.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    new YoutubePopup(MoreMenuPopup.this.context, videoIds).show();
                                }
                            }, 500L);
                            opened = true;
                        }
                    }
                    return opened;
                }
            }));
        }
        // Passing true for checkable makes MoreMenuItemHolder show the desktop-mode check box.
        items.add(new MoreMenuItem(StringResources.getInstance().getString(R.string.more_popup_item_desktop_site), true, new ItemPredicate.Matcher() {
            @Override
            public final boolean matches(ItemPredicate itemPredicate) {
                PageWebView pageWebView = MoreMenuPopup.this.webPageContainer.webView;
                // With no web view the entry does nothing and the menu stays open.
                if (pageWebView == null) {
                    return false;
                }
                // Toggles desktop mode and then loads the centre coin's start URL rather than the
                // current URL.
                pageWebView.setDesktopMode(!pageWebView.desktopMode);
                pageWebView.loadUrl(CoinScroller.getInstance().getCenterCoin().getStartUrl());
                // Dismisses here because taps on the check box ignore the return value; after a
                // row tap, the row listener calls dismiss a second time.
                MoreMenuPopup.this.dismiss();
                return true;
            }
        }));
        items.add(new MoreMenuItem(StringResources.getInstance().getString(R.string.more_popup_item_find_in_page), false, new ItemPredicate.Matcher() {
            @Override
            public final boolean matches(ItemPredicate itemPredicate) {
                // The find bar needs a loaded page; with no current URL, false keeps the menu
                // open.
                if (MoreMenuPopup.this.currentUrl() == null) {
                    return false;
                }
                MoreMenuPopup.this.webPageContainer.showFindBar();
                return true;
            }
        }));
        items.add(new MoreMenuItem(StringResources.getInstance().getString(R.string.more_popup_item_setting), false, new ItemPredicate.Matcher() {
            @Override
            public final boolean matches(ItemPredicate itemPredicate) {
                Intent intent = new Intent(MoreMenuPopup.this.context, SettingActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
                // not an activity; SINGLE_TOP reuses the settings screen if it is already on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MoreMenuPopup.this.context.startActivity(intent);
                // The coin scroller is dismissed only when a ServiceViewManager instance exists.
                if (ServiceViewManager.getInstance() != null) {
                    CoinScroller.getInstance().dismiss();
                }
                return true;
            }
        }));
        adapter.items = items;
        // The list is assigned after all entries are built, and notifyDataSetChanged makes the
        // recycler view draw them.
        adapter.notifyDataSetChanged();
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 gives the list the height left below the header in the vertical layout.
        layoutParams.weight = 1.0f;
        recyclerView.setLayoutParams(layoutParams);
        linearLayout.addView(recyclerView);
        return linearLayout;
    }

    @Override
    protected final WindowManager.LayoutParams adjustLayoutParams(WindowManager.LayoutParams layoutParams) {
        // Moved left as far as needed for the whole popup to open inside the screen.
        View view = this.dialog.getWindow().getDecorView();
        // A measure spec of 0 is UNSPECIFIED with size 0, so the decor view reports its natural
        // size.
        view.measure(0, 0);
        // Clamps x so the popup's right edge stays on screen. With a screen 1080 wide and a popup
        // 600 wide, an anchor x of 700 gives min(700, 480) = 480, while an anchor x of 300 stays
        // 300.
        layoutParams.x = Math.min(this.anchor.x, ScreenMetrics.getInstance().getScreenWidth() - view.getMeasuredWidth());
        // Raises the popup 36 dp above the anchor; if dpToPx(36) is 108, an anchor y of 200 gives
        // 92.
        layoutParams.y = this.anchor.y - ScreenMetrics.getInstance().dpToPx(36);
        // TOP | LEFT gravity makes x and y offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return layoutParams;
    }
}

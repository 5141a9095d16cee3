/*
 * Runs one overlay view that stacks the browser page of each coin in the CoinScroller and shows
 * only the page of the chosen coin. It inflates a service layout with an app bar, a title frame, a
 * main frame for pages, a mask and a snackbar. The app bar's offset is copied onto the
 * CoinScroller. showWebPage attaches the view to its window through ServiceViewManager, and
 * hideRack fades it out. The shown, added and active flags coordinate the delayed attach, the
 * fades and the back handling. Back key releases go to handleBackPressed, which either dismisses
 * the scroller or calls handleBack. handleBack cancels a quick-link move, goes back in history, or
 * closes the centre page.
 */
package com.lanlazo.kohlrabi.webpage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.coin.WebCoinView;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.webpage.download.DownloadHelper;
import com.lanlazo.kohlrabi.webpage.jsbridge.WebPageController;

import java.util.ArrayList;
import java.util.List;

public final class WebPageRack extends FrameLayout {
    /**
     * Page roots in the order they were created; addWebPage and showWebPage compare entries by
     * identity so a coin's page is listed once.
     */
    public List<WebPageRoot> webPages = new ArrayList<WebPageRoot>();

    private OpenFileButton snackbar = null;

    /**
     * Cleared in onDetachedFromWindow; the delayed attach and handleBack both do nothing once it
     * is false.
     */
    private boolean active = true;
    /**
     * Set by showWebPage and cleared by hideRack; the hide fade only makes the view invisible if
     * this is still false when the fade ends.
     */
    public boolean shown = false;
    /**
     * Becomes true only after attachToWindow has pushed new window params, so a failed attempt can
     * be retried later.
     */
    private boolean added = false;
    /**
     * Sum of title bar, toolbar and shadow heights in pixels, fixed at the end of the constructor.
     */
    private float translationMaxY = 0;
    private ObjectAnimator hideAnimator = null;


    Context context = ServiceViewManager.getInstance();
    public FrameLayout maskFrame;

    /**
     * Orientation at construction, updated on every configuration change so the next change can be
     * compared with it.
     */
    private int orientation = context.getResources().getConfiguration().orientation;

    /**
     * Stays -1 until the first switch from portrait to landscape.
     */
    private long lastRotateTime = -1;

    /**
     * Sizes are converted from dp to pixels once; shadowHeight is later increased by the status
     * bar height on Lollipop and newer.
     */
    private int titleBarHeight = ScreenMetrics.getInstance().dpToPx(67);
    private int toolbarHeight = ScreenMetrics.getInstance().dpToPx(48);
    private int shadowHeight = ScreenMetrics.getInstance().dpToPx(6);

    private FrameLayout serviceLayout = null;
    public FrameLayout mainFrame = null;
    public FrameLayout titleFrame = null;

    private ImageView caretView = null;
    private AppBarLayout appBar = null;
    private LinearLayout topLayout = null;

    public static WebPageRack instance = null;

    /**
     * Builds the rack, including its whole inflated layout, on the first call and returns that
     * same object afterwards.
     */
    public static WebPageRack getInstance() {
        if(instance == null) {
            instance = new WebPageRack();
        }
        return instance;
    }

    /**
     * True lets the top layout scroll away with the content, come back on any upward scroll and
     * snap fully open or closed; false pins it. The params are set again so the new flags take
     * effect.
     */
    public final void setTopScrollFlags(boolean scroll) {
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) topLayout.getLayoutParams();
        if (scroll) {
            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        } else {
            layoutParams.setScrollFlags(0);
        }
        topLayout.setLayoutParams(layoutParams);
    }

    private WebPageRack() {
        super(ServiceViewManager.getInstance());
        // Inflated without a parent; it becomes this frame's only child further down.
        serviceLayout = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.webpage_service, null);
        titleFrame = (FrameLayout) serviceLayout.findViewById(R.id.frame_title);
        caretView = (ImageView) serviceLayout.findViewById(R.id.iv_caret);
        appBar = (AppBarLayout) serviceLayout.findViewById(R.id.appbar);
        topLayout = (LinearLayout) serviceLayout.findViewById(R.id.linear_top);
        // verticalOffset is 0 when the app bar is fully expanded and negative as it collapses, so
        // the coin scroller moves up by the same amount; duration 0 applies the move at once.
        AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (ServiceViewManager.getInstance() != null) {
                    CoinScroller.getInstance().animate().translationY(verticalOffset).setDuration(0).start();
                }
            }
        };
        appBar.addOnOffsetChangedListener(offsetListener);
        mainFrame = (FrameLayout) serviceLayout.findViewById(R.id.frame_main);

        setTopScrollFlags(AppSettings.getBoolean("FullScreen", true));

        //마스크 레이어 설정
        maskFrame = (FrameLayout) serviceLayout.findViewById(R.id.frame_mask);
        // The mask fills the rack below the title bar and toolbar, 67 + 48 = 115 dp from the top.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = titleBarHeight + toolbarHeight;
        maskFrame.setLayoutParams(params);


        FrameLayout snackbarLayout = (FrameLayout) serviceLayout.findViewById(R.id.snackbar);
        snackbar = new OpenFileButton(context, snackbarLayout);

        addView(serviceLayout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shadowHeight += ScreenMetrics.getInstance().statusBarHeight;
        }

        // For example, at 2 pixels per dp this is 134 + 96 + 12 = 242 px, plus the status bar
        // height on Lollipop and newer.
        translationMaxY = titleBarHeight + toolbarHeight + shadowHeight;
    }

    /**
     * Acts only while attached and outside frontier mode, and always expands the app bar first. A
     * page with visible progress text only has its download flag cleared. A page with no last URL
     * is closed. Otherwise it navigates back, falling back to the back button setting.
     */
    private void handleBack() {
        if(active && !CoinScroller.getInstance().getFrontierMode()) {
            expandAppBar();
            WebCoinView webCoinView = CoinScroller.getInstance().getCenterCoin();

            if(webCoinView != null) {
                WebPageRoot webPageRoot = webCoinView.getWebPageRoot();

                if(webPageRoot != null) {
                    PageWebView webView = webPageRoot.webView;
                    if (webPageRoot.progressShown) {
                        DownloadHelper.getInstance().downloading = false;
                    } else {
                        if (webView == null) {
                            return;
                        }

                        if (webView.getLastURL() == null) {
                            CoinScroller.getInstance().closeCenterCoin();
                            return;
                        }
                        // Becomes 1 when the quick-link page was in movable mode and a script call
                        // was sent to leave it; in that case no back navigation happens.
                        int handled = 0;
                        String lastURL = webView.getLastURL();
                        if (lastURL.equals(AppSettings.getQuickLinkUrl())) {
                            if (webView.viewClient != null) {
                                WebPageController scriptInjector = webView.viewClient.pageController;
                                if (scriptInjector != null && scriptInjector.movable) {
                                    webView.loadUrl("javascript:cancelMovable()");
                                    handled = 1;

                                }
                            }
                        }

                        if (handled != 1) {
                            if (!webView.goBackSkippingRedirects()) {
                                int backAction = AppSettings.getBackButtonActionType();
                                // When there is no history to go back to, the minimize action dismisses
                                // the scroller. Any other value closes only the centre page.
                                if (backAction == AppSettings.getInstance().BUTTON_ACTION_TYPE_MINIMIZE) {
                                    CoinScroller.getInstance().dismiss();
                                } else {
                                    CoinScroller.getInstance().closeCenterCoin();
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Posts the attach to the current thread's Looper after delay milliseconds. It checks active
     * again when the post runs, since the view may have been detached by then.
     */
    public final void setTouchableAsync(int delay) {
        if(! added) {
            new Handler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         if (active) {
                             attachToWindow();
                         }
                     }
                 }
                ,delay
            );
        }
    }

    /**
     * Overwrites the window flags with FLAG_HARDWARE_ACCELERATED alone, which drops any other flag
     * that was set. A rack that is not being shown is left invisible at full alpha, so a later
     * show only needs to change visibility.
     */
    private void attachToWindow() {
        if(! added && ServiceViewManager.getInstance() != null) {
            WindowManager.LayoutParams params = ServiceViewManager.getLayoutParams(this);
            if (params != null) {
                params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                ServiceViewManager.getInstance().updateView(this, params);

                if(! shown) {
                    setVisibility(View.INVISIBLE);
                    setAlpha(1.0f);
                }

                added = true;
            }
        }

    }

    public final long getLastRotateTime() {
        return lastRotateTime;
    }

    public final void hideMask(){
        if(maskFrame != null) {
            maskFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates the coin's page without showing it. It returns early when the coin's existing page
     * is already listed. The new root goes in at child index 0 of mainFrame, so it is drawn
     * beneath the pages already there.
     */
    public final void addWebPage(int index) {
        WebCoinView webCoinView = CoinScroller.getInstance().getCoinAt(index);
        if(webCoinView != null) {
            int count = webPages.size();
            WebPageRoot webPageRoot = webCoinView.getWebPageRoot();
            if(webPageRoot != null) {
                for(int k = 0; k < count; k++) {
                    WebPageRoot item = webPages.get(k);
                    if(item != null && webPageRoot == item) return;
                }
            }

            webPageRoot = webCoinView.createWebPage();
            if(webPageRoot != null) {
                webPages.add(webPageRoot);
                mainFrame.addView(webPageRoot.root, 0);
            }
        }
    }

    /**
     * Attaches and makes the rack fully visible before choosing a page. The coin's page, if
     * listed, is made visible with its toolbar, and every other listed page and toolbar is set to
     * GONE. The caret image follows the page's incognito flag. An unlisted coin gets a new page on
     * top of the others, and its web view takes focus.
     */
    public final void showWebPage(int index) {
        boolean found = false;

        attachToWindow();
        shown = true;
        // A hide fade still running would take the alpha back to zero.
        if (hideAnimator != null) hideAnimator.cancel();
        setAlpha(1.0f);
        expandAppBar();
        setVisibility(View.VISIBLE);

        WebCoinView webCoinView = CoinScroller.getInstance().getCoinAt(index);

        if(webCoinView != null) {
            int i = webPages.size();
            WebPageRoot webPageRoot = webCoinView.getWebPageRoot();

            if(webPageRoot != null) {
                found  = false;

                for(int j = 0; j < i; j++) {
                    WebPageRoot listed = webPages.get(j);

                    if(listed != null) {
                        if(webPageRoot == listed) {
                            listed.root.setVisibility(View.VISIBLE);
                            listed.webView.setVisibility(View.VISIBLE);
                            listed.controller.layout.setVisibility(View.VISIBLE);
                            int resId;
                            if(listed.incognito) resId = R.drawable.activity_triangle_incognito;
                            else resId = R.drawable.activity_triangle;
                            caretView.setImageResource(resId);
                            found = true;
                        } else {
                            listed.webView.setVisibility(View.GONE);
                            listed.root.setVisibility(View.GONE);
                            listed.controller.layout.setVisibility(View.GONE);
                        }
                    }
                }

            }

            if(! found) {
                webPageRoot = webCoinView.createWebPage();
                if(webPageRoot != null) {
                    webPages.add(webPageRoot);
                    mainFrame.addView(webPageRoot.root);
                    webPageRoot.webView.requestFocus();
                }

            }
        }
    }

    public final void showCenterWebPage() {
        // -1 means there is no centre coin, and nothing is shown.
        int index = CoinScroller.getInstance().getCenterIndex();
        if (index != -1) {
            showWebPage(index);
        }
    }

    public final void hideRack() {
        // shown is cleared before the fade starts so the end callback can tell whether showWebPage
        // ran in between. Cancelling the animator also reaches onAnimationEnd, where shown is then
        // true and the view stays visible.
        shown = false;
        ObjectAnimator objectAnimator = hideAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, new float[] {1.0f, 0.0f });
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(shown == false)
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        objectAnimator.start();

    }

    public final void openUrlInActivity(String url) {
        Intent i = new Intent(context, WebPageRackActivity.class);
        // NEW_TASK lets the start work from a context that is not an Activity, SINGLE_TOP reuses
        // an instance already on top, and the task is kept out of the recents list.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("url", url);
        context.startActivity(i);
    }

    public final float getTranslationMaxY() {
        return translationMaxY;
    }

    /**
     * Every back press and every show passes through here, so the app bar is fully expanded and
     * the coin scroller shown again.
     */
    private void expandAppBar() {
        appBar.setExpanded(true);
        CoinScroller.getInstance().show();
    }

    /**
     * Stores the file for the bar's open action, then slides the container up by slideDistance
     * over two seconds. pendingAnimations counts how many hides are still queued.
     */
    public final void showSnackbar(final String path, final String mimeType) {
        if (snackbar != null) {
            final OpenFileButton bar = snackbar;
            bar.filePath = path;
            bar.mimeType = mimeType;
            bar.container.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(bar.container, "translationY", new float[] {0.0f, -bar.slideDistance}).setDuration(2000L).start();
            bar.pendingAnimations++;
            // slide the bar back once no newer message is pending
            new Handler().postDelayed(new OpenFileButton.HideRunnable(bar), 5000L);
        }
    }

    /**
     * Only a portrait-to-landscape switch records lastRotateTime; every change updates the stored
     * orientation.
     */
    protected final void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if(orientation == Configuration.ORIENTATION_PORTRAIT && newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            lastRotateTime = TimeUtil.getTimeMillis();
        }
        orientation = newConfiguration.orientation;
    }

    public final void handleBackPressed() {
        // Attaches first so a back press can still be handled if the delayed attach has not run
        // yet.
        if (!added) attachToWindow();
        if (ServiceViewManager.getInstance() != null) {
            int backAction = AppSettings.getBackButtonActionType();
            // The close action always goes through handleBack. Any other value uses handleBack only
            // when the centre page has history, and otherwise dismisses the scroller.
            if (backAction == AppSettings.getInstance().BUTTON_ACTION_TYPE_CLOSE) {
                handleBack();
            } else {
                WebCoinView centre = CoinScroller.getInstance().getCenterCoin();
                if (centre != null && centre.getWebPageRoot() != null && centre.getWebPageRoot().webView != null
                        && centre.getWebPageRoot().webView.canGoBack())
                    handleBack();
                else CoinScroller.getInstance().dismiss();
            }
        }

    }

    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Acting only on ACTION_UP handles each press once; the event is still passed on to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            handleBackPressed();

        return super.dispatchKeyEvent(event);
    }

    protected final void onDetachedFromWindow() {
        // Stops any pending delayed attach and any later handleBack from acting.
        active = false;
        super.onDetachedFromWindow();
    }
}

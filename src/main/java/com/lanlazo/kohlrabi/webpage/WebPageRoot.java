/*
 * Builds one browser page: a root layout holding a PageWebView with a shadow image, progress views
 * and two fading scroll buttons. It also places its BrowserToolbar in the rack's title frame. The
 * show* methods switch the toolbar between URL editor, find bar, title bar and selection bar. Each
 * records a ToolbarState through setState, which pins the rack's top bar while editing and frees
 * it again afterwards. A hidden child view clears the web view's listeners and drops the web view
 * when the root leaves its window.
 */
package com.lanlazo.kohlrabi.webpage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.webpage.autocomplete.BrowserToolbar;
import com.lanlazo.kohlrabi.webpage.autocomplete.KeyboardShowRunnable;
import com.lanlazo.kohlrabi.webpage.autocomplete.UrlBar;
import com.pnikosis.materialishprogress.ProgressWheel;

public final class WebPageRoot {
    /**
     * Starts as browsing; setState reads the old value before replacing it.
     */
    public int state = ToolbarState.STATE_BROWSING;

    public LinearLayout root;
    public PageWebView webView = null;

    private Context context;
    public boolean incognito;
    public BrowserToolbar controller = null;
    private FrameLayout progressFrame;
    private ProgressWheel progressWheel;
    private TextView progressText;
    ImageView topButton;
    ImageView bottomButton;
    /**
     * where 1 means the top button and 2 the bottom one; a fade sets the matching flag to true
     * when it starts.
     */
    boolean topShown = false;
    boolean bottomShown = false;
    /**
     * Mirrors whether the progress text is visible; the rack's back handling reads it.
     */
    boolean progressShown = false;
    private int scrollOffset = 0;

    /**
     * Always starts the fade from 0.54 alpha, the resting opacity of the buttons.
     */
    static void fadeButtonFromRunnable(WebPageRoot root, View view, float opacity, boolean state, int where) {
        root.fadeButton(view, 0.54f, opacity, state, where);
    }

    /**
     * Creating a page also creates the rack singleton if it does not exist yet, because the
     * toolbar is added to the rack's title frame.
     */
    public WebPageRoot(Context context, String url, boolean incognito) {
        super();
        this.incognito = incognito;
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = (LinearLayout) inflater.inflate(R.layout.webpage_root, null);
        // A child of root, so it leaves the window together with the root and can clean up the web
        // view.
        DetachClearView clearView = new DetachClearView(this.context);
        root.addView(clearView);

        // Lets the WebView draw the whole document and not only the visible part; this must happen
        // before any WebView is created, so it runs before PageWebView is built.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        webView = new PageWebView(this.context, this, incognito);
        webView.setBackgroundColor(Color.WHITE);

        progressFrame = (FrameLayout) root.findViewById(R.id.frame_progress);
        progressWheel = (ProgressWheel) root.findViewById(R.id.progress_wheel);
        progressText = (TextView) root.findViewById(R.id.tv_progress);

        topButton = (ImageView) root.findViewById(R.id.iv_top);
        bottomButton = (ImageView) root.findViewById(R.id.iv_bottom);

        // withCircleBackground recycles these bitmaps, so they are not used after the two calls
        // below.
        Bitmap dataUp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_totop_white);
        Bitmap dataDown = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_tobottom_white);

        topButton.setImageBitmap(withCircleBackground(dataUp));
        bottomButton.setImageBitmap(withCircleBackground(dataDown));

        topButton.setOnClickListener( new View.OnClickListener() {
            public final void onClick(View v) {
                webView.scrollTo(0, 0);
            }
        });

        // Scrolls to the content height in pixels. On Jelly Bean MR2 and older this is content
        // height times scale, rounded: 2000 × 1.5 + 0.5 = 3000.5 gives 3000.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                int yPosition;
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    yPosition = (int) (webView.getContentHeight() * webView.getScale() + 0.5);
                } else {
                    yPosition = webView.capturePicture().getHeight(); // 콘텐츠 높이
                }
                webView.scrollTo(0, yPosition);
            }
        });

        WebPageRack rack = WebPageRack.getInstance();

        // The toolbar starts hidden; the rack's showWebPage makes it visible only while this page
        // is the shown one.
        controller = new BrowserToolbar(this.context, this);
        controller.layout.setVisibility(View.GONE);
        FrameLayout toolbarLayout = controller.layout;
        rack.titleFrame.addView(toolbarLayout);

        FrameLayout webViewContainer = (FrameLayout) root.findViewById(R.id.webpage_webview);
        webViewContainer.addView(webView);

        // The shadow image is added after the web view, so it draws over the page's top edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        ImageView imageView = new ImageView(this.context);
        imageView.setImageResource(R.drawable.adress_shadow);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(params);

        webViewContainer.addView(imageView);
        // A null or empty url opens the quick-link page.
        if (url == null || url.equals("")) {
            this.webView.loadUrl(AppSettings.getQuickLinkUrl());
            return;
        }
        this.webView.loadUrl(url);
    }

    /**
     * On detach it clears the chrome client listener and the view client's callback and
     * infoListener, then sets webView to null. From then on the page has no web view.
     */
    private final class DetachClearView extends View {
        public DetachClearView(Context context) {
            super(context);
        }


        @Override
        protected final void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (webView != null) {
                PageWebView wv = webView;
                if (wv.chromeClient != null) {
                    wv.chromeClient.listener = null;
                }
                if (wv.viewClient != null) {
                    wv.viewClient.callback = null;
                }
                if (wv.viewClient != null) {
                    wv.viewClient.infoListener = null;
                }
            }
            webView = null;
        }
    }

    /**
     * progressShown follows the text only, not the wheel.
     */
    public final void setProgressVisible(boolean showWheel, boolean showText) {
        if (showWheel) {
            progressWheel.setVisibility(View.VISIBLE);
        } else {
            progressWheel.setVisibility(View.GONE);
        }

        if (showText) {
            progressText.setVisibility(View.VISIBLE);
        } else {
            progressText.setVisibility(View.GONE);
        }

        progressShown = showText;
    }

    /**
     * For example, 42 is shown as "42%".
     */
    public final void setProgressPercent(int percent) {
        progressText.setText(String.valueOf(percent) + "%");
    }

    /**
     * Toolbar modes stored in state; only editing changes the rack's scroll flags.
     */
    public static final class ToolbarState {
        public static final int STATE_HOME = 1;
        public static final int STATE_BROWSING = 2;
        public static final int STATE_EDITING = 3;
        public static final int STATE_MENU = 4;

        private static final int[] STATES = new int[] { STATE_HOME, STATE_BROWSING, STATE_EDITING, STATE_MENU };

    }

    public final void refreshUrl() {
        showUrlEditor(webView.getLastURL());
    }

    /**
     * Works only when the title bar, URL editor, selection bar and edit text all exist. Null,
     * about:blank and the quick-link URL leave the field empty; other URLs lose their web prefix.
     * The text is set only when the bar has suggestions. Selecting all makes typing replace the
     * old URL.
     */
    public final void showUrlEditor(String url) {
        int ret = 0;

        if (controller != null) {
            BrowserToolbar toolbar = controller;
            if (toolbar.titleBar != null && toolbar.urlEditor != null && toolbar.selectionBar != null && toolbar.editText != null) {
                if (toolbar.selectionBar.bar.getVisibility() == View.VISIBLE) {
                    toolbar.selectionBar.bar.setVisibility(View.GONE);
                }
                toolbar.titleBar.layout.setVisibility(View.GONE);
                toolbar.urlEditor.setVisibility(View.VISIBLE);
                toolbar.editText.setVisibility(View.VISIBLE);

                final UrlBar urlBar = toolbar.urlEditor;
                if (urlBar.suggestions != null) {
                    String text;
                    if (url == null) {
                        text = "";
                    } else if (url.equals("about:blank")) {
                        text = "";
                    } else {
                        if (url.equals(AppSettings.getQuickLinkUrl())) {
                            text = "";
                        } else {
                            text = UrlUtils.stripWebPrefix(url);
                        }
                    }
                    urlBar.setText(text);
                }
                urlBar.requestFocus();
                urlBar.selectAll();
                // bring up the soft keyboard once the url bar has focus
                new Handler().postDelayed(new KeyboardShowRunnable(urlBar), 150L);
                toolbar.clearButton.setVisibility(View.VISIBLE);
                ret = 1;
            }
        }

        if(ret != 0) setState(ToolbarState.STATE_EDITING);
    }

    /**
     * Hides every other toolbar part and shows the find bar; this mode is stored as STATE_HOME.
     */
    public final void showFindBar() {
        int ret = 0;
        if(controller != null) {
            BrowserToolbar toolbar = controller;
            if (toolbar.titleBar != null && toolbar.urlEditor != null && toolbar.selectionBar != null && toolbar.editText != null) {
                toolbar.selectionBar.bar.setVisibility(View.GONE);
                toolbar.titleBar.layout.setVisibility(View.GONE);
                toolbar.urlEditor.setVisibility(View.GONE);
                toolbar.editText.setVisibility(View.GONE);
                toolbar.clearButton.setVisibility(View.GONE);
                toolbar.findBar.bar.setVisibility(View.VISIBLE);
                ret = 1;
            }
        }

        if(ret != 0) setState(ToolbarState.STATE_HOME);
    }

    /**
     * Returns to the title bar only when the find query is empty. Otherwise it just clears the
     * find results and leaves the state unchanged.
     */
    public final void showTitleBar() {
        int ret = 0;

        if(controller != null) {
            BrowserToolbar toolbar = controller;
            if (toolbar.titleBar != null && toolbar.urlEditor != null && toolbar.selectionBar != null && toolbar.editText != null) {
                if (toolbar.findBar.getQuery().length() == 0 && toolbar.findBar.getQuery().equals("")) {
                    if (toolbar.selectionBar.bar.getVisibility() == View.VISIBLE) {
                        toolbar.selectionBar.bar.setVisibility(View.GONE);
                    }
                    toolbar.urlEditor.setVisibility(View.GONE);
                    toolbar.editText.setVisibility(View.GONE);
                    toolbar.clearButton.setVisibility(View.GONE);
                    toolbar.titleBar.layout.setVisibility(View.VISIBLE);
                    ret = 1;
                } else {
                    toolbar.findBar.clearResults();
                }
            }
        }

        if(ret != 0) setState(ToolbarState.STATE_BROWSING);
    }

    /**
     * Closes the find bar and shows only the selection bar, stored as STATE_MENU.
     */
    public final void showSelectionBar() {
        int ret = 0;
        if (controller != null) {
            BrowserToolbar toolbar = controller;
            if (toolbar.titleBar != null && toolbar.urlEditor != null && toolbar.selectionBar != null && toolbar.editText != null) {
                toolbar.titleBar.layout.setVisibility(View.GONE);
                toolbar.findBar.close();
                toolbar.urlEditor.setVisibility(View.GONE);
                toolbar.editText.setVisibility(View.GONE);
                toolbar.clearButton.setVisibility(View.GONE);
                toolbar.selectionBar.bar.setVisibility(View.VISIBLE);
                ret = 1;
            }
        }

        if (ret != 0) setState(ToolbarState.STATE_MENU);
    }

    /**
     * Fades view from begin to end alpha over 500 ms. If the button's shown flag was cleared while
     * running, the end callback fades it back in after 500 ms. Otherwise state true means fade out
     * from 0.54 after a 500 ms hold, and state false means hide the view with GONE.
     */
    final void fadeButton(View view, float begin, float end, boolean state, int where) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", new float[] { begin, end });
        alpha.setDuration(500L);
        alpha.addListener((new Animator.AnimatorListener() {
            public final void onAnimationStart(Animator animator) {
                if(where == 1){
                    topShown = true;
                }else if(where == 2){
                    bottomShown = true;
                }
            }

            public final void onAnimationCancel(Animator animator) {
            }

            public final void onAnimationEnd(Animator animator) {

                if(where == 1 && (topShown == false) ){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            fadeButtonFromRunnable(WebPageRoot.this, view, 0.54f, true, where);
                        }
                    }, 500);

                }else if(where ==2 && (bottomShown == false)){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            fadeButtonFromRunnable(WebPageRoot.this, view, 0.54f, true, where);
                        }
                    }, 500);
                }
                else if(state) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            fadeButtonFromRunnable(WebPageRoot.this, view, 0.0F, false, where);
                        }
                    }, 500);
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            public final void onAnimationRepeat(Animator animator) {
            }
        }));
        alpha.start();
    }

    /**
     * Draws the icon centred on a 48 dp dark grey circle at alpha 54 of 255. The offsets use
     * integer division, so a 96 px canvas with a 48 px icon gives left = 24. The source bitmap is
     * recycled here.
     */
    private static Bitmap withCircleBackground(Bitmap source) {
        int width = ScreenMetrics.getInstance().dpToPx(48);
        int height = ScreenMetrics.getInstance().dpToPx(48);
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        int color = Color.parseColor("#333333");
        Paint paint = new Paint();
        RectF rect = new RectF(0, 0, width, height);
        paint.setAntiAlias(true);
        paint.setColor(color);
        // After setColor, which sets the alpha too.
        paint.setAlpha(54);
        canvas.drawOval(rect, paint);
        float left = (width - source.getWidth()) / 2;
        float top = (height - source.getHeight()) / 2;
        canvas.drawBitmap(source, left, top, null);
        source.recycle();
        return targetBitmap;
    }

    /**
     * Entering editing pins the top bar so the URL editor stays in view. Leaving editing lets it
     * scroll again, and any other change leaves the flags alone. The old state must be read before
     * it is overwritten.
     */
    private void setState(int state) {
        if (state == ToolbarState.STATE_EDITING) {
            setFullScreen(false);
        } else if(this.state == ToolbarState.STATE_EDITING) {
            setFullScreen(true);
        }
        this.state = state;
    }

    /**
     * Does nothing when there is no service view manager or the FullScreen setting is off; in that
     * case the scroll flags stay as they were.
     */
    private static void setFullScreen(boolean flag) {
        if(ServiceViewManager.getInstance() != null) {
            if(AppSettings.getBoolean("FullScreen", true)) {
                WebPageRack.getInstance().setTopScrollFlags(flag);
            }
        }
    }

}

/*
 * Bookmark drop target among the floating tabs. A click in COINS mode bookmarks every open coin's
 * page. Each page's URL goes to both RecordHelper and BookmarkManager, unless it is null, is the
 * quick-link page, or is already saved. One toast then reports the result, and FrontierCoinView
 * animates back to OverlayState's saved position. A click in CENTER mode bookmarks only the centre
 * coin. FrontierCoinView then slides from its current window position to the saved position, is
 * hidden, and the centre coin is shown.
 */
package com.lanlazo.kohlrabi.coin;

import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.FrameLoop;
import com.lanlazo.kohlrabi.util.RecordHelper;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.ViewMoveAnimator;

public final class BookmarkTab extends FloatingTab {

    public BookmarkTab() {
        super(ServiceViewManager.getInstance());
        this.setIconResource(R.drawable.ic_tab_bookmark);
        this.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onTabClick() {
        // The mode is read from OverlayState; for any value other than COINS or CENTER the click
        // does nothing.
        if (OverlayState.getInstance().mode == OverlayState.Mode.COINS) {
            int coinCount = CoinScroller.getInstance().getCoinCount();
            if (coinCount != 0) {
                int cntBmkWrtn = 0;
                String lastBmkWrtn = null;
                String bmkWrtn = null;

                // lastBmkWrtn ends up holding the URL of the last non-null coin, saved or not, and
                // possibly null; it decides whether the "nothing written" toast appears.
                for (int i = 0; coinCount > i; i++) {
                    WebCoinView coin = CoinScroller.getInstance().getCoinAt(i);
                    if (coin != null) {
                        String url = coin.getWebPageRoot().webView.getUrl();
                        lastBmkWrtn = url;
                        if (url != null && !url.equals(AppSettings.getInstance().getQuickLinkUrl())) {
                            if (!RecordHelper.getInstance().isSaved(url)) {
                                RecordHelper.getInstance().saveRecord(url);
                                BookmarkManager.getInstance().addItem(url);
                                bmkWrtn = url;

                                cntBmkWrtn++;
                            }
                        }
                    }
                }

                // Three new URLs give the count toast with 3, and one gives the toast naming that
                // URL. None new gives the "no" toast, but only if the last coin's URL is a real
                // page; when it is null or the quick link, nothing is shown.
                if (cntBmkWrtn > 1) {
                    Toast.makeText(getContext(), StringResources.getInstance().getString(R.string.toast_write_bookmark_count, cntBmkWrtn), Toast.LENGTH_SHORT).show();
                } else if (cntBmkWrtn == 1){
                    Toast.makeText(getContext(), StringResources.getInstance().getString(R.string.toast_write_bookmark, bmkWrtn), Toast.LENGTH_SHORT).show();
                } else if (lastBmkWrtn != null && !lastBmkWrtn.equals(AppSettings.getInstance().getQuickLinkUrl())) {
                    Toast.makeText(getContext(), StringResources.getInstance().getString(R.string.toast_write_bookmark_no), Toast.LENGTH_SHORT).show();
                }
            }

            // This return animation runs even when there were no coins or nothing was saved.
            int px = OverlayState.getInstance().lastX;
            int py = OverlayState.getInstance().lastY;
            FrontierCoinView.getInstance().animateTo(px, py);


        } else if (OverlayState.getInstance().mode == OverlayState.Mode.CENTER) {
            WebCoinView coin = CoinScroller.getInstance().getCenterCoin();
            if (coin != null) {
                String url = coin.getWebPageRoot().webView.getUrl();
                // For a null or quick-link URL nothing is saved and no toast appears, but the
                // slide-and-reveal below still runs.
                if (url != null && !url.equals(AppSettings.getInstance().getQuickLinkUrl())) {
                    if (!RecordHelper.getInstance().isSaved(url)) {
                        RecordHelper.getInstance().saveRecord(url);
                        BookmarkManager.getInstance().addItem(url);
                        Toast.makeText(getContext(), StringResources.getInstance().getString(R.string.toast_write_bookmark, url), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getContext(), StringResources.getInstance().getString(R.string.toast_write_bookmark_no), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Without window params for FrontierCoinView there is no start point, so the return animation
            // and the centre reveal are both skipped.
            WindowManager.LayoutParams lp = ServiceViewManager.getLayoutParams(FrontierCoinView.getInstance());
            if (lp == null) return;

            Point p = OverlayState.getInstance().getPosition();

            // Marked busy for the whole slide and for 1000 ms after it ends.
            FrontierCoinView.getInstance().setBusy(true);
            new FrameLoop(new ViewMoveAnimator(lp.x, lp.y, p.x, p.y,
                    0.5f, 1.5f, new ViewMoveAnimator.AnimationEndListener() {

                @Override
                public void onEnd(View v, boolean isCanceled) {
                    // isCanceled is not checked, so a cancelled slide still hides the frontier
                    // coin and reveals the centre.
                    FrontierCoinView.getInstance().hide();
                    CoinScroller.getInstance().showCenter();

                    // new Handler() posts to the looper of the thread running onEnd.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FrontierCoinView.getInstance().setBusy(false);
                        }
                    }, 1000);
                }

            }), FrontierCoinView.getInstance()).start();
        }
    }
}

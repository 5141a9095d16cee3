/*
 * Keeps one overlay coin window in step with CoinScroller's center tab: refresh copies that tab's
 * progress and favicon, and updateVisibility picks the badge side from the window's x. Positions
 * go through the view's window LayoutParams. snapToEdge and restorePosition place the coin from
 * saved AppSettings values and pass the same coordinates to OverlayState. The orientation field is
 * shared by refresh, onConfigurationChanged and FrontierToCoinListener so that a rotation leads to
 * a snap. Every layout method does nothing when the view has no window LayoutParams.
 */
package com.lanlazo.kohlrabi.coin;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.FrameLoop;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.ViewMoveAnimator;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;

/**
 * Single floating coin that stands for the center tab. It shows that tab's progress and favicon,
 * plus count badges on the left or right side.
 */
public final class FrontierCoinView extends CoinView {
    /**
     * Created on the first getInstance call and reused after that.
     */
    static FrontierCoinView instance = null;

    /**
     * Both badges always hold the same count; only the side methods decide which one, if any, is
     * seen.
     */
    private TextView leftCount = null;
    private TextView rightCount = null;

    /**
     * Set through setBusy. While true, WebCoinView ignores the taps and touch-downs that would
     * recenter or move coins.
     */
    boolean busy = false;

    /**
     * Last orientation seen. refresh, onConfigurationChanged and the animation end listener
     * compare against it to detect a rotation.
     */
    int orientation;

    /**
     * Private so that getInstance is the only way to build it. The badge layout is inflated
     * without a parent and then added as a child of the coin.
     */
    private FrontierCoinView() {
        super(ServiceViewManager.getInstance(), R.drawable.tab_bg_1);

        FrameLayout countLayout = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.coin_count, null);

        leftCount = (TextView) countLayout.findViewById(R.id.tv_count_left);
        rightCount = (TextView) countLayout.findViewById(R.id.tv_count_right);

        addView(countLayout);

        // Captured at creation so that the first later rotation can be detected.
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Created lazily on the first call, taking ServiceViewManager's current instance as its
     * Context at that moment.
     */
    public static FrontierCoinView getInstance() {
        if (instance == null) {
            instance = new FrontierCoinView();
        }
        return instance;
    }

    /**
     * Writes the count to both badges. Which badge is visible is decided separately by
     * updateVisibility, refresh or hide.
     */
    public final void setCount(int count) {
        if (leftCount != null) {
            setCountText(leftCount, count);
        }

        if (rightCount != null) {
            setCountText(rightCount, count);
        }
    }

    /**
     * A count of 1 or less is hidden by alpha, 2 to 98 is shown as the number, and 99 or more is
     * shown as "99+".
     */
    private static void setCountText(TextView textView, int count) {
        if (count > 1) {
            if (count < 99) {
                textView.setText(Integer.toString(count));
            } else {
                textView.setText("99+");
            }
            // Alpha is restored here because a count of 1 or less set it to 0 earlier; visibility
            // itself is left to the side methods.
            textView.setAlpha(1.0f);
        } else {
            textView.setAlpha(0.0f);
        }
    }

    /**
     * Spacing and coin height are read from CoinDimens and width from ScreenMetrics on each call,
     * so the choice follows the current screen size after a rotation.
     */
    public final void updateVisibility() {
        int SNAP_MARGIN = CoinDimens.getInstance().getSpacing();
        int size = CoinDimens.getInstance().getCoinHeight();
        int screenWidth = ScreenMetrics.getInstance().getScreenWidth();

        // Left and right snap x positions. With coin height 100, margin 10 and width 1080, they
        // are -40 and 1020.
        final int leftSnapX = -size / 2 + SNAP_MARGIN;
        final int rightSnapX = screenWidth - size / 2 - SNAP_MARGIN;

        WindowManager.LayoutParams layoutParams = ServiceViewManager.getLayoutParams(this);
        if (layoutParams != null) {
            // Shows the left badge when the coin's x is nearer the left snap position. An equal
            // distance shows the right badge.
            if (Math.abs(rightSnapX - layoutParams.x) > Math.abs(leftSnapX - layoutParams.x)) {
                // With snap positions -40 and 1020, an x of 400 is 440 from the left and 620 from
                // the right, so the left badge shows.
                setSideVisible(true);
            } else {
                setSideVisible(false);
            }
        }
    }

    /**
     * true shows the left badge and hides the right one; false does the opposite, so at most one
     * badge is visible.
     */
    private void setSideVisible(boolean visible) {
        if (leftCount != null) {
            leftCount.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (rightCount != null) {
            rightCount.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void hideCounts() {
        if (leftCount != null) {
            leftCount.setVisibility(View.INVISIBLE);
        }

        if (rightCount != null) {
            rightCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the coin again. It snaps first if the orientation changed since it was last seen, then
     * copies the center tab's state. With no center tab it shows the default icon at zero
     * progress. Both early returns leave the badges as they were; only the full path hides them.
     */
    public final void refresh() {
        if (orientation != getResources().getConfiguration().orientation) {
            // 변경전 방향과 다르면 엣지 위치를 교정한다.
            snapToEdge();
        }
        // Recorded after the check, so the next call snaps only on another rotation.
        orientation = getResources().getConfiguration().orientation;

        setVisibility(VISIBLE);

        WebCoinView centerCoin = CoinScroller.getInstance().getCenterCoin();
        if (centerCoin == null) {
            setIconResource(R.drawable.ic_tab_default);
            setProgress(0.0f);

            return;
        }

        // 프로그레스 바 갱신
        setProgress(centerCoin.getProgress());

        // 파비콘 갱신
        String lastUrl = centerCoin.getLastUrl();
        // A tab with no URL keeps its progress but gets the default icon.
        if (lastUrl == null) {
            setIconResource(R.drawable.ic_tab_default);
            return;
        }

        // The favicon URL is looked up in the page info cache by the tab's last URL. When the
        // cache has none, the default icon is used.
        String faviconUrl = PageInfoCache.getInstance().getFavicon(lastUrl);
        if (faviconUrl != null) {
            setIconUrl(faviconUrl);
        } else {
            setIconResource(R.drawable.ic_tab_default);
        }

        // Reached only when the tab has a URL; the early returns above skip it.
        hideCounts();
    }

    public final void hide() {
        hideCounts();

        setVisibility(INVISIBLE);
    }

    public final void setBusy(boolean newValue) {
        busy = newValue;
    }

    /**
     * The saved x and y are reused only when the current orientation equals the one stored as
     * "lastOrientation". Otherwise snapToEdge rebuilds the position from the same saved values.
     * OverlayState is updated in both branches, because snapToEdge updates it itself.
     */
    public final void restorePosition() {
        WindowManager.LayoutParams layoutParams = ServiceViewManager.getLayoutParams(this);
        if (layoutParams != null) {
            // When no orientation was saved, the current one is the default, so the saved x and y
            // are restored.
            int lastOrientation = AppSettings.getInstance().getInt("lastOrientation", MainApplication.getInstance().getResources().getConfiguration().orientation);
            int currentOrientation = getResources().getConfiguration().orientation;

            if (lastOrientation != currentOrientation) {
                // 이전 값과 다른 방향이면 엣지 위치를 교정한다.
                snapToEdge();
            } else {
                layoutParams.x = AppSettings.getInstance().getLastCoinX();
                layoutParams.y = AppSettings.getInstance().getLastCoinY();
                OverlayState.getInstance().setPosition(layoutParams.x, layoutParams.y);
            }

            ServiceViewManager.getInstance().updateView(this, layoutParams);

            // Runs after the update, so the badge side matches the restored or snapped x.
            updateVisibility();
        }
    }

    /**
     * Nothing is written back to AppSettings here, so repeated snaps always start from the same
     * saved x and y.
     */
    final void snapToEdge() {
        WindowManager.LayoutParams layoutParams = ServiceViewManager.getLayoutParams(this);
        if (layoutParams != null) {
            // The saved y is scaled by height over width. For example, 1920 / 1080 gives about
            // 1.78, so a saved y of 500 becomes 888.
            float lastCoinYProportion = (float)ScreenMetrics.getInstance().getScreenHeight() / ScreenMetrics.getInstance().getScreenWidth();

            int SNAP_MARGIN = CoinDimens.getInstance().getSpacing();
            int lastCoinX = AppSettings.getInstance().getLastCoinX();
            int size = CoinDimens.getInstance().getCoinHeight();
            int screenWidth = ScreenMetrics.getInstance().getScreenWidth();

            // With coin height 100 and width 1080, a saved x of 480 puts the center at 530, which
            // is below 540, so the coin goes left to -40. A saved x of 490 gives 540 and goes
            // right to 1020.
            int positionX;
            // The side is chosen from the saved x, not the current layout x: the coin's center is
            // compared with half the screen width.
            if (lastCoinX + size / 2 < screenWidth / 2) {
                // 화면 왼쪽에 붙여준다.
                positionX = -size / 2 + SNAP_MARGIN;
            } else {
                // 화면 오른쪽에 붙여준다.
                positionX = screenWidth - size / 2 - SNAP_MARGIN;
            }

            int positionY = (int)(AppSettings.getInstance().getLastCoinY() * lastCoinYProportion);

            // 적용 경과를 관리자에 전달한다.
            layoutParams.x = positionX;
            layoutParams.y = positionY;

            // OverlayState gets the same position as the window.
            OverlayState.getInstance().setPosition(positionX, positionY);
            ServiceViewManager.getInstance().updateView(this, layoutParams);
        }
    }

    /**
     * Unlike snapToEdge, this does not pass the position to OverlayState, and it does nothing when
     * the view has no window params.
     */
    public final void animateTo(int destX, int destY) {
        WindowManager.LayoutParams layoutParams = ServiceViewManager.getLayoutParams(this);
        if (layoutParams != null) {
            // Animates from the current layout position to the destination.
            FrameLoop anim = new FrameLoop(new ViewMoveAnimator(layoutParams.x, layoutParams.y, destX, destY), this);
            anim.start();
        }
    }

    /**
     * Moves the window at once. updateVisibility is not called, so the badge side may still match
     * the old x.
     */
    public final void setPosition(int x, int y) {
        WindowManager.LayoutParams layoutParams = ServiceViewManager.getLayoutParams(this);
        if (layoutParams != null) {
            layoutParams.x = x;
            layoutParams.y = y;
            ServiceViewManager.getInstance().updateView(this, layoutParams);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only frontier mode snaps here. The orientation is recorded either way, so a later
        // refresh does not snap again for this same rotation.
        if (orientation != newConfig.orientation) {
            if (CoinScroller.getInstance().getFrontierMode()) {
                // 변경전 방향과 다르면서 프론티어 모드일때엣지 위치를 교정한다.
                snapToEdge();
            }
        }

        orientation = newConfig.orientation;
    }

    /**
     * Runs when a move animation of this coin ends, whether cancelled or not. It first picks the
     * badge side for the final x. Then it snaps if the current orientation differs from the
     * recorded one. The orientation field is left unchanged here, so a later refresh compares
     * against the same old value.
     */
    static final class FrontierToCoinListener implements ViewMoveAnimator.AnimationEndListener {
        final FrontierCoinView coinView;

        FrontierToCoinListener(FrontierCoinView coinView) {
            this.coinView = coinView;
        }

        @Override
        public final void onEnd(View view, boolean isCanceled) {
            // Once the view manager instance is gone, there is nothing left to update.
            if (ServiceViewManager.getInstance() == null) {
                return;
            }

            coinView.updateVisibility();

            // If the orientation differs from the one last recorded, the coin is moved to an edge
            // again.
            if (coinView.orientation != coinView.getResources().getConfiguration().orientation) {
                coinView.snapToEdge();
            }
        }
    }
}

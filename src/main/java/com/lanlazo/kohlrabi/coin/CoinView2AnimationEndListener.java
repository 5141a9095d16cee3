package com.lanlazo.kohlrabi.coin;

import android.view.View;

import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.ViewMoveAnimator;

final class CoinView2AnimationEndListener implements ViewMoveAnimator.AnimationEndListener {
    final CoinView2 coinView;

    CoinView2AnimationEndListener(CoinView2 coinView) {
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

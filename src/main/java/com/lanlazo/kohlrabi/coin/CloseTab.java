package com.lanlazo.kohlrabi.coin;

import android.view.View;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.ServiceViewManager;

public final class CloseTab extends FloatingTab {

    public CloseTab() {
        super(ServiceViewManager.getInstance());
        this.setIconResource(R.drawable.ic_tab_close);
        this.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onTabClick() {
        // COINS mode clears every coin. CENTER mode puts FrontierCoinView back at the last saved position
        // and then removes the centre coin after a delay.
        if (OverlayState.getInstance().mode == OverlayState.Mode.COINS) {
            FrontierCoinView.getInstance().hide();
            setVisibility(View.INVISIBLE);
            CoinScroller.getInstance().clearAll();
        } else if (OverlayState.getInstance().mode == OverlayState.Mode.CENTER) {
            int lx = OverlayState.getInstance().lastX;
            int ly = OverlayState.getInstance().lastY;

            FrontierCoinView.getInstance().setPosition(lx, ly);
            FrontierCoinView.getInstance().hide();

            CoinScroller.getInstance().removeCenterDelayed();
            FrontierCoinView.getInstance().hide();
        }
    }
}

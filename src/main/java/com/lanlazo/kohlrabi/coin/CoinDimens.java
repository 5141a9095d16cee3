/*
 * Supplies coin sizes in pixels, converting fixed dp values (height 64, width 72, spacing 15)
 * through ScreenMetrics on every call, so results follow the current density.
 */
package com.lanlazo.kohlrabi.coin;

import com.lanlazo.kohlrabi.util.ScreenMetrics;

public final class CoinDimens {
    private static CoinDimens instance = null;

    public static CoinDimens getInstance() {
        if (instance == null) {
            instance = new CoinDimens();
        }
        return instance;
    }

    public static int getCoinHeight() {
        return ScreenMetrics.getInstance().dpToPx(64);
    }

    public static int getCoinWidth() {
        return ScreenMetrics.getInstance().dpToPx(72);
    }

    public static int getSpacing() {
        return ScreenMetrics.getInstance().dpToPx(15);
    }
}

/*
 * Process-wide singleton holding the overlay mode (CENTER or COINS) and the last coin position.
 * reset() drops the instance, so the next getInstance() starts again in COINS mode at 0,0.
 */
package com.lanlazo.kohlrabi.coin;

import android.graphics.Point;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.AppSettings;

public final class OverlayState {
    private static OverlayState instance = null;

    public static OverlayState getInstance() {
        if (instance == null) {
            instance = new OverlayState();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    int mode = Mode.COINS;
    int lastX;
    int lastY;

    public static final class Mode {
        public static final int
                CENTER = 1,
                COINS = 2;

        private static final int[] VALUES = { CENTER, COINS };

        protected Mode() { }
    }

    /**
     * The mode is assigned first so that setPosition's persistence check sees the new mode.
     */
    public final void setModeAndPosition(int mode, int lx, int ly) {
        this.mode = mode;
        setPosition(lx, ly);
    }

    /**
     * Only COINS positions are written to AppSettings, together with the current orientation;
     * CENTER positions live in memory only.
     */
    public final void setPosition(int lx, int ly) {
        if (this.mode == Mode.COINS) {
            AppSettings.getInstance().putInt("lastCoinPosX", lx);
            AppSettings.getInstance().putInt("lastCoinPosY", ly);
            AppSettings.getInstance().putInt("lastOrientation", MainApplication.getInstance().getResources().getConfiguration().orientation);
        }

        this.lastX = lx;
        this.lastY = ly;
    }

    public final Point getPosition() {
        // A fresh Point is returned on each call, so callers cannot change lastX or lastY through
        // it.
        return new Point(lastX, lastY);
    }
}

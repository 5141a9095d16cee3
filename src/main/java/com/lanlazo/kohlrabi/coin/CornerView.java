/*
 * A black overlay view that is created both fully transparent and invisible, so it shows nothing
 * until a fade runs. FadeInListener is attached to that fade so that a hardware layer is used only
 * while the alpha changes.
 */
package com.lanlazo.kohlrabi.coin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.View;

import com.lanlazo.kohlrabi.util.ServiceViewManager;

/**
 * Full-screen dark window behind the tabs. It starts hidden; TabController.showTabs fades it in
 * to alpha 0.6 while a coin is dragged, and hideTabs hides it again.
 */
public final class CornerView extends View {

    public CornerView() {
        super(ServiceViewManager.getInstance());
        setBackgroundColor(Color.BLACK);
        // Alpha 0 and INVISIBLE are both set, so a fade made visible later starts from fully
        // transparent rather than popping in.
        setAlpha(0.0f);
        setVisibility(View.INVISIBLE);
    }

    /**
     * Draws the view on a hardware layer for the length of the fade only.
     */
    static final class FadeInListener extends AnimatorListenerAdapter {
        final CornerView view;

        FadeInListener(CornerView view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }
}

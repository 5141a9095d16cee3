/*
 * Common base for drop-target tabs: a CoinView on the tab background with an abstract click
 * action.
 */
package com.lanlazo.kohlrabi.coin;

import android.content.Context;

import com.lanlazo.android.flipbrowser.R;

public abstract class FloatingTab extends CoinView {

    public abstract void onTabClick();

    public FloatingTab(Context context) {
        super(context, R.drawable.tab_bg_2);
    }

}

/*
 * Inflates and fills the row view for one menu entry. The constructor inflates the row layout and
 * stores it in the base class's view field, where the popup's adapter attaches the row click
 * listener. bind then stores the item and sets the title. It dims disabled entries and, for
 * checkable ones, shows a check box that mirrors the centre page's desktop mode.
 */
package com.lanlazo.kohlrabi.webpage.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class MoreMenuItemHolder extends ItemBinder {
    private TextView titleView;
    private View itemView;
    private CheckBox checkBox;

    public MoreMenuItemHolder(ViewGroup viewGroup) {
        this.titleView = null;
        // attachToRoot is false, so the parent only supplies layout params; the recycler view
        // attaches the row itself.
        this.itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.more_menu_item, viewGroup, false);
        this.titleView = (TextView) this.itemView.findViewById(R.id.tv_more);
        this.checkBox = (CheckBox) this.itemView.findViewById(R.id.checkBox);
        this.view = this.itemView;
    }

    @Override
    public final void bind(ItemPredicate aItem) {
        boolean isChecked = true;
        this.item = aItem;
        final MoreMenuItem aMenu = (MoreMenuItem) aItem;
        if (this.titleView != null) {
            this.titleView.setText(aMenu.title);
        }
        if (!aMenu.enabled && this.titleView != null) {
            this.titleView.setAlpha(0.24f);
        }
        if (aMenu.checkable) {
            // isChecked is the opposite of desktopMode, and the box gets !isChecked, so it is
            // ticked exactly when desktop mode is on.
            isChecked = CoinScroller.getInstance().getCenterCoin().getWebPageRoot().webView.desktopMode ? false : true;
            this.checkBox.setVisibility(View.VISIBLE);
            this.checkBox.setChecked(!isChecked);
            this.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Tapping the box runs the item's matcher directly; its boolean result is
                    // ignored here, so this path never dismisses the popup by itself.
                    aMenu.matches();
                }
            });
        }
    }
}

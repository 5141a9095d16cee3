/*
 * Inflates one popup row from the weblink_item layout and fills it from a PopupMenuItem. The
 * constructor exposes the row through the inherited view field. bind records the item in the
 * inherited item field, which WeblinkPopup's row click listener reads at tap time to decide what
 * to run.
 */
package com.lanlazo.kohlrabi.webpage.weblink;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class PopupViewHolder extends ItemBinder {
    private TextView titleView = null;
    private ImageView iconView = null;
    private View itemView;

    public PopupViewHolder(ViewGroup viewGroup) {
        // Inflated against the parent so the layout's own size parameters apply, but not attached,
        // since the adapter adds the row itself.
        this.itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weblink_item, viewGroup, false);
        this.titleView = (TextView) this.itemView.findViewById(R.id.tv_weblink);
        this.iconView = (ImageView) this.itemView.findViewById(R.id.iv_weblink);
        this.view = this.itemView;
    }

    @Override
    public final void bind(ItemPredicate itemPredicate) {
        this.item = itemPredicate;
        // The cast assumes every bound item is a PopupMenuItem, which holds for WeblinkPopup's
        // list because it only ever adds that type.
        PopupMenuItem popupMenuItem = (PopupMenuItem) itemPredicate;
        if (this.iconView != null) {
            this.iconView.setImageDrawable(popupMenuItem.icon);
        }
        if (this.titleView != null) {
            this.titleView.setText(popupMenuItem.title);
        }
        // Disabled rows are drawn at 0.24 alpha, enabled ones at full alpha (a recycled row may
        // have shown a disabled item).
        float alpha = popupMenuItem.enabled ? 1f : 0.24f;
        if (this.titleView != null) {
            this.titleView.setAlpha(alpha);
        }
        if (this.iconView != null) {
            this.iconView.setAlpha(alpha);
        }
    }
}

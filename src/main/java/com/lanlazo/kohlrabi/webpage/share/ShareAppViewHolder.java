/*
 * Holds one row of the share list: it inflates the row layout once, and on bind shows the app icon
 * and label loaded from the row's ResolveInfo.
 */
package com.lanlazo.kohlrabi.webpage.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class ShareAppViewHolder extends ItemBinder {
    private TextView label = null;
    private ImageView icon = null;
    private View itemView;

    public ShareAppViewHolder(ViewGroup parent) {
        // Inflating against the parent without attaching gives the row the parent's layout params;
        // RecyclerView attaches it itself.
        itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.shareapp_item, parent, false);
        label = (TextView)itemView.findViewById(R.id.tv_share);
        icon = (ImageView)itemView.findViewById(R.id.iv_share);
        this.view = itemView;
    }

    @Override
    public void bind(ItemPredicate item) {
        // Storing the item lets click handlers on view find what this row currently shows.
        this.item = item;
        ShareAppItem appItem = (ShareAppItem)item;
        // The null checks cover a row layout that lacks the icon or label view.
        if (icon != null) {
            icon.setImageDrawable(appItem.resolveInfo.loadIcon(MainApplication.getInstance().getPackageManager()));
        }
        if( label != null ) {
            label.setText(appItem.resolveInfo.loadLabel(MainApplication.getInstance().getPackageManager()).toString());
        }
    }
}

/*
 * Inflates one action row and binds a SheetItem to it, showing its label and icon and dimming both
 * for disabled rows. The adapter creates each holder and attaches a click listener to view, and
 * that listener reads the item stored by bind.
 */
package com.lanlazo.kohlrabi.record.sheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class SheetItemHolder extends ItemBinder {

    private View rootView;
    private ImageView iconView = null;
    private TextView titleView = null;

    public SheetItemHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        rootView = inflater.inflate(R.layout.bottom_sheet_item, parent, false);

        iconView = (ImageView) rootView.findViewById(R.id.iv_bottom_icon);
        titleView = (TextView) rootView.findViewById(R.id.tv_bottom);

        // view is the ItemBinder field that the adapter attaches the row click listener to.
        this.view = rootView;
    }

    @Override
    public final void bind(ItemPredicate item) {
        // Storing the item here is how the click listener finds the row's SheetItem; the cast
        // requires that only SheetItem instances are bound.
        this.item = item;
        SheetItem content = (SheetItem) item;

        if (titleView != null) titleView.setText(content.label);
        if (iconView != null) iconView.setImageDrawable(content.icon);

        if(!content.enabled){
            // 비활성화 시, 색이 24% 로 연하게 된다.
            if (titleView != null) titleView.setAlpha(0.24f);
            if (iconView != null) iconView.setAlpha(0.24f);
        }
    }
}

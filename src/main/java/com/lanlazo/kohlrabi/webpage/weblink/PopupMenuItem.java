/*
 * Holds one popup row's icon, title and enabled flag; the selection listener goes to the
 * ItemPredicate base, and PopupViewHolder reads these fields when binding.
 */
package com.lanlazo.kohlrabi.webpage.weblink;

import android.graphics.drawable.Drawable;

import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class PopupMenuItem extends ItemPredicate {
    boolean enabled;
    Drawable icon;
    String title;

    public PopupMenuItem(Drawable drawable, String str, boolean z, ItemPredicate.OnSelectListener listener) {
        super(listener);
        this.icon = drawable;
        this.title = str;
        this.enabled = z;
    }
}

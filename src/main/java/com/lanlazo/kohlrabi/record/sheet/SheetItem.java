/*
 * Holds the icon, label and enabled flag of one action row; the row's action is passed to
 * ItemPredicate as its Matcher.
 */
package com.lanlazo.kohlrabi.record.sheet;

import android.graphics.drawable.Drawable;

import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class SheetItem extends ItemPredicate {
    // drawable = 이미지
    // string = 글자
    Drawable icon;
    String label;
    boolean enabled;

    public SheetItem(Drawable icon, String label, boolean enabled, Matcher matcher) {
        super(matcher);

        this.icon = icon;
        this.label = label;
        this.enabled = enabled;
    }
}

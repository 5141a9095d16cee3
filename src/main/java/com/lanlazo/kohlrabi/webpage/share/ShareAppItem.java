/*
 * Pairs one resolved activity with the matcher that handles a tap on its row in the share list.
 */
package com.lanlazo.kohlrabi.webpage.share;

import android.content.pm.ResolveInfo;

import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class ShareAppItem extends ItemPredicate {
    ResolveInfo resolveInfo;
    public ShareAppItem(Matcher matcher, ResolveInfo resolveInfo) {
        super(matcher);
        this.resolveInfo = resolveInfo;
    }
}

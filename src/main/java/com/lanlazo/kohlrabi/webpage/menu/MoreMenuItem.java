/*
 * Holds one menu entry: its title, checkable flag and an enabled flag that starts true, with the
 * action matcher handed to the base class.
 */
package com.lanlazo.kohlrabi.webpage.menu;

import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class MoreMenuItem extends ItemPredicate {
    String title;
    boolean enabled;
    boolean checkable;

    public MoreMenuItem(String title, boolean aCheckable, Matcher aCallback) {
        super(aCallback);
        this.title = title;
        this.enabled = true;
        this.checkable = aCheckable;
    }
}

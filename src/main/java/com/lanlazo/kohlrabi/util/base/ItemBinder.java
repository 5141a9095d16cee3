/*
 * Row binder: view must be set before ItemViewHolder wraps it, since ViewHolder rejects null.
 */
package com.lanlazo.kohlrabi.util.base;

import android.view.View;

public abstract class ItemBinder {

	public View view;
	public ItemPredicate item;

	public abstract void bind(ItemPredicate item);

}

/*
 * Adapts a list of ItemPredicate objects to a RecyclerView: each row gets its own ItemBinder from
 * createItemBinder, wrapped in an ItemViewHolder, and binding hands the item at that position to
 * the binder. A null list counts as empty.
 */
package com.lanlazo.kohlrabi.util.base;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public abstract class ItemAdapter extends RecyclerView.Adapter {
	
	public List<ItemPredicate> items = null;
	
	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}
	
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemViewHolder(createItemBinder(parent, viewType));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ItemViewHolder) holder, position);
	}

	public void bindItem(ItemViewHolder h, int position) {
		if (items != null)
			h.binder.bind(items.get(position));
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so createItemBinder receives the position as
		// viewType and holders are not shared between positions.
		return position;
	}
	
	protected abstract ItemBinder createItemBinder(ViewGroup parent, int viewType);
	
	// view holder

	public final class ItemViewHolder extends RecyclerView.ViewHolder {
		public ItemBinder binder;

		public ItemViewHolder(ItemBinder binder) {
			super(binder.view);
			this.binder = binder;
		}
	}

}

/*
 * Edits the item list of the ItemAdapter attached to recyclerView and tells the adapter which rows
 * changed. Each add, remove, replace and clear does nothing when recyclerView, its adapter or the
 * adapter's list is null; reload needs only the adapter and swaps in a new list from createItems.
 * The other edits change the current list in place, find items by identity, and shift row numbers
 * by headerRows.
 */
package com.lanlazo.kohlrabi.util.base;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

public abstract class ItemList {
	
	public RecyclerView recyclerView = null;

	protected abstract ArrayList<ItemPredicate> createItems();

	// modify methods
	
	public final void clearItems() {
		ItemAdapter adapter = getItemAdapter();
		if (adapter != null) {
			if(adapter.items != null) {
				adapter.items.clear();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void reload() {
		ItemAdapter adapter = getItemAdapter();
		if (adapter != null) {
			adapter.items = this.createItems();
			adapter.notifyDataSetChanged();
		}
	}
	
	public final void addFirst(ItemPredicate item) {
		ItemAdapter adapter = getItemAdapter();
		if (adapter != null) {
			if(adapter.items != null) {
				adapter.items.add(0, item);
				// The new item is list index 0, so its row is just after any header rows.
				adapter.notifyItemInserted(headerRows(adapter));
			}
		}
	}
	
	public final void removeItem(ItemPredicate item) {
		ItemAdapter adapter = getItemAdapter();
		if (adapter != null) {
			if(adapter.items != null) {
				int index = 0;
				boolean found = false;
				for(ItemPredicate filedata : adapter.items) {
					// Compared with ==, so only the very same object matches, not an equal copy.
					if(filedata == item) {
						found = true;
						break;
					}
					index++;
				}
				if(found) {
					adapter.items.remove(item);
					adapter.notifyItemRemoved(headerRows(adapter) + index);
				}
			}
		}
	}
	
	/**
	 * <p>전달된 old item과 동일한 객체(포인터)가 있으면 전달된 new item으로 치환한다.</p>
	 * @param old	치환될 item
	 * @param new_	새 item
	 */

	public final void replaceItem(ItemPredicate old, ItemPredicate new_) {
		ItemAdapter adapter = getItemAdapter();
		if (adapter != null) {
			if(adapter.items != null) {
				int index = 0;
				boolean found = false;
				for(ItemPredicate filedata : adapter.items) {
					if(filedata == old){
						found = true;
						break;
					}
					index++;
				}
				if(found) {
					adapter.items.remove(index);
					adapter.items.add(index, new_);
					// The size is unchanged, so a changed notice for the one row is enough.
					adapter.notifyItemChanged(headerRows(adapter) + index);
				}
			}
		}
	}

	public final void refreshView() {
			getItemAdapter().notifyDataSetChanged();
			recyclerView.invalidate();
		
	}
	
	// misc. methods

	/** The rows an adapter shows above its items (the bookmarks' sign-in row): item i is row i + this. */
	private static int headerRows(ItemAdapter adapter) {
		// With the base getItemCount this is 0; a count of 6 over 5 items gives 1.
		return adapter.getItemCount() - adapter.items.size();
	}
	
	protected final ItemAdapter getItemAdapter() {
		if (recyclerView == null) return null;
		ItemAdapter adapter = (ItemAdapter) recyclerView.getAdapter();
		return adapter;
	}

}

/*
 * Shows the browsing history as a list. onCreateView inflates the layout, positions the
 * empty-state placeholder, gives the RecyclerView an adapter and an observer, hands the list to
 * the shared HistoryManager and asks it to reload. Taps run the item's own action, but only while
 * the fragment is resumed. Long presses open an action sheet whose action deletes the entry from
 * the HISTORY table, from the manager's list and from the autocomplete cache. The observer swaps
 * between the list and the placeholder whenever the adapter's data changes, and a pull to refresh
 * reloads the list and restores data from Drive.
 */
package com.lanlazo.kohlrabi.record.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.AnalyticsTracker;
import com.lanlazo.kohlrabi.util.DriveSyncManager;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;
import com.lanlazo.kohlrabi.record.sheet.RecordActionSheet;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.webpage.autocomplete.HistoryCache;

public final class HistoryFragment extends Fragment {

    /**
     * Frame holding the inflated placeholder; it is shown instead of the list when the adapter has
     * no items.
     */
    View emptyView;
    RecyclerView recyclerView;
    /**
     * True between onResume() and onPause(); tap handling checks it.
     */
    boolean resumed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.history_swipe_refresh);

        // Place the empty view a fixed fraction down the space left below the bars
        int emptyHeight = ScreenMetrics.getInstance().getScreenHeight()
                - ScreenMetrics.getInstance().statusBarHeight
                - ScreenMetrics.getInstance().dpToPx(240);
        // The top margin is 37.5% of that height less two action bars. For example, a 1920 px
        // screen with a 72 px status bar and 720 px for 240 dp leaves 1128; 1128 minus 2 × 168
        // gives 792, and 792 × 0.375 = 297 px.
        int top = (int)((float)(emptyHeight - ScreenMetrics.getInstance().getActionBarHeight() * 2) * 0.375);
        FrameLayout mEmptyCoinLayout = (FrameLayout) rootView.findViewById(R.id.history_empty);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mEmptyCoinLayout.getLayoutParams();
        lp.topMargin = top;
        lp.bottomMargin = ScreenMetrics.getInstance().getActionBarHeight();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Inflated without a parent, so the placeholder's own root layout params are dropped and
        // the frame's defaults apply.
        mEmptyCoinLayout.addView(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.history_empty, null));
        emptyView = mEmptyCoinLayout;

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_history);
        recyclerView.setClickable(true);
        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        this.recyclerView = recyclerView;
        // The shared manager keeps this list too. It is set before reload() below, which does
        // nothing while the manager's getItemAdapter() returns null.
        HistoryManager.getInstance().recyclerView = this.recyclerView;

        ItemAdapter adapter = new HistoryAdapter();
        this.recyclerView.setAdapter(adapter);
        // Registered before reload(), so the first notifyDataSetChanged from the manager already
        // picks the list or the placeholder.
        adapter.registerAdapterDataObserver(new EmptyStateObserver());
        HistoryManager.getInstance().reload();

        swipeRefreshLayout.setOnRefreshListener(new RefreshListener(swipeRefreshLayout));

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(isVisibleToUser) {
            // Reports a screen view each time the page becomes visible, not when it is hidden.
            AnalyticsTracker.getInstance().sendScreenView("main_history");
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    private final class HistoryAdapter extends ItemAdapter {
        @Override
        protected ItemBinder createItemBinder(ViewGroup parent, int viewType) {
            final ItemBinder holder = new HistoryItemViewHolder(parent, HistoryFragment.this.getContext());
            View view = holder.view;
            view.setOnClickListener(new ItemClickListener(holder));
            view.setLongClickable(true);
            view.setOnLongClickListener(new ItemLongClickListener(holder));
            return holder;
        }

        final class ItemClickListener implements View.OnClickListener {
            private ItemBinder vh;
            ItemClickListener(ItemBinder vh) {
                this.vh = vh;
            }

            @Override
            public void onClick(View v) {
                // Clicks are ignored unless onResume() has run since the last onPause().
                if (resumed) {
                    // The binder's item is set in bind(). It stays null for a holder that has not
                    // been bound yet, and then the tap does nothing.
                    ItemPredicate item = vh.item;
                    if (item != null) {
                        item.matches();
                    }
                }
            }
        }

        final class ItemLongClickListener implements View.OnLongClickListener {
            private ItemBinder vh;
            ItemLongClickListener(ItemBinder vh) {
                this.vh = vh;
            }

            @Override
            public boolean onLongClick(View v) {
                final ItemPredicate item = vh.item;
                // Returning true consumes the press, so no click is fired after it.
                new RecordActionSheet(HistoryFragment.this.getContext(), item, new DeleteConfirmListener(item)).show();
                return true;
            }

            final class DeleteConfirmListener implements RecordActionSheet.ActionListener {

                private ItemPredicate item;
                DeleteConfirmListener(ItemPredicate item) {
                    this.item = item;
                }

                @Override
                public void onAction() {
                    // Assumes the item is a HistoryItem. The row is deleted by its database id,
                    // then the same object is dropped from the manager's list and its URL from the
                    // autocomplete cache.
                    int rowId = ((HistoryItem)item).historyId;
                    RecordDatabase.getInstance().getWritableDatabase().delete("HISTORY",
                            "ID = ?",
                            new String[] { String.valueOf(rowId) });

                    HistoryManager.getInstance().removeItem(item);

                    HistoryCache.getInstance().remove(((HistoryItem)item).url);
                }
            }
        }
    }

    final class EmptyStateObserver extends RecyclerView.AdapterDataObserver {

        /**
         * Does nothing until both an adapter and the placeholder exist. Otherwise exactly one of
         * the list and the placeholder is visible, chosen by whether the item count is zero.
         */
        private void updateEmptyState() {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Every change callback below leads to the same check, whatever range changed.
         */
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    }

    final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        SwipeRefreshLayout refreshLayout;
        RefreshListener(SwipeRefreshLayout refreshLayout) {
            this.refreshLayout = refreshLayout;
        }
        @Override
        public void onRefresh() {
            // Reloads in the current mode, either all rows or the last search, then starts the
            // Drive restore.
            HistoryManager.getInstance().reload();
            DriveSyncManager.getInstance().restoreFromDrive();
            // Stops the spinner as soon as both calls return.
            refreshLayout.setRefreshing(false);
        }
    }
}

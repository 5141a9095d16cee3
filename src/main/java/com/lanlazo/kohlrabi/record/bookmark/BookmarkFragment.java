/*
 * Shows the saved bookmarks in a swipe-to-refresh list. An empty-state view appears when the list
 * has no rows, and a Google login prompt sits in row 0 while Drive is not connected and the
 * googleLoginPermission setting is unset. onCreateView builds an adapter over the items list that
 * BookmarkManager fills, hands the RecyclerView to the BookmarkManager singleton, and then asks
 * the manager to reload. A tap opens a row only while the fragment is resumed, and a long press
 * offers an action sheet whose action deletes the bookmark from RecordDatabase and from the list.
 * Pull-to-refresh may reload locally and then asks DriveSyncManager to restore from Drive.
 */
package com.lanlazo.kohlrabi.record.bookmark;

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
import com.lanlazo.kohlrabi.record.RecordActivity;
import com.lanlazo.kohlrabi.record.sheet.RecordActionSheet;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.AnalyticsTracker;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.DriveSyncManager;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

import java.util.List;

public final class BookmarkFragment extends Fragment {
    /**
     * Also stored in BookmarkManager, so the manager and this fragment work on the same view.
     */
    public RecyclerView recyclerView;
    /**
     * Holds the FrameLayout container rather than the inflated empty layout, and the adapter
     * observer flips its visibility against the list's.
     */
    View emptyView;
    /**
     * Set true in onResume and false in onPause. Row taps are ignored while it is false.
     */
    boolean resumed = false;

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflate = layoutInflater.inflate(R.layout.fragment_bookmark, viewGroup, false);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)inflate.findViewById(R.id.bookmark_swipe_refresh);
        // Height left after taking the status bar and 240 dp off the screen height.
        int availableHeight = ScreenMetrics.getInstance().getScreenHeight() - ScreenMetrics.getInstance().statusBarHeight
                - ScreenMetrics.getInstance().dpToPx(240);
        // The top margin is 37.5% of that height after also removing two action bar heights. For
        // example, with a 1920 px screen, a 72 px status bar, dpToPx(240) = 720 and a 168 px
        // action bar: (1920 - 72 - 720 - 336) * 0.375 = 792 * 0.375 = 297 px.
        int screenHeight = (int) ((float) (availableHeight - ScreenMetrics.getActionBarHeight() * 2) * 0.375);
        FrameLayout frameLayout = (FrameLayout)inflate.findViewById(R.id.bookmark_empty);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)frameLayout.getLayoutParams();
        layoutParams.topMargin = screenHeight;
        layoutParams.bottomMargin = ScreenMetrics.getActionBarHeight();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Inflated with a null parent, so layout params on the root of bookmark_empty are not
        // applied and addView gives it default ones.
        frameLayout.addView(((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.bookmark_empty, null));
        this.emptyView = frameLayout;
        RecyclerView bookmarkList = (RecyclerView)inflate.findViewById(R.id.rv_bookmark);
        bookmarkList.setClickable(true);
        bookmarkList.setFocusable(true);
        bookmarkList.setFocusableInTouchMode(true);
        bookmarkList.setLayoutManager(new LinearLayoutManager(bookmarkList.getContext()));
        this.recyclerView = bookmarkList;
        // The manager keeps this RecyclerView, and addItem uses it to invalidate item decorations.
        BookmarkManager.getInstance().recyclerView = this.recyclerView;
        final ItemAdapter adapter = new ItemAdapter() {
            @Override
            protected final ItemBinder createItemBinder(ViewGroup viewGroup, int n) {
                // View type 200 comes from getItemViewType for the prompt row, and every other
                // type builds a bookmark row.
                if (n == 200) {
                    GoogleLoginViewHolder googleLoginViewHolder = new GoogleLoginViewHolder(viewGroup, new GoogleLoginViewHolder.Callback() {
                        @Override
                        public final void onLoginClick() {
                            // The host activity is cast, so this fragment must be hosted by a
                            // RecordActivity.
                            RecordActivity activity = (RecordActivity) BookmarkFragment.this.getActivity();
                            // A connect starts only when a Drive client exists and is neither
                            // connecting nor already connected, so taps during a connect attempt
                            // do nothing.
                            if (DriveSyncManager.getInstance().driveClient != null
                                    && !DriveSyncManager.getInstance().driveClient.isConnecting()
                                    && !DriveSyncManager.getInstance().isClientConnected()) {
                                activity.onGoogleLoginClick();
                                DriveSyncManager.getInstance().driveClient.connect();
                            }
                        }
                    });
                    return googleLoginViewHolder;
                }
                final ItemBinder itemBinder = new BookmarkViewHolder(viewGroup, BookmarkFragment.this.getContext());
                View view = itemBinder.view;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Taps while paused are dropped. The item is whatever bind() last set on
                        // this holder, and it may be null before the first bind, hence the check.
                        if (BookmarkFragment.this.resumed) {
                            ItemPredicate itemPredicate = itemBinder.item;
                            if (itemPredicate != null) {
                                itemPredicate.matches();
                            }
                        }
                    }
                });
                view.setLongClickable(true);
                // Unlike the tap, the long press is not gated by resumed.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        final ItemPredicate itemPredicate = itemBinder.item;
                        // The item is read at the moment of the press, so the sheet acts on the
                        // row currently bound to this recycled holder.
                        final RecordActionSheet recordActionSheet = new RecordActionSheet(BookmarkFragment.this.getContext(), itemPredicate, new RecordActionSheet.ActionListener() {
                            @Override
                            public final void onAction() {
                                // The row is assumed to be a BookmarkItem, and a row with a null
                                // url is left alone. The bookmark is deleted from the database
                                // first and then from the list.
                                String string = ((BookmarkItem) itemPredicate).url;
                                if (string != null) {
                                    RecordDatabase.getInstance().removeBookmark(string);
                                    BookmarkManager.getInstance().removeItem(itemPredicate);
                                }
                            }
                        });
                        recordActionSheet.show();
                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
                return itemBinder;
            }

            @Override
            public final int getItemViewType(int n) {
                // Row 0 is the prompt only while Drive is not connected and googleLoginPermission
                // is unset. This condition must match the one in getItemCount() and the one in the bind
                // offset, or rows shift.
                if (n == 0 && !DriveSyncManager.getInstance().isClientConnected()) {
                    if (!AppSettings.getBoolean("googleLoginPermission", false)) {
                        return 200;
                    }
                }
                return 100;
            }

            @Override
            public final int getItemCount() {
                // While items is null the manager has not filled the adapter, so there are no
                // rows, not even the prompt.
                if (this.items != null) {
                    if (!DriveSyncManager.getInstance().isClientConnected()) {
                        if (!AppSettings.getBoolean("googleLoginPermission", false)) {
                            // For example, 3 bookmarks with the prompt shown give 4 rows. With
                            // zero bookmarks the count is 1, so the observer keeps the list
                            // visible instead of the empty view.
                            return 1 + this.items.size();
                        }
                    }
                    return this.items.size();
                }
                return 0;
            }


            @Override
            public final void bindItem(ItemViewHolder itemViewHolder, int n) {
                List itemPredicates = this.items;
                if (!DriveSyncManager.getInstance().isClientConnected()) {
                    if (!AppSettings.getBoolean("googleLoginPermission", false)) {
                        // The first row is the Google login prompt, so items are shifted by one.
                        if (itemPredicates == null) return;
                        // Position 0 is the prompt, whose bind does nothing, so it is skipped.
                        // Position 3 binds items.get(2).
                        if (n != 0) {
                            --n;
                            itemViewHolder.binder.bind((ItemPredicate)itemPredicates.get(n));
                        }
                        return;
                    }
                }
                // Without the prompt, adapter positions map straight onto items.
                itemViewHolder.binder.bind((ItemPredicate)itemPredicates.get(n));
            }
        };
        // Every change callback does the same check. With zero rows the empty view is shown
        // and the list hidden, and otherwise the reverse.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public final void onChanged() {
                RecyclerView.Adapter currentAdapter = BookmarkFragment.this.recyclerView.getAdapter();
                if (currentAdapter != null && BookmarkFragment.this.emptyView != null) {
                    // The count includes the prompt row, so the empty view shows only when items
                    // is null, or when the prompt is hidden and there are no bookmarks.
                    if (currentAdapter.getItemCount() == 0) {
                        BookmarkFragment.this.emptyView.setVisibility(View.VISIBLE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.GONE);
                    } else {
                        BookmarkFragment.this.emptyView.setVisibility(View.GONE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public final void onItemRangeChanged(int positionStart, int itemCount) {
                RecyclerView.Adapter currentAdapter = BookmarkFragment.this.recyclerView.getAdapter();
                if (currentAdapter != null && BookmarkFragment.this.emptyView != null) {
                    if (currentAdapter.getItemCount() == 0) {
                        BookmarkFragment.this.emptyView.setVisibility(View.VISIBLE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.GONE);
                    } else {
                        BookmarkFragment.this.emptyView.setVisibility(View.GONE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public final void onItemRangeInserted(int positionStart, int itemCount) {
                RecyclerView.Adapter currentAdapter = BookmarkFragment.this.recyclerView.getAdapter();
                if (currentAdapter != null && BookmarkFragment.this.emptyView != null) {
                    if (currentAdapter.getItemCount() == 0) {
                        BookmarkFragment.this.emptyView.setVisibility(View.VISIBLE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.GONE);
                    } else {
                        BookmarkFragment.this.emptyView.setVisibility(View.GONE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public final void onItemRangeRemoved(int positionStart, int itemCount) {
                RecyclerView.Adapter currentAdapter = BookmarkFragment.this.recyclerView.getAdapter();
                if (currentAdapter != null && BookmarkFragment.this.emptyView != null) {
                    if (currentAdapter.getItemCount() == 0) {
                        BookmarkFragment.this.emptyView.setVisibility(View.VISIBLE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.GONE);
                    } else {
                        BookmarkFragment.this.emptyView.setVisibility(View.GONE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                RecyclerView.Adapter currentAdapter = BookmarkFragment.this.recyclerView.getAdapter();
                if (currentAdapter != null && BookmarkFragment.this.emptyView != null) {
                    if (currentAdapter.getItemCount() == 0) {
                        BookmarkFragment.this.emptyView.setVisibility(View.VISIBLE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.GONE);
                    } else {
                        BookmarkFragment.this.emptyView.setVisibility(View.GONE);
                        BookmarkFragment.this.recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The observer is registered before the adapter is attached and before reload runs, so the
        // reload's notifyDataSetChanged already sets the empty view's visibility.
        this.recyclerView.setAdapter(adapter);
        // reload() does nothing while the manager finds no adapter, so it is called only after
        // setAdapter.
        BookmarkManager.getInstance().reload();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // A local reload from the database runs when Drive is not connected or a search is
                // active, and restoreFromDrive is called in every case.
                if (!DriveSyncManager.getInstance().isClientConnected() || BookmarkManager.getInstance().searching) {
                    BookmarkManager.getInstance().reload();
                }
                DriveSyncManager.getInstance().restoreFromDrive();
                // The spinner is cleared as soon as these calls return.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        return inflate;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // A screen view is sent each time the fragment becomes visible to the user, before the
            // superclass records the hint.
            AnalyticsTracker.getInstance().sendScreenView("main_bookmarks");
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.resumed = false;
    }
}

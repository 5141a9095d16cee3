/*
 * Keeps the bookmark rows shown by the bookmark list, loaded from RecordDatabase either as all
 * bookmarks or as the result of a search. replaceItems builds a fresh list of BookmarkItem rows,
 * each with a Matcher that passes the row's url to openUrl, and shares that list with the adapter.
 * The fields items, searching and query record which load ran last, so reload can repeat it. The
 * single instance is created on the first getInstance call, which also loads all bookmarks. The
 * other methods update, insert or remove single rows through the ItemList base by matching on url.
 */
package com.lanlazo.kohlrabi.record.bookmark;

import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.main.PermissionSettingActivity;
import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.PermissionSettingLauncher;
import com.lanlazo.kohlrabi.util.PermissionUtil;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemList;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BookmarkManager extends ItemList {
    /**
     * Created lazily by getInstance.
     */
    private static BookmarkManager instance = null;

    private ArrayList<ItemPredicate> items;
    /**
     * True after search and false after loadAll. It is also read by the fragment's refresh and by
     * addItem.
     */
    boolean searching;
    /**
     * The last search text, kept so reload can run the same search again.
     */
    private String query;

    public static BookmarkManager getInstance() {
        if (instance == null) {
            instance = new BookmarkManager();
            // All bookmarks are loaded even before any adapter exists, since replaceItems only
            // touches the adapter when there is one.
            instance.loadAll();
        }

        return instance;
    }

    @Override
    protected final ArrayList<ItemPredicate> createItems() {
        return items;
    }

    /**
     * Reloads the row with that url from the database and swaps it in. Nothing happens if
     * there is no adapter, no such row, or the bookmark is no longer stored. Every row is cast to
     * BookmarkItem.
     */
    public final void updateItem(String url) {
        ItemAdapter adapter = getItemAdapter();
        if (adapter != null) {
            List<ItemPredicate> itemPredicates = adapter.items;
            if (itemPredicates != null) {
                Iterator<ItemPredicate> it = itemPredicates.iterator();
                BookmarkItem bookmarkItem;
                // A linear scan finds the first row whose url equals the argument, and
                // bookmarkItem ends as null when none matches.
                do {
                    if (!it.hasNext()) {
                        bookmarkItem = null;
                        break;
                    }
                    bookmarkItem = (BookmarkItem) it.next();
                } while (!bookmarkItem.url.equals(url));
                if (bookmarkItem != null) {
                    // The row is rebuilt from the stored entry, and the entry's link field becomes
                    // the row's image url.
                    BookmarkEntry bookmark = RecordDatabase.getInstance().getBookmark(url, false);
                    if (bookmark != null) {
                        super.replaceItem(bookmarkItem, new BookmarkItem(bookmark.url, bookmark.title, bookmark.description, bookmark.link, bookmark.time, new ItemPredicate.Matcher() {
                            @Override
                            public final boolean matches(ItemPredicate itemPredicate) {
                                openUrl(((BookmarkItem) itemPredicate).url);
                                return false;
                            }
                        }));
                    }
                }
            }
        }
    }

    /**
     * Removes only the first row with that url, and only from the list. The database is not
     * touched here.
     */
    public final void removeByUrl(String url) {
        ItemAdapter adapter = getItemAdapter();
        if (adapter != null) {
            List<ItemPredicate> arrayList = adapter.items;
            if (arrayList != null) {
                Iterator<ItemPredicate> it = arrayList.iterator();
                BookmarkItem bookmarkItem;
                do {
                    if (!it.hasNext()) {
                        return;
                    }
                    bookmarkItem = (BookmarkItem) it.next();
                } while (!bookmarkItem.url.equals(url));
                super.removeItem(bookmarkItem);
            }
        }
    }

    /**
     * With the permission granted, the url goes to CoinManager.addUniqueCoin. Otherwise the
     * permission setting screen is started with the url and PermissionMode.NONE.
     */
    public static void openUrl(String url) {
        PermissionUtil.init();
        if (PermissionUtil.isGranted(MainApplication.getInstance())) {
            CoinManager.getInstance().addUniqueCoin(url, false);
        } else {
            PermissionSettingLauncher.startNormalActivity(MainApplication.getInstance(), url, PermissionSettingActivity.PermissionMode.NONE);
        }
    }

    public final void addItem(String url) {
        // The entry is read back from the database, so the bookmark must already be stored, and
        // nothing happens if it is not.
        BookmarkEntry bookmark = RecordDatabase.getInstance().getBookmark(url, false);
        if (bookmark != null) {
            BookmarkItem bookmarkItem = new BookmarkItem(bookmark.url, bookmark.title, bookmark.description, bookmark.link, bookmark.time, new ItemPredicate.Matcher() {
                @Override
                public final boolean matches(ItemPredicate itemPredicate) {
                    openUrl(((BookmarkItem)itemPredicate).url);
                    return false;
                }
            });
            // During a search the list is left as the search result, and the new bookmark appears
            // on the next loadAll.
            if (!searching) {
                super.addFirst(bookmarkItem);
            }
            if (recyclerView != null) {
                recyclerView.invalidateItemDecorations();
            }
        }
    }

    /**
     * Builds a fresh list from the entries and stores the searching flag. The manager and
     * adapter then share the new list.
     */
    private void replaceItems(List<BookmarkEntry> list, boolean searching) {
        ArrayList<ItemPredicate> arrayList = new ArrayList<>();
        Iterator<BookmarkEntry> it = list.iterator();
        while (it.hasNext()) {
            BookmarkEntry bookmarkEntry = it.next();
            arrayList.add(new BookmarkItem(bookmarkEntry.url,
                            bookmarkEntry.title,
                            bookmarkEntry.description,
                            bookmarkEntry.link,
                            bookmarkEntry.time,
                            new ItemPredicate.Matcher() {
                                @Override
                                public final boolean matches(ItemPredicate itemPredicate) {
                                    openUrl(((BookmarkItem) itemPredicate).url);
                            return false;
                        }
                    }));
        }
        // Both fields are set before notifyDataSetChanged, so observers reacting to it see the new
        // state.
        this.items = arrayList;
        this.searching = searching;
        ItemAdapter adapter = getItemAdapter();
        if (adapter != null) {
            adapter.items = arrayList;
            adapter.notifyDataSetChanged();
        }
    }

    public final void loadAll() {
        replaceItems(RecordDatabase.getInstance().getBookmarks(false), false);
    }

    public final void search(String query) {
        this.query = query;
        // The query is stored first so reload can repeat this search.
        replaceItems(RecordDatabase.getInstance().searchBookmarks(query), true);
    }

    @Override
    public final void reload() {
        // Without an adapter nothing reloads. The next reload after an adapter is attached runs
        // whichever load matches the searching flag.
        if (getItemAdapter() != null) {
            if (searching) {
                search(query);
            } else {
                loadAll();
            }
        }
    }

}

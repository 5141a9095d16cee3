/*
 * Keeps the single shared list of history items, built from RecordDatabase either as all rows or
 * as the result of a text search, and pushes each new list to the attached adapter. The filtered
 * flag and saved query let reload() repeat whichever load ran last. Each item carries a matcher
 * that, when run, either records the URL with the coin manager or opens the permission settings
 * screen.
 */
package com.lanlazo.kohlrabi.record.history;

import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.main.PermissionSettingActivity;
import com.lanlazo.kohlrabi.record.db.HistoryEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.PermissionSettingLauncher;
import com.lanlazo.kohlrabi.util.PermissionUtil;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemList;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

import java.util.ArrayList;
import java.util.List;

public final class HistoryManager extends ItemList {

    private static HistoryManager instance = null;
    private ArrayList<ItemPredicate> items;
    private boolean filtered;
    private String query;

    /**
     * The first call creates the instance and loads every row at once.
     */
    public static HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
            instance.loadAll();
        }
        return instance;
    }

    @Override
    protected ArrayList<ItemPredicate> createItems() {
        return items;
    }

    @Override
    public void reload() {
        // Skipped when no adapter is attached; the list then stays as last built.
        if (getItemAdapter() != null) {
            if (filtered)
                search(query);
            else
                loadAll();
        }
    }

    private void showItems(List<HistoryEntry> entries, boolean isFiltered) {
        ArrayList<ItemPredicate> newItems = new ArrayList<ItemPredicate>();

        for (HistoryEntry entry : entries) {
            // The entry's link field becomes the thumbnail URL and its time becomes the visit
            // time.
            newItems.add(new HistoryItem(entry.rowId, entry.url, entry.title, entry.link, entry.time, new ItemPredicate.Matcher() {
                @Override
                public boolean matches(ItemPredicate item) {
                    String url = ((HistoryItem) item).url;
                    if (PermissionUtil.getInstance().hasPermission(MainApplication.getInstance())) {
                        CoinManager.getInstance().addUniqueCoin(url, false);
                    }
                    else {
                        PermissionSettingLauncher.getInstance().startNormalActivity(MainApplication.getInstance(), url, PermissionSettingActivity.PermissionMode.NONE);
                    }
                    // Always false, whichever branch ran.
                    return false;
                }
            }));
        }

        // The adapter gets the same list object, and notifyDataSetChanged lets its observers
        // update.
        items = newItems;
        filtered = isFiltered;
        ItemAdapter itemAdapter = getItemAdapter();
        if (itemAdapter != null) {
            itemAdapter.items = newItems;
            itemAdapter.notifyDataSetChanged();
        }
    }

    public void loadAll() {
        List<HistoryEntry> entries = RecordDatabase.getInstance().getAllHistory();
        showItems(entries, false);
    }

    public void search(String query) {
        // Saved before searching so a later reload() runs the same query; loadAll() clears the
        // filtered flag but leaves this value.
        this.query = query;
        List<HistoryEntry> entries = RecordDatabase.getInstance().searchHistory(query);
        showItems(entries, true);
    }
}

package com.lanlazo.kohlrabi.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkItem;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.BookmarkEntry;
import com.lanlazo.kohlrabi.record.db.HistoryEntry;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryItem;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    /** The singletons outlive a test's application and database file, so each test starts afresh. */
    @Before
    public void dropSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{RecordDatabase.class, BookmarkManager.class, HistoryManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void listsWhatTheDatabaseHoldsWithNewestHistoryFirst() {
        RecordDatabase db = RecordDatabase.getInstance();
        db.saveHistory(new HistoryEntry("http://old.example/", "Old", null, 1000));
        db.saveHistory(new HistoryEntry("http://new.example/", "New", null, 2000));
        db.saveBookmark(new BookmarkEntry("http://mark.example/", "Mark", "About", null));

        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<ItemPredicate> history = ((ItemAdapter) ((RecyclerView) activity.findViewById(R.id.rv_history)).getAdapter()).items;
        assertEquals(2, history.size());
        assertEquals("http://new.example/", ((HistoryItem) history.get(0)).url);
        assertEquals("http://old.example/", ((HistoryItem) history.get(1)).url);

        List<ItemPredicate> bookmarks = ((ItemAdapter) ((RecyclerView) activity.findViewById(R.id.rv_bookmark)).getAdapter()).items;
        assertEquals(1, bookmarks.size());
        assertEquals("Mark", ((BookmarkItem) bookmarks.get(0)).title);
    }
}

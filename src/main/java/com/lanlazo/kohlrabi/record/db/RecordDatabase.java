/*
 * Singleton SQLite helper for the "Flip" database, which holds browsing history, bookmarks and
 * per-day site visit counts. Bookmarks use DELETION -1 for live rows and 1 for removal markers.
 * Markers are written only when the googleLoginPermission setting is on, and DriveSyncManager is
 * then asked to sync, while importLegacyBookmarks purges markers older than 30 days. recordVisit
 * adds to today's SITE count for a host, skipping repeats of the same URL within 30 seconds, and
 * getTopSites ranks hosts by their summed counts. Every UNIQUE(URL) table replaces on conflict, so
 * the save methods are upserts through plain db.insert.
 */
package com.lanlazo.kohlrabi.record.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.DriveSyncManager;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.webpage.autocomplete.HistoryCache;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfo;
import com.lanlazo.kohlrabi.webpage.jsbridge.PageInfoCache;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RecordDatabase extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and never reset, and the constructor is private, so every
     * caller shares one object.
     */
    private static RecordDatabase instance = null;

    /**
     * Visits counted in the last 30 seconds; recordVisit prunes stale entries from this list and
     * appends new ones.
     */
    public List<RecentAdd> recentAdds = new ArrayList<RecentAdd>();

    private RecordDatabase() {
        // Schema version 3; raising it needs a matching case in onUpgrade.
        super(MainApplication.getInstance(), "Flip", null, 3);
    }

    public static RecordDatabase getInstance() {
        if (instance == null) {
            instance = new RecordDatabase();
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Because of ON CONFLICT REPLACE, inserting an existing URL deletes the old row and adds a
        // new one, so a re-saved history URL gets a new ID.
        db.execSQL("CREATE TABLE HISTORY ( ID INTEGER PRIMARY KEY AUTOINCREMENT,URL TEXT,TITLE TEXT,LINK TEXT,TIME INTEGER,UNIQUE(URL) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE FAVICON ( URL TEXT,HOST TEXT,LINK TEXT,TIME INTEGER,UNIQUE(URL) ON CONFLICT REPLACE);");
        db.execSQL("CREATE TABLE BOOKMARK ( URL TEXT,TITLE TEXT,DESCRIPTION TEXT,TIME INTEGER,LINK TEXT,DELETION INTEGER,UNIQUE(URL) ON CONFLICT REPLACE);");
        // SITE has no unique key: one row per host per day, matched on URL (scheme plus host) and
        // TIME (start of that day in seconds), with NUMBER as the visit count.
        db.execSQL("CREATE TABLE SITE ( URL TEXT,TITLE TEXT,LINK TEXT,TIME INTEGER,NUMBER INTEGER);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases fall through, so a version 1 database gets the DELETION column and then the
        // SITE table, version 2 gets only SITE, and version 3 gets nothing.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE BOOKMARK ADD COLUMN DELETION INTEGER");
                ContentValues deletionToMinus = new ContentValues();
                // Existing bookmarks are marked live, because the bookmark queries only return
                // rows with DELETION = -1.
                deletionToMinus.put("DELETION", -1);
                db.update("BOOKMARK", deletionToMinus, null, null);
                BookmarkManager.getInstance().reload();
                // falls through: a version 1 database also lacks the SITE table
            case 2:
                db.execSQL("CREATE TABLE SITE ( URL TEXT,TITLE TEXT,LINK TEXT,TIME INTEGER,NUMBER INTEGER);");
            default:
        }
    }

    /**
     * If withDetleted is true, every row is returned, removal markers included, with its deletion
     * value. If false, only rows with DELETION -1 are kept, and they are built without deletion,
     * so that field is 0. Rows come back newest TIME first, and an IllegalStateException cuts the
     * list short instead of throwing.
     */
    public final List<BookmarkEntry> getBookmarks(boolean withDetleted) {
        Cursor cursor = null;
        List<BookmarkEntry> bookmarks = new ArrayList<BookmarkEntry>();
        try {
            cursor = getReadableDatabase().query("BOOKMARK", null, null, null, null, null, "TIME DESC;");
            if (cursor.moveToFirst()) {
                do {
                    if (withDetleted) {
                        BookmarkEntry entry = new BookmarkEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getInt(5));
                        bookmarks.add(entry);
                    } else if (!withDetleted && cursor.getInt(5) == -1) {
                        BookmarkEntry entry = new BookmarkEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4));
                        bookmarks.add(entry);
                    }
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookmarks;
    }

    /**
     * Matches the query as a substring of URL, TITLE or DESCRIPTION; for example "news" becomes
     * "%news%". SQLite LIKE ignores ASCII case by default, and any % or _ inside the query act as
     * wildcards. Removal markers are filtered out in Java rather than in SQL.
     */
    public final List<BookmarkEntry> searchBookmarks(String query) {
        Cursor cursor = null;
        List<BookmarkEntry> ret = new ArrayList<BookmarkEntry>();
        try {
            cursor = getReadableDatabase().query("BOOKMARK", null, "URL like ? OR TITLE like ? OR DESCRIPTION like ?", new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"}, null, null, "TIME DESC;");
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(5) == -1) {
                        BookmarkEntry entry = new BookmarkEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4));
                        ret.add(entry);
                    }
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public final List<HistoryEntry> searchHistory(String query) {
        Cursor cursor = null;
        List<HistoryEntry> ret = new ArrayList<HistoryEntry>();
        try {
            // Orders by TIME, newest first, and returns the full row for each match.
            cursor = getReadableDatabase().query("HISTORY", null, "URL like ? OR TITLE like ?", new String[]{"%" + query + "%", "%" + query + "%"}, "URL", null, "TIME DESC");
            if (cursor.moveToFirst()) {
                do {
                    ret.add(new HistoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4)));
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * When signed in, the row is kept as a marker instead of being deleted: its text fields are
     * blanked, DELETION is set to 1 and TIME is set to the current time in seconds. The marker's
     * TIME is what the 30-day purge in importLegacyBookmarks measures from. If no row has this
     * URL, the update changes nothing but a sync is still requested.
     */
    public final void removeBookmark(String url) {
        // when signed in, keep a deletion marker so the removal can be synced
        if (AppSettings.getBoolean("googleLoginPermission", false)) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("TITLE", "");
            values.put("DESCRIPTION", "");
            values.put("LINK", "");
            values.put("DELETION", 1);
            values.put("TIME", TimeUtil.getTimeSeconds());
            db.update("BOOKMARK", values, "URL = ?", new String[]{url});
            DriveSyncManager.getInstance().syncWithDrive();
        } else {
            getWritableDatabase().delete("BOOKMARK", "URL = ?", new String[]{url});
        }
    }

    public final void clearBookmarks() {
        // Same as removeBookmark, but applied to every row at once: all become markers when signed
        // in, otherwise the table is emptied.
        if (AppSettings.getBoolean("googleLoginPermission", false)) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("TITLE", "");
            values.put("DESCRIPTION", "");
            values.put("LINK", "");
            values.put("DELETION", 1);
            values.put("TIME", TimeUtil.getTimeSeconds());
            db.update("BOOKMARK", values, null, null);
            DriveSyncManager.getInstance().syncWithDrive();
        } else {
            getWritableDatabase().delete("BOOKMARK", null, null);
        }
    }

    /**
     * The cache's collections are cleared before the static instance is dropped, so any caller
     * still holding the old cache sees it empty. getInstance then builds a fresh cache after the
     * table is already empty.
     */
    public final void clearHistory() {
        getWritableDatabase().delete("HISTORY", null, null);
        HistoryCache instance = HistoryCache.getInstance();
        instance.entries.clear();
        instance.urlTimes.clear();
        HistoryCache.instance = null;
        HistoryCache.getInstance();
    }

    /**
     * Sets the LINK of today's SITE row for this URL's host to the cached favicon, and does
     * nothing if the page info or its favicon is missing. The host is taken from the once-decoded
     * URL, the same form recordVisit uses when it writes the row.
     */
    public final void updateSiteLink(String url) {
        PageInfo info = PageInfoCache.getInstance().getPageInfo(url);
        if (info != null) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            String baseUrl = UrlUtils.getHostWithScheme(decodeUrl(url));
            if (info.favicon != null) {
                values.put("LINK", info.favicon);
                db.update("SITE", values, "URL = ? AND TIME = ?", new String[]{baseUrl, String.valueOf(TimeUtil.getInstance().getTodayStartSeconds())});
            }
        }
    }

    /**
     * Null title or link are left out so those columns stay NULL. This always inserts a new row,
     * so the caller must already have checked that no row exists for this host and day.
     */
    private void insertSite(SiteEntry siteEntry) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues siteEntryValues = new ContentValues();
        siteEntryValues.put("URL", siteEntry.url);
        String title = siteEntry.title;
        String link = siteEntry.link;
        if (title != null) {
            siteEntryValues.put("TITLE", title);
        }
        if (link != null) {
            siteEntryValues.put("LINK", link);
        }
        siteEntryValues.put("TIME", siteEntry.time);
        siteEntryValues.put("NUMBER", siteEntry.number);
        db.insert("SITE", null, siteEntryValues);
    }

    /**
     * The URL is decoded once to get the host and look up page info, and decoded a second time to
     * form the key for the repeat check. A visit is skipped if the same key was counted within 30
     * seconds. Otherwise today's SITE row for the host is incremented, or a new row is inserted
     * with NUMBER 1. The visit is then remembered in recentAdds.
     */
    public final void recordVisit(String url) {
        String onceDecodedUrl = decodeUrl(url);
        String baseUrl = UrlUtils.getHostWithScheme(onceDecodedUrl);
        String decodedUrl = decodeUrl(onceDecodedUrl);
        boolean skipInsert = false;
        // drop entries older than 30 seconds and skip the visit if it was counted recently
        Iterator<RecentAdd> iterator = this.recentAdds.iterator();
        while (iterator.hasNext()) {
            RecentAdd recentAdd = iterator.next();
            // recentAdd.time is in milliseconds and is divided down to seconds. For example, an
            // entry stored at 1,000,000 ms is 1000 s; at 1031 s the gap is 31 and the entry is
            // removed. The loop does not stop at a match, so every stale entry is pruned on each
            // call.
            if (((TimeUtil.getTimeSeconds()) - (recentAdd.time / 1000)) <= 30) {
                if (recentAdd.url.equals(decodedUrl)) {
                    skipInsert = true;
                }
            } else {
                iterator.remove();
            }
        }
        if (!skipInsert) {

            int number = 0;
            // If baseUrl is null the lookup is skipped and number stays 0, so the insert branch
            // runs.
            if (baseUrl != null) {
                SQLiteDatabase db = getReadableDatabase();
                String[] columns = {"NUMBER"};
                String[] selectionArgs = new String[2];
                selectionArgs[0] = baseUrl;
                selectionArgs[1] = String.valueOf(TimeUtil.getTodayStartSeconds());
                Cursor cursorSite = db.query("SITE", columns, "URL = ? AND TIME = ?", selectionArgs, null, null, null);
                // Only the first matching row's count is read.
                if (cursorSite.moveToNext()) {
                    number = cursorSite.getInt(0);
                }
                cursorSite.close();
            }
            if (number != 0) {
                SQLiteDatabase db = getWritableDatabase();
                String decodedBaseUrl = decodeUrl(baseUrl);
                // Adds one visit to today's tally; for example, a NUMBER of 3 is stored as 4.
                int addedNumber = number + 1;
                ContentValues siteUpdate = new ContentValues();
                siteUpdate.put("NUMBER", addedNumber);
                db.update("SITE", siteUpdate, "URL = ? AND TIME = ?", new String[]{decodedBaseUrl, String.valueOf(TimeUtil.getInstance().getTodayStartSeconds())});
            } else {
                // Page info is looked up by the once-decoded URL, the same key updateSiteLink
                // uses.
                PageInfo pageInfo = PageInfoCache.getInstance().getPageInfo(onceDecodedUrl);
                String title = null;
                long todayStartSec = TimeUtil.getTodayStartSeconds();
                if (pageInfo == null) {
                    title = UrlUtils.getStrippedHost(baseUrl);
                    SiteEntry insert = new SiteEntry(baseUrl, title, null, todayStartSec);
                    insertSite(insert);
                } else if (pageInfo != null) {
                    String link = null;
                    // A non-empty page image is preferred for the link; a null or empty image
                    // falls back to the favicon, which may itself be null and leave LINK NULL.
                    if (pageInfo.image == null || (pageInfo.image != null && pageInfo.image.isEmpty())) {
                        link = pageInfo.favicon;
                    } else {
                        link = pageInfo.image;
                    }
                    title = UrlUtils.getStrippedHost(baseUrl);
                    SiteEntry insert = new SiteEntry(baseUrl, title, link, todayStartSec);
                    insertSite(insert);
                }
            }
            List<RecentAdd> list = this.recentAdds;
            // Stores the twice-decoded URL with a millisecond timestamp, matching the comparison
            // in the loop above.
            list.add(new RecentAdd(decodedUrl, TimeUtil.getSystemMillis()));
        }
    }

    /**
     * Groups SITE rows by host across all days and sorts the groups by total NUMBER, highest
     * first, returning at most 20. TITLE and LINK come from one row of each group, and the query
     * does not fix which row that is.
     */
    public final List<SiteEntry> getTopSites() {
        Cursor cursor = null;
        List<SiteEntry> list = new ArrayList<SiteEntry>();
        try {
            cursor = getReadableDatabase().query("SITE", null, null, null, "URL", null, "SUM(NUMBER) DESC LIMIT 20");
            if (cursor.moveToFirst()) {
                do {
                    // Built with the three-argument constructor, so time and number are 0 in the
                    // results.
                    list.add(new SiteEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the input unchanged if the charset is unsupported or a % escape is malformed (as
     * "100%off", left by decoding "100%25off"). '+' becomes a space.
     */
    public static String decodeUrl(String url) {
        try {
            // Decoding twice, as recordVisit does, turns "%2541" into "%41" and then into "A".
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
        }
        return url;
    }

    /**
     * A null url returns false without running a query. Only live rows are counted, so a URL that
     * has only a removal marker is reported as not bookmarked.
     */
    public final boolean isBookmarked(String url) {
        if (url != null) {
            boolean result = false;
            Cursor cursor = getReadableDatabase().query("BOOKMARK", new String[]{"COUNT(*)"}, "URL = ? AND DELETION = ?", new String[]{url, "-1"}, null, null, null);
            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                result = true;
            }
            cursor.close();
            return result;
        }
        return false;
    }

    /**
     * Looks up the existing row, including a removal marker, and returns false only when a live
     * bookmark for the URL is more than 60 seconds old. Any null title, description or link is
     * taken from that existing row. The insert then replaces the row because of UNIQUE(URL).
     */
    public final boolean saveBookmark(BookmarkEntry bookmark) {
        BookmarkEntry prevBookmark = getBookmark(bookmark.url, true);

        if (prevBookmark != null) {
            // For example, with a live bookmark saved at TIME 1000, a save at 1030 goes ahead (a
            // gap of 30) but a save at 1100 returns false (a gap of 100 is over 60). A marker row
            // never blocks the save.
            if (TimeUtil.getTimeSeconds() - prevBookmark.time > 60 && prevBookmark.deletion == -1) {
                return false;
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues bookmarkValues = new ContentValues();
        String title = bookmark.title;
        String description = bookmark.description;
        String link = bookmark.link;
        if (title == null && prevBookmark != null && prevBookmark.title != null) {
            title = prevBookmark.title;
        }
        if (description == null && prevBookmark != null && prevBookmark.description != null) {
            description = prevBookmark.description;
        }
        if (link == null && prevBookmark != null && prevBookmark.link != null) {
            link = prevBookmark.link;
        }
        bookmarkValues.put("URL", bookmark.url);
        if (title != null) {
            bookmarkValues.put("TITLE", title);
        }
        if (description != null) {
            bookmarkValues.put("DESCRIPTION", description);
        }
        // A new or revived bookmark gets the current time in seconds; overwriting a recent live
        // bookmark keeps its original TIME, so its position in the newest-first list does not
        // change.
        if (prevBookmark == null) {
            bookmarkValues.put("TIME", TimeUtil.getTimeSeconds());
        } else if (prevBookmark.deletion == 1) {
            bookmarkValues.put("TIME", TimeUtil.getTimeSeconds());
        } else {
            bookmarkValues.put("TIME", prevBookmark.time);
        }
        if (link != null) {
            bookmarkValues.put("LINK", link);
        }
        // Always written as live, which also turns a removal marker back into a bookmark.
        bookmarkValues.put("DELETION", -1);
        db.insert("BOOKMARK", null, bookmarkValues);

        return true;
    }

    /**
     * Returns the 50 most recent entries, newest first; because URL is unique, grouping by URL
     * yields one row per URL.
     */
    public final List<HistoryEntry> getRecentHistory() {
        Cursor cursor = null;
        List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
        try {
            cursor = getReadableDatabase().query("HISTORY", null, null, null, "URL", null, "TIME DESC LIMIT 50");
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new HistoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4)));
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Same as getRecentHistory, but with no limit.
     */
    public final List<HistoryEntry> getAllHistory() {
        Cursor cursor = null;
        List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
        try {
            cursor = getReadableDatabase().query("HISTORY", null, null, null, "URL", null, "TIME DESC");
            if (cursor.moveToFirst()) {
                do {
                    entries.add(new HistoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4)));
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Returns the row whatever its deletion state, or null if there is none. With withDetail the
     * deletion value is included; otherwise it is 0. Unlike the list readers, this method does not
     * catch IllegalStateException.
     */
    public final BookmarkEntry getBookmark(String url, boolean withDetail) {
        Cursor cursor = getReadableDatabase().query("BOOKMARK", null, "URL = ?", new String[]{url}, null, null, null);
        BookmarkEntry entry = null;
        if (cursor.moveToFirst()) {
            if (withDetail) {
                entry = new BookmarkEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getInt(5));
            } else {
                entry = new BookmarkEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4));
            }
        }
        cursor.close();
        return entry;
    }

    /**
     * A null title or link is taken from the stored row for the same URL, and TIME always comes
     * from the entry. The insert replaces that row, so it gets a new ID. Returns false only when
     * an IllegalStateException is thrown.
     */
    public final boolean saveHistory(HistoryEntry entry) {
        try {
            HistoryEntry prevEntry = null;
            String url = entry.url;
            Cursor cursor = getReadableDatabase().query("HISTORY", null, "URL = ?", new String[]{url}, null, null, null);
            if (cursor.moveToFirst()) {
                prevEntry = new HistoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
            }
            cursor.close();
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            String title = entry.title;
            String link = entry.link;
            if (title == null && prevEntry != null && prevEntry.title != null) {
                title = prevEntry.title;
            }
            if (link == null && prevEntry != null && prevEntry.link != null) {
                link = prevEntry.link;
            }
            contentValues.put("URL", entry.url);
            if (title != null) {
                contentValues.put("TITLE", title);
            }
            if (link != null) {
                contentValues.put("LINK", link);
            }
            contentValues.put("TIME", entry.time);
            db.insert("HISTORY", null, contentValues);
            return true;
        } catch (IllegalStateException e) {
        }
        return false;
    }

    /**
     * Copies every row from the legacy file. A URL already present here is overwritten only when
     * the legacy TIME is newer, while unknown URLs are inserted; the legacy DELETION value is
     * copied unchanged. The method returns how many rows were written and then runs the marker
     * purge, at most once every 20 hours.
     */
    public final int importLegacyBookmarks() {
        boolean savedBookmark;
        int importCount = 0;
        LegacyBookmarkHelper helper = new LegacyBookmarkHelper();
        for (BookmarkEntry entry : helper.loadBookmarks()) {
            savedBookmark = false;
            // Returns this same object, since the constructor is private and the static instance
            // is never reset.
            RecordDatabase database = getInstance();
            BookmarkEntry old = database.getBookmark(entry.url, true);
            if (old != null) {
                if (entry.time > old.time) {
                    SQLiteDatabase db = database.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    String title = entry.title;
                    String description = entry.description;
                    String link = entry.link;
                    values.put("URL", entry.url);
                    if (title != null) {
                        values.put("TITLE", title);
                    }
                    if (description != null) {
                        values.put("DESCRIPTION", description);
                    }
                    values.put("TIME", entry.time);
                    if (link != null) {
                        values.put("LINK", link);
                    }
                    values.put("DELETION", entry.deletion);
                    db.update("BOOKMARK", values, "URL = ?", new String[]{entry.url});
                    savedBookmark = true;
                }
            } else {
                SQLiteDatabase db = database.getWritableDatabase();

                ContentValues values = new ContentValues();
                String title = entry.title;
                String description = entry.description;
                String link = entry.link;

                values.put("URL", entry.url);
                if (title != null) {
                    values.put("TITLE", title);
                }
                if (description != null) {
                    values.put("DESCRIPTION", description);
                }
                values.put("TIME", entry.time);
                if (link != null) {
                    values.put("LINK", link);
                }
                values.put("DELETION", entry.deletion);
                db.insert("BOOKMARK", null, values);

                savedBookmark = true;
            }

            if (savedBookmark) {
                importCount++;
            }
        }
        // Closes the legacy helper but leaves the file in place; deleteLegacyDatabase removes it.
        helper.close();
        long time;
        // The current time is used as the default, so on the very first run elapsed is 0 and only
        // the timestamp is stored.
        time = AppSettings.getLong("lastGarbageCleaning", TimeUtil.getTimeSeconds());
        long now = TimeUtil.getTimeSeconds();
        long elapsedSinceCleaning = now - time;
        if (elapsedSinceCleaning == 0) {
            AppSettings.putLong("lastGarbageCleaning", now);
        } else if (elapsedSinceCleaning > 72000) {
            AppSettings.putLong("lastGarbageCleaning", now);
            // purge deletion markers older than 30 days
            SQLiteDatabase db = getWritableDatabase();
            // Deletes removal markers whose TIME is at least 2592000 seconds (30 days) old; for
            // example, a marker at 1,000,000 is removed when now is 3,600,000, because the gap of
            // 2,600,000 is large enough.
            db.delete("BOOKMARK", "? - TIME >= 2592000 AND DELETION = 1", new String[]{String.valueOf(TimeUtil.getTimeSeconds())});
        }
        return importCount;
    }
}

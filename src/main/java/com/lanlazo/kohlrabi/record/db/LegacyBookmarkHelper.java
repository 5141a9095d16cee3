/*
 * Opens the older bookmark database file "MyDB" so RecordDatabase.importLegacyBookmarks can read
 * its BOOKMARK rows and copy them into the main database. Once that is done, deleteLegacyDatabase
 * removes the file. The table here has the same layout as the current BOOKMARK table, so each row
 * maps onto a BookmarkEntry column by column.
 */
package com.lanlazo.kohlrabi.record.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlazo.kohlrabi.main.MainApplication;

import java.util.ArrayList;
import java.util.List;

public final class LegacyBookmarkHelper extends SQLiteOpenHelper {
    public LegacyBookmarkHelper() {
        super(MainApplication.getInstance(), "MyDB", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BOOKMARK ( URL TEXT,TITLE TEXT,DESCRIPTION TEXT,TIME INTEGER,LINK TEXT,DELETION INTEGER,UNIQUE(URL) ON CONFLICT REPLACE);");
    }

    /**
     * Nothing is migrated here, because the code shown only reads from this file.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    final List<BookmarkEntry> loadBookmarks() {
        Cursor cursor = null;
        List<BookmarkEntry> bookmarks = new ArrayList<BookmarkEntry>();
        try {
            cursor = getReadableDatabase().query("BOOKMARK", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position, so this depends on the CREATE TABLE order:
                    // URL, TITLE, DESCRIPTION, TIME, LINK, DELETION.
                    BookmarkEntry entry = new BookmarkEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getInt(5));
                    bookmarks.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // If an IllegalStateException occurs partway through, the rows read before it are still
        // returned, and an empty list means none were read.
        return bookmarks;
    }

    public static void deleteLegacyDatabase(Context context) {
        // Removes the database file by its path; the boolean result of File.delete is ignored.
        context.getDatabasePath("MyDB").delete();
    }
}

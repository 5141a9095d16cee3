/*
 * Exercises RecordDatabase's visit counting by calling recordVisit and then reading the SITE table
 * back with raw SQL. Every test starts from a dropped singleton, so getInstance builds a new
 * database and counts never carry over between tests.
 */
package com.lanlazo.kohlrabi.record.db;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordDatabaseTest {

    @Before
    public void dropSingleton() throws Exception {
        Singletons.drop(RecordDatabase.class);
    }

    @Test
    public void aPageRevisitedWithin30SecondsCountsOnceButAnotherPageOfTheSiteCounts() {
        RecordDatabase db = RecordDatabase.getInstance();
        // Two back-to-back visits to the same page count once. The visit to another page of the
        // same host adds one more. The single resulting row is keyed by scheme and host and ends
        // with NUMBER 2.
        db.recordVisit("http://a.example/x");
        db.recordVisit("http://a.example/x");
        db.recordVisit("http://a.example/y");

        Cursor c = db.getReadableDatabase().rawQuery("SELECT URL, NUMBER FROM SITE", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("http://a.example", c.getString(0));
        assertEquals(2, c.getInt(1));
        c.close();
    }

    @Test
    public void aPageWithAnEncodedPercentSignIsCounted() {
        RecordDatabase db = RecordDatabase.getInstance();
        // The query string holds an encoded "%25". The visit still lands under the bare origin,
        // with a count of 1.
        db.recordVisit("http://a.example/?q=100%25off");

        Cursor c = db.getReadableDatabase().rawQuery("SELECT NUMBER FROM SITE WHERE URL = ?", new String[]{"http://a.example"});
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }
}

package com.lanlazo.kohlrabi.record.db;

import com.lanlazo.kohlrabi.Singletons;

import static org.junit.Assert.assertEquals;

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
}

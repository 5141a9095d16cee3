/*
 * Builds a CREATE TABLE statement with DbTable.buildCreateTableSql for a column whose foreign key
 * restricts delete and update, then runs it on an in-memory SQLite database.
 */
package com.lanlazo.sdk.transfer.database2;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbTableTest {

    /** A column that restricts deletes and updates of the row it references gives SQL that SQLite takes. */
    @Test
    public void restrictForeignKeyActionCreatesTheTable() {
        DbTable.ColumnDef owner = DbTable.ColumnDef.of("owner", "TEXT");
        owner.refTable = "parent";
        owner.refColumn = "id";
        owner.onDelete = DbTable.ColumnDef.ForeignKeyAction.RESTRICT;
        owner.onUpdate = DbTable.ColumnDef.ForeignKeyAction.RESTRICT;
        // create(null) opens an in-memory database that is gone once it is closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The referenced parent table is made first, so the child's reference names a table that
        // exists.
        db.execSQL("CREATE TABLE parent (id TEXT PRIMARY KEY)");
        db.execSQL(DbTable.buildCreateTableSql("child", new DbTable.ColumnDef[]{owner}, null));
        // Counting rows in child fails if the statement did not create it; zero rows is simply
        // what a new table holds.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "child"));
    }
}

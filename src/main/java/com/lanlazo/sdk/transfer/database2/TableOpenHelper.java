/*
 * Owns the SQLiteOpenHelper, at schema version 1, for a fixed set of DbTable objects that the
 * constructor takes from getTables() before building it. When the database is first created, every
 * table's create script runs. On each open, every table gets onOpenTable() and then any table
 * absent from sqlite_master is created. Tables reach the database through the public helper field.
 */
package com.lanlazo.sdk.transfer.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class TableOpenHelper {
    public SQLiteOpenHelper helper;
    protected DbTable[] tables;

    protected abstract DbTable[] getTables();

    protected final void createTables(SQLiteDatabase db) {
        for (DbTable t : tables) {
            db.execSQL(t.getCreateSql());
        }
    }

    // Creates every table that is not yet listed in sqlite_master.
    protected final void createMissingTables(SQLiteDatabase db) {
        for (DbTable t : tables) {
            String tableName = t.getTableName();
            String createQuery = t.getCreateSql();

            Cursor cu = db.rawQuery("SELECT name FROM sqlite_master WHERE name=? AND type='table'", new String[]{tableName});
            if(cu != null) {
                // If sqlite_master has a row, the table exists and only the cursor is closed;
                // otherwise the table's create script runs before the close.
                if(cu.moveToFirst() && cu.getCount() != 0) {
                    cu.close();
                } else {
                    db.execSQL(createQuery);
                    cu.close();
                }
            }
        }
    }

    public TableOpenHelper(Context context, String name) {
        tables = getTables();
        helper = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public final void onOpen(SQLiteDatabase db) {
                super.onOpen(db);
                if(tables != null) {
                    for (DbTable t : tables) {
                        t.onOpenTable(db);
                    }
                }
                createMissingTables(db);
            }

            @Override
            public final void onConfigure(SQLiteDatabase db) {
                super.onConfigure(db);
            }

            @Override
            public final void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                super.onDowngrade(db, oldVersion, newVersion);
            }

            // Left empty, so schema changes to existing tables are not applied here; only tables
            // that are missing entirely get added, on open.
            @Override
            public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}

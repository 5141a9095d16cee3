/*
 * Base for one SQLite table. A subclass names the table and returns its create statements, and it
 * inherits insert, delete, query and upsert helpers that all go to the writable database of the
 * shared TableOpenHelper. The static builders turn ColumnDef arrays and index columns into CREATE
 * TABLE and CREATE INDEX text that getCreateStatements() can return, and getCreateSql() joins
 * those statements for the helper.
 */
package com.lanlazo.sdk.transfer.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanlazo.sdk.transfer.util.Logger;

public abstract class DbTable {
    protected TableOpenHelper helper;
    private boolean initialized = false;
    private TransactionRunnable transactionTask = null;

    protected final class TransactionRunnable implements Runnable {
        DbTable table;

        @Override
        public final void run() {
            SQLiteDatabase db = table.getDatabase();
            try {
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                Logger.logException(this, e);
            }
        }
    }

    public DbTable(TableOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * getWritableDatabase() opens the database on first use, which runs the helper's onCreate and
     * onOpen callbacks, and after that it hands back the open instance.
     */
    protected final synchronized SQLiteDatabase getDatabase() {
        return helper.helper.getWritableDatabase();
    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insertRow(ContentValues values) {
        return getDatabase().insert(getTableName(), null, values);
    }

    /**
     * Delete row(s) matching specific condition, on target table.
     *
     * @return number of rows affected
     */
    protected final int deleteRows(String whereClause, String[] whereArgs) {
        return getDatabase().delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * No GROUP BY or HAVING is applied; the caller must close the returned Cursor.
     */
    protected final Cursor queryRows(String[] fields, String condition, String[] params, String order, String limit) {
        return getDatabase().query(getTableName(), fields, condition, params, null, null, order, limit);
    }

    /**
     * With CONFLICT_IGNORE, insertWithOnConflict returns -1 when the row clashes with a unique or
     * primary key, and the same values are then written by an UPDATE where idColumn equals
     * idValue. idColumn goes into the SQL text, while idValue is bound as a parameter.
     */
    protected final void upsert(ContentValues values, String idColumn, String idValue) {
        SQLiteDatabase db = getDatabase();
        if (db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE) < 1) {
            db.update(getTableName(), values, String.format("%s=?", idColumn), new String[]{idValue});
        }
    }

    /**
     * Example: table "t" with defs (id, INTEGER) and (owner, INTEGER) referencing u(id) with
     * onDelete CASCADE, and indexes {"owner"}, gives "CREATE TABLE IF NOT EXISTS t ( id
     * INTEGER,\nowner INTEGER REFERENCES u(id) ON DELETE CASCADE\n);\n" and then "create index IF
     * NOT EXISTS t_index1 on t(owner);\n".
     */
    protected static String buildCreateTableSql(String tableName, ColumnDef[] defs, Object[] indexes) {
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE IF NOT EXISTS " + tableName + " ( ");
        for (int i = 0; i < defs.length; i++) {
            builder.append(defs[i].name);
            builder.append(" ");
            builder.append(defs[i].type);
            if (defs[i].refTable != null && defs[i].refColumn != null) {
                builder.append(String.format(" REFERENCES %s(%s)", defs[i].refTable, defs[i].refColumn));
                if (defs[i].onDelete != null) {
                    builder.append(" ON DELETE ");
                    builder.append(defs[i].onDelete);
                }
                if (defs[i].onUpdate != null) {
                    builder.append(" ON UPDATE ");
                    builder.append(defs[i].onUpdate);
                }
            }
            if (i != defs.length - 1) {
                builder.append(",");
            }
            builder.append("\n");
        }
        builder.append(");\n");
        if(indexes != null) {
            for (int i = 0; i < indexes.length; i++) {
                // Index names count from 1 in array order, and IF NOT EXISTS keeps an index
                // already created under a name even if the array now lists other columns at that
                // position.
                builder.append(String.format("create index IF NOT EXISTS %s_index%d on %s(%s);\n", tableName, i + 1, tableName, indexes[i].toString()));
            }
        }
        return builder.toString();
    }

    protected static String buildIndexSql(String tableName, Object[] indexes) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < indexes.length; i++) {
            builder.append(String.format("create index IF NOT EXISTS %s_index%d on %s(%s);\n", tableName, i + 1, tableName, indexes[i].toString()));
        }

        return builder.toString();
    }

    public abstract String getTableName();

    public abstract String[] getCreateStatements();

    public String getCreateSql() {
        StringBuilder builder = new StringBuilder();
        String[] statements = getCreateStatements();
        // Every entry of getCreateStatements() is read, each on a line of its own.
        for (int i = 0; i < statements.length; i++) {
            builder.append(statements[i]);
            builder.append("\n");
        }
        return builder.toString();
    }

    protected void onCreateTable(SQLiteDatabase db) {

    }

    protected void onOpenTable(SQLiteDatabase db) {
        this.onCreateTable(db);
    }

    public static final class ColumnDef {
        public String name;
        public String type;
        public String refTable;
        public String refColumn;
        public ForeignKeyAction onDelete;
        public ForeignKeyAction onUpdate;

        public enum ForeignKeyAction {
            UNDEFINED,
            CASCADE, SET_NULL, SET_DEFAULT, DELETE, RESTRICT, NO_ACTION;

            @Override
            public final String toString() {
                // UNDEFINED prints as an empty string, and the other constants swap underscores
                // for spaces, so SET_NULL gives "SET NULL".
                return this == UNDEFINED ? "" : super.toString().replace("_", " ");
            }
        }

        private ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public static ColumnDef of(Object name, String type) {
            return new ColumnDef(name.toString(), type);
        }
    }
}

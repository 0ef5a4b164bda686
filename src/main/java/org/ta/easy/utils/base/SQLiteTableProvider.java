package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

/**
 * One table behind SQLiteContentProvider: the provider resolves the table from the URI and hands
 * each operation to the SQLiteTableProvider registered for it in SCHEMA.
 */
public abstract class SQLiteTableProvider {
    private final String mTableName;
    private final boolean mIsTable;

    protected SQLiteTableProvider(final String tableName, final boolean isTable) {
        mTableName = tableName;
        mIsTable = isTable;
    }

    /**
     * Only a table takes writes; the provider refuses insert, bulkInsert, update and delete
     * otherwise.
     */
    public boolean isTable() {
        return mIsTable;
    }

    public abstract Uri getBaseUri();

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public Cursor query(final SQLiteDatabase db, final String[] projection, final String where,
            final String[] whereParams, final String sortOrder) {
        return db.query(mTableName, projection, where, whereParams, null, null, sortOrder);
    }

    /**
     * Throws when SQLite refuses the row, e.g. a NOT NULL or UNIQUE column is broken.
     */
    public void insert(final SQLiteDatabase db, final ContentValues values) throws SQLException {
        if (db.insert(mTableName, null, values) == -1) {
            throw new SQLException("Row refused by " + mTableName);
        }
    }

    /**
     * All rows go in one transaction: if any row is refused, none of them stay.
     */
    public int bulkInsert(final SQLiteDatabase db, final ContentValues[] values) throws SQLException {
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                insert(db, row);
            }
            db.setTransactionSuccessful();
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    public int update(final SQLiteDatabase db, final ContentValues values, final String where,
            final String[] whereParams) {
        return db.update(mTableName, values, where, whereParams);
    }

    public int delete(final SQLiteDatabase db, final String where, final String[] whereParams) {
        return db.delete(mTableName, where, whereParams);
    }
}

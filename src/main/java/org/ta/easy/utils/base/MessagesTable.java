package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The "messages" table. srv_id is INTEGER PRIMARY KEY, so it is SQLite's alias for rowid.
 */
public final class MessagesTable extends SQLiteTableProvider {
	protected static final String TABLE_NAME = "messages";
	public static final String AUTHORITY = "taxi.easycloud.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    public interface Columns {
    	public static final String ROWID = "rowid";
    	public static final String ID = "srv_id";
    	public static final String MESSAGE = "msg";
    }

    MessagesTable() {
        super(TABLE_NAME, true);
	}

    @Override
    public void onCreate(final SQLiteDatabase db) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS ");
    	sb.append("[" + TABLE_NAME + "] ");
    	sb.append("([" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,");
    	sb.append("[" + Columns.MESSAGE + "] TEXT);");
    	db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    	// A database from an older version gets the table; one that is there keeps its rows.
    	onCreate(db);
    }

	@Override
	public Uri getBaseUri() {
		return CONTENT_URI;
	}
}

/*
 * Defines the "services" table for the provider: its column names, the CONTENT_URI matching the
 * provider's route for it, and the CREATE statement the open helper runs on a fresh database. Its
 * upgrade step only logs for versions 0 to 2 and leaves the schema as it is for every other
 * version.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public final class ServicesTable extends SQLiteTableProvider {
    private static final String TAG ="ServicesTable";
	protected static final String TABLE_NAME = "services";
	public static final String AUTHORITY = "taxi.easycloud.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
	private static final String TRIGGER = "prevent_duplicate_keys";

    public interface Columns {
    	public static final String ROWID = "rowid";
    	public static final String ID = "srv_id";
    	public static final String PROTOCOL = "web";
        public static final String IP = "srv_ip";
        public static final String FORMAT = "srv_f";
        public static final String DETAIL = "srv_info";
    }

    ServicesTable() {
        super(TABLE_NAME, true);
	}
    
    @Override
    public void onCreate(final SQLiteDatabase db) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS ");
    	sb.append("[" + TABLE_NAME + "] ");
    	// srv_id is declared INTEGER PRIMARY KEY, which makes it an alias of SQLite's rowid, so
    	// ROWID and ID name the same value.
    	sb.append("([" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,");
    	sb.append("[" + Columns.PROTOCOL + "] CHAR (8) NOT NULL,");
    	sb.append("[" + Columns.IP + "] TEXT NOT NULL,");
    	sb.append("[" + Columns.FORMAT + "] CHAR(5) NOT NULL,");
    	sb.append("[" + Columns.DETAIL + "] CHAR(6) NOT NULL);");
    	db.execSQL(sb.toString());
    }
    
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    	// Any version other than 0, 1 or 2 matches no case, so upgrades keep existing rows
    	// untouched.
    	switch (newVersion) {
 		case 0:
 		case 1:
    		Log.i(TAG, "Database version 1 or less is not updatable.");
    		break;
    	case 2:
    		Log.i(TAG, "Database version 2 or less is not updatable.");
    		break;
    	}
    }

	@Override
	public Uri getBaseUri() {
		return CONTENT_URI;
	}
	public static String getTableName() {
		return TABLE_NAME;
	}
}

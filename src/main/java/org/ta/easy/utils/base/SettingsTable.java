/*
 * Defines the "settings" table, whose current schema from onCreate is a unique "val" key with a
 * "title" text value. Its onUpgrade, called once per version by the provider's helper, still
 * carries older layouts keyed by srv_id, but any upgrade path through version 9 or 11 ends by
 * dropping the table and rebuilding it with onCreate.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class SettingsTable extends SQLiteTableProvider {
	private static final String TAG = "SettingsTable";
	protected static final String TABLE_NAME = "settings";
	public static final String AUTHORITY = "taxi.easycloud.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
	private static final String TRIGGER = "prevent_duplicate_keys";

    public interface Columns {
    	public static final String ROWID = "rowid";
    	@Deprecated public static final String ID = "srv_id";
        public static final String TYPE = "val"; 
        public static final String JSON = "title";
    }
        
	SettingsTable() {
		super(TABLE_NAME, true);
	}
	
	/**
	 * Selects only the title column, which Columns names JSON.
	 */
	public static String[] getProjection() {
		String params[] = {
				Columns.JSON
		};
		return params;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append("[" + TABLE_NAME + "] ");
		// val must be present and distinct across rows.
		sb.append("([" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE,");
		sb.append("[" + Columns.JSON + "] TEXT);");
		db.execSQL(sb.toString());
    }
    
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    	StringBuilder sb = new StringBuilder();
    	switch (newVersion) {
		// Versions 0 and 1 log and then fall through into case 7; that CREATE IF NOT EXISTS does
		// nothing when the table already exists.
		case 0:
		case 1:
    		Log.i(TAG, "Database version 1 or less is not updatable.");
        case 7:
        	sb.append("CREATE TABLE IF NOT EXISTS ");
        	sb.append("[" + TABLE_NAME + "] ");
        	sb.append("([" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE,");
        	sb.append("[" + Columns.JSON + "] TEXT);");
        	db.execSQL(sb.toString());
        	break;
        // Case 9 falls through into case 11, so the srv_id layout it builds is dropped at once and
        // replaced by onCreate's; e.g. upgrading from 8 to 23 reaches 9 and then 11, and the table
        // ends empty with the val/title schema.
        case 9:
        	if(newVersion > 8){
            	sb.setLength(0);//clear sb
            	sb.append("DROP TABLE " + TABLE_NAME + ";");
            	db.execSQL(sb.toString());
            	sb.setLength(0);//clear sb
            	sb.append("CREATE TABLE IF NOT EXISTS ");
            	sb.append("[" + TABLE_NAME + "] ");
            	sb.append("([" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE,");
            	sb.append("[" + Columns.TYPE + "] CHAR (10) NOT NULL ,");
            	sb.append("[" + Columns.JSON + "] TEXT);");
            	db.execSQL(sb.toString());
        	}
        case 11:
    		sb.setLength(0);//clear sb
    		sb.append("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    		db.execSQL(sb.toString());
    		onCreate(db);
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

/*
 * Defines the "user" table for the provider: column names, the CONTENT_URI matching its route, a
 * default projection, and the schema. onCreate builds the table on a fresh database, while
 * onUpgrade drops and rebuilds it when the stepped version reaches 20 or 21, discarding stored
 * rows.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider{
    private static final String TAG ="UserTable";
	protected static final String TABLE_NAME = "user";
	public static final String AUTHORITY = "taxi.easycloud.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
	private static final String TRIGGER = "prevent_duplicate_keys";
	
	public static interface Columns {
        public static final String ROWID = "rowid";
        public static final String ID = "srv_id";
        public static final String FNAME = "fname";
        public static final String LNAME = "lname";
        public static final String MNAME = "mname";
        public static final String EMAIL = "email";
        public static final String CODE = "code";
        public static final String PHONE = "phone";
        public static final String PICTURE = "ava";
        public static final String TOKEN = "token";
    }
    
    UserTable() {
		super(TABLE_NAME, true);
	}

	/**
	 * Leaves out srv_id and the ava picture column, so cursors built with it carry only the text
	 * fields.
	 */
	public static String[] getProjection() {
	    String params[] = {
	    		Columns.PHONE,
	    		Columns.CODE,
	    		Columns.TOKEN,
	    		Columns.FNAME,
	    		Columns.LNAME,
	    		Columns.MNAME,
	    		Columns.EMAIL
	    };
	    return params;
	}
    
    @Override
    public void onCreate(final SQLiteDatabase db) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS ");
    	sb.append("[" + TABLE_NAME + "] ");
    	// srv_id is an INTEGER PRIMARY KEY and so aliases rowid, which is what the provider's
    	// ".../user/<n>" URIs filter on.
    	sb.append("([" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,");
    	sb.append("[" + Columns.FNAME + "] TEXT,");
    	sb.append("[" + Columns.LNAME + "] TEXT,");
    	sb.append("[" + Columns.MNAME + "] TEXT,");
    	sb.append("[" + Columns.EMAIL + "] TEXT,");
    	// phone is the only required column besides srv_id; an insert without it fails the NOT
    	// NULL constraint.
    	sb.append("[" + Columns.PHONE + "] TEXT NOT NULL,");
    	sb.append("[" + Columns.CODE + "] CHAR(8),");
        sb.append("[" + Columns.PICTURE + "] BLOB,");
    	sb.append("[" + Columns.TOKEN + "] TEXT);");
    	db.execSQL(sb.toString());
    }
    
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    	// Versions 0 to 2 only log; other versions without a case leave the table as it is.
    	switch (newVersion) {
 		case 0:
 		case 1:
    		Log.i(TAG, "Database version 1 or less is not updatable.");
    		break;
    	case 2:
    		Log.i(TAG, "Database version 2 or less is not updatable.");
    		break;
        // The provider calls this once per stepped version, so an upgrade from 19 to 23 drops and
        // rebuilds the table twice, at 20 and at 21, and any rows are lost. The rebuild repeats
        // onCreate's column list by hand, so a column change belongs in both places for upgraded
        // and fresh databases to match.
        case 20:
        case 21:
            StringBuilder sb = new StringBuilder();
            sb.append("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            db.execSQL(sb.toString());

            sb.setLength(0);//clear sb
            sb.append("CREATE TABLE [" + TABLE_NAME + "] ");
            sb.append("([" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,");
            sb.append("[" + Columns.FNAME + "] TEXT,");
            sb.append("[" + Columns.LNAME + "] TEXT,");
            sb.append("[" + Columns.MNAME + "] TEXT,");
            sb.append("[" + Columns.EMAIL + "] TEXT,");
            sb.append("[" + Columns.PHONE + "] TEXT NOT NULL,");
            sb.append("[" + Columns.CODE + "] CHAR(8),");
            sb.append("[" + Columns.PICTURE + "] BLOB,");
            sb.append("[" + Columns.TOKEN + "] TEXT);");
            db.execSQL(sb.toString());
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

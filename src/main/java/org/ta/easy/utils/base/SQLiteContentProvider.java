/*
 * Exposes the app's local SQLite tables through a content provider under one authority, routing
 * each URI to a per-table SQLiteTableProvider. A UriMatcher turns "<table>" or "<table>/<rowid>"
 * paths into a match code, getTableName maps that code to a table name, and the static SCHEMA map
 * supplies the table object that runs the actual SQL. Row URIs replace the caller's selection with
 * a rowid filter before the table object is called. Writes notify content observers only when
 * something changed, and the nested open helper creates or upgrades every table inside one
 * transaction.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteContentProvider extends ContentProvider {
    private static final String TAG = "SQLiteContentProvider";    
	/**
	 * Raising this makes the helper's onUpgrade run on existing databases, stepping each table
	 * through every version from the stored one up to this value.
	 */
	private static final int DATABASE_VERSION = 23;    
    private Context mContext;    
    /**
     * Static, so every instance of the provider shares it; onCreate replaces it each time a
     * provider is created.
     */
    private static SQLiteOpenHelper mHelper;
    
    /**
     * Column named in the "rowid=?" filter that row URIs put in place of the caller's selection.
     */
    static final String GLOB_TABLES_ROWID = "rowid";
    static final String GLOB_TABLES_ID = "_id";	
	private static final String DATABASE_NAME = "taxiadmin.db";
	
	public static final String AUTHORITY = "taxi.easycloud.provider";	
	public static final String SERVICES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);
	public static final String USERS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.user", AUTHORITY);
	public static final String MESSAGES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);
	public static final String SETTINGS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);
	public static final String COMPANY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);
	
	/**
	 * Keyed by table name; the same names are registered in the matcher and returned by
	 * getTableName, so a new table needs an entry here, a matcher route, cases in getTableName and
	 * getType, and calls in the helper's onCreate and onUpgrade.
	 */
	private static final Map<String, SQLiteTableProvider> SCHEMA = new ConcurrentHashMap<>();

    /**
     * Distinct match codes returned by uriMatcher; each table's list URI and row URI share one
     * code.
     */
    private static final int SERVICES = 0x65;
    private static final int USER = 0x66;
    private static final int MESSAGES = 0x67;
    private static final int SETTINGS = 0x68;
    private static final int COMPANIES = 0x69;
    private static final int AUTH = 0x64;

    private static final UriMatcher uriMatcher;
    
    static {
		// Add tables and the mapping
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put(MessagesTable.TABLE_NAME, new MessagesTable());
		SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put(CompanyTable.TABLE_NAME, new CompanyTable());

        // static uriMatcher init
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
		uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
		uriMatcher.addURI(AUTHORITY, MessagesTable.TABLE_NAME, MESSAGES);
		uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
		uriMatcher.addURI(AUTHORITY, CompanyTable.TABLE_NAME, COMPANIES);
		// "<table>/#" addresses one row by its rowid, under the table's own match code.
		uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName() + "/#", SERVICES);
		uriMatcher.addURI(AUTHORITY, UserTable.getTableName() + "/#", USER);
		uriMatcher.addURI(AUTHORITY, MessagesTable.TABLE_NAME + "/#", MESSAGES);
		uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName() + "/#", SETTINGS);
		uriMatcher.addURI(AUTHORITY, CompanyTable.TABLE_NAME + "/#", COMPANIES);
    }
    
    /**
     * Resolves the table behind a URI through uriMatcher; because row URIs share their table's
     * code, ".../user" and ".../user/5" both yield "user", and any path not registered above
     * throws SQLiteException.
     */
    private static String getTableName(Uri uri) {
        int i = uriMatcher.match(uri);
        switch(i) {
            case SETTINGS:
                return SettingsTable.getTableName();
        	case USER:
        		return UserTable.getTableName();
            case SERVICES:
                return ServicesTable.getTableName();
            case MESSAGES:
                return MessagesTable.TABLE_NAME;
            case COMPANIES:
                return CompanyTable.TABLE_NAME;
            default:
                throw new SQLiteException("Unknown URI " + uri + " with match " + i);
        }
    }
    
    /**
     * True only for exactly two path segments whose second is all digits, e.g. ".../user/5" gives
     * ["user","5"]; ".../user" has one segment and so keeps the caller's selection.
     */
    private static boolean hasID(Uri uri) {
        return uri.getPathSegments() != null && uri.getPathSegments().size() == 2 && TextUtils.isDigitsOnly(uri.getPathSegments().get(1));
    }
    
    @Override
    public String getType(Uri uri) {
    	// Row and table URIs share a match code, so both get the table's directory MIME type;
    	// unknown URIs throw IllegalStateException rather than the SQLiteException used elsewhere.
    	int i = uriMatcher.match(uri);
		switch (i) {
		case SETTINGS:
			return SETTINGS_MIME_TYPE;
    	case USER:
    		return USERS_MIME_TYPE;
		case SERVICES:
			return SERVICES_MIME_TYPE;
		case MESSAGES:
			return MESSAGES_MIME_TYPE;
        case COMPANIES:
            return COMPANY_MIME_TYPE;
		default:
			throw new IllegalStateException("Unknown URI " + uri+ " with match " + i);
		}
    }
    
    @Override
    public boolean onCreate() {
        // Keeps the context for later content-resolver calls and opens no database yet; the helper
        // creates or upgrades the file on the first getReadableDatabase or getWritableDatabase
        // call.
        try {
            mContext = getContext();
        	mHelper= new SQLiteOpenHelperImpl(getContext());
            return true;
        } catch(Exception ex) {
            throw new SQLiteException(ex.getMessage());
        }
    }

    @Override
    public Cursor query(
    		final Uri uri, 
    		String[] projection, 
    		String where,
            String[] whereParams, 
    		String sortOrder) {
        // Reads skip the isTable() check that each write method applies.
        final String table = getTableName(uri);
        SQLiteTableProvider helper = SCHEMA.get(table);
        if(helper == null) {
            throw new SQLiteException("No such table " + table);
        } else {
            // A row URI discards the caller's where and whereParams entirely, so ".../services/3"
            // always queries "rowid=?" with ["3"].
            if(hasID(uri)) {
                where = GLOB_TABLES_ROWID + "=?";
                whereParams = new String[] {uri.getLastPathSegment()};
            }
            SQLiteDatabase db = mHelper.getReadableDatabase();
            final Cursor cursor = helper.query(db, projection, where, whereParams, sortOrder);
            // Registers the cursor on the requested URI, so its observers hear notifyChange calls
            // made for that URI.
            cursor.setNotificationUri(mContext.getContentResolver(), uri);
            return cursor;
        }
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String table = getTableName(uri);
        SQLiteTableProvider helper = SCHEMA.get(table);
        
        if(helper == null) {
            throw new SQLiteException("No such table " + table);
        } else if(!helper.isTable()) {
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);
        } else {
        	// Stays 0 if helper.bulkInsert throws, so a failed batch reports zero rows and sends
        	// no notification.
        	int in = 0;
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
            	in = helper.bulkInsert(db, values);//this is a key line which inserts the data
            	if(in > 0) {// notify observers that the data has changed
            		// Notifies the table's base URI from getBaseUri rather than the incoming one,
            		// so a bulk insert posted to a row URI still signals the whole table.
            		mContext.getContentResolver().notifyChange(helper.getBaseUri(), null);
            	}
            } catch (SQLException e){
            	Log.e(TAG, ""+e.getMessage());
            }            
            return in;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { 
        final String table = getTableName(uri);
        SQLiteTableProvider helper = SCHEMA.get(table);
        if(helper == null) {
            throw new SQLiteException("No such table " + table);
        } else if(!helper.isTable()) {
        	throw new SQLiteException("The action 'insert' is unacceptable on " + table);
        } else {
        	SQLiteDatabase db = mHelper.getWritableDatabase();
        	// Observers hear a change only once the row is in; a refused row returns null.
        	try {
        		helper.insert(db, values);//this is a key line which inserts the data
        		mContext.getContentResolver().notifyChange(helper.getBaseUri(), null);
        	} catch (SQLException e){
        		Log.e(TAG, ""+e.getMessage());
        		return null;
        	}
        }
        // Returns the URI it was given, not a URI for the new row.
        return uri;
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereParams) {
        final String table = getTableName(uri);
        SQLiteTableProvider helper = SCHEMA.get(table);
        
        if(helper == null) {
            throw new SQLiteException("No such table " + table);
        } else if(!helper.isTable()) {
        	throw new SQLiteException("The action 'delete' is unacceptable on " + table);
        } else {
            // As in query, a row URI such as ".../user/5" replaces any caller selection with
            // "rowid=?" and ["5"].
            if(hasID(uri)) {
                where = GLOB_TABLES_ROWID + "=?";
                whereParams = new String[] {uri.getLastPathSegment()};
            }
            SQLiteDatabase db = mHelper.getWritableDatabase();
            int del = helper.delete(db, where, whereParams);
            if(del > 0) {
                // Unlike insert, delete and update notify the URI they received, so a row delete
                // signals ".../user/5" rather than the table's base URI.
                mContext.getContentResolver().notifyChange(uri, null);
            }
            return del;
        }
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereParams) {
        final String table = getTableName(uri);
        SQLiteTableProvider helper = SCHEMA.get(table);
        
        if(helper == null) {
            throw new SQLiteException("No such table " + table);
        } else if(!helper.isTable()) {
        	throw new SQLiteException("The action 'update' is unacceptable on " + table);
        } else {
            if(hasID(uri)) {
                where = GLOB_TABLES_ROWID + "=?";
                whereParams = new String[] {uri.getLastPathSegment()};
            }
            SQLiteDatabase db = mHelper.getWritableDatabase();
            // Returns the helper's count of changed rows; observers hear nothing when it is zero.
            int upd = helper.update(db, values, where, whereParams);
            if(upd > 0) {
                mContext.getContentResolver().notifyChange(uri, null);
            }
            return upd;
        }
    }
	 
	 	// Private Helper Class
	    private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper{
	        
	        /**
	         * Opens DATABASE_NAME with the default cursor factory and DATABASE_VERSION, which
	         * decides whether onCreate or onUpgrade runs when the database is first opened.
	         */
	        SQLiteOpenHelperImpl(Context ctx) {
	            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	        }
	        
	        @Override
	        public void onCreate(SQLiteDatabase db) {
	            // All five tables are created in one transaction, so if any CREATE throws,
	            // endTransaction runs without setTransactionSuccessful and none of them persist.
	            db.beginTransaction();
	            try {
	                doTableCreate(ServicesTable.getTableName(), db);
	                doTableCreate(UserTable.getTableName(), db);
	                doTableCreate(MessagesTable.TABLE_NAME, db);
                    doTableCreate(SettingsTable.getTableName(), db);
                    doTableCreate(CompanyTable.TABLE_NAME, db);
					db.setTransactionSuccessful();
	            } finally {
	                db.endTransaction();
	            }
	        }
	    
			@Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        	Log.i("TEST", "onUpgrade: ver:"+oldVersion +" to: "+newVersion);
	            // Each table finishes all its upgrade steps before the next one starts, in the
	            // order listed; a failure anywhere rolls back every table's changes.
	            db.beginTransaction();
	            try {
	            	doTableUpgrade(ServicesTable.getTableName(), db, oldVersion, newVersion);
	            	doTableUpgrade(UserTable.getTableName(), db, oldVersion, newVersion);
	            	doTableUpgrade(MessagesTable.TABLE_NAME, db, oldVersion, newVersion);
	            	doTableUpgrade(SettingsTable.getTableName(), db, oldVersion, newVersion);
                    doTableUpgrade(CompanyTable.TABLE_NAME, db, oldVersion, newVersion);
					db.setTransactionSuccessful();
	            } finally {
	                db.endTransaction();
	            }
	        }
	     
	        /**
	         * Names absent from SCHEMA are skipped silently, so a table listed in onCreate but
	         * never put into SCHEMA is never created.
	         */
	        private void doTableCreate(final String tableName, final SQLiteDatabase db) {
	            if(SCHEMA.containsKey(tableName)) {
	                final SQLiteTableProvider helper = SCHEMA.get(tableName);
	                if(helper != null) {
	                    helper.onCreate(db);
	                }
	            }
	        }
	     
	        private void doTableUpgrade(final String tableName, final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		        if(SCHEMA.containsKey(tableName)) {
		            final SQLiteTableProvider helper = SCHEMA.get(tableName);
		            if(helper != null) {
		            	// Calls onUpgrade once per version from oldVersion through newVersion
		            	// inclusive, passing that version as newVersion; e.g. 20 to 23 makes four
		            	// calls with 20, 21, 22 and 23, so each table's switch reacts to every
		            	// intermediate version, the stored one included.
		            	for (int i = oldVersion; i <= newVersion; i++) {
		            		helper.onUpgrade(db, oldVersion, i);
		            	}
		            }
		        }
	        }
	    }
	}

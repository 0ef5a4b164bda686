/*
 * Drives the content provider end to end under Robolectric, calling only the ContentResolver and
 * never the tables directly. The values and service helpers build rows, column and count read
 * results back, and observe collects the URIs that change notifications name. The tests cover MIME
 * types, filtered and sorted queries, refused inserts, all-or-nothing bulk inserts, row counts and
 * notifications for update and delete, one settings row per key, unknown URIs, upgrades from older
 * database versions and row URIs. The upgrade tests write the database file themselves before
 * their first resolver call.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every call goes through the ContentResolver to the provider that the manifest installs.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {
    /**
     * MESSAGES and COMPANIES are built from the provider's AUTHORITY, while writes elsewhere use
     * each table's own CONTENT_URI. messagesAndCompaniesStoreRows writes through one and reads
     * through the other, so it passes only when both name the same authority.
     */
    private static final Uri BASE = Uri.parse("content://" + SQLiteContentProvider.AUTHORITY);
    private static final Uri MESSAGES = Uri.withAppendedPath(BASE, "messages");
    private static final Uri COMPANIES = Uri.withAppendedPath(BASE, "companies");

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * notifyForDescendants is false, so only a notification naming exactly this URI lands in the
     * list, not one for a row URI under it. The assertions read the list straight after the
     * resolver call.
     */
    private List<Uri> observe(Uri uri) {
        final List<Uri> heard = new ArrayList<>();
        resolver.registerContentObserver(uri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                heard.add(changed);
            }
        });
        return heard;
    }

    /**
     * Arguments are read as key, value, key, value; for example values(PHONE, "100", FNAME,
     * "Petr") gives two entries. An odd count throws at pairs[i + 1], and every value is put as a
     * String, ids included.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * A full services row in which only the IP varies. bulkInsertKeepsAllRowsOrNone removes the IP
     * from one of these and expects that row to be refused.
     */
    private static ContentValues service(String ip) {
        return values(ServicesTable.Columns.PROTOCOL, "https", ServicesTable.Columns.IP, ip,
                ServicesTable.Columns.FORMAT, "json", ServicesTable.Columns.DETAIL, "main");
    }

    /** Reads the first column of every row, in the cursor's order. */
    private List<String> column(Uri uri, String[] projection, String where, String[] params, String sort) {
        // Only column 0 is read, so the projection's first column decides what comes back.
        // Try-with-resources closes the cursor, and a null cursor would throw here.
        List<String> out = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, projection, where, params, sort)) {
            while (cursor.moveToNext()) {
                out.add(cursor.getString(0));
            }
        }
        return out;
    }

    /**
     * A null projection and selection count every row the URI reaches.
     */
    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * A row URI under users answers the same MIME type as the table. An unknown path throws
     * IllegalStateException here, while query and insert on it throw SQLiteException in
     * unknownUriIsRefused.
     */
    @Test
    public void getTypeAnswersEachTablesMimeTypeAndRefusesUnknownUri() {
        assertEquals(SQLiteContentProvider.SERVICES_MIME_TYPE, resolver.getType(ServicesTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.USERS_MIME_TYPE, resolver.getType(UserTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.MESSAGES_MIME_TYPE, resolver.getType(MESSAGES));
        assertEquals(SQLiteContentProvider.SETTINGS_MIME_TYPE, resolver.getType(SettingsTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.COMPANY_MIME_TYPE, resolver.getType(COMPANIES));
        assertEquals(SQLiteContentProvider.USERS_MIME_TYPE,
                resolver.getType(Uri.withAppendedPath(UserTable.CONTENT_URI, "42")));
        assertThrows(IllegalStateException.class,
                () -> resolver.getType(Uri.withAppendedPath(BASE, "nothing")));
    }

    @Test
    public void queryAnswersMatchingUsersInSortOrder() {
        resolver.insert(UserTable.CONTENT_URI, values(UserTable.Columns.PHONE, "100",
                UserTable.Columns.FNAME, "Petr", UserTable.Columns.LNAME, "Orlov"));
        resolver.insert(UserTable.CONTENT_URI, values(UserTable.Columns.PHONE, "200",
                UserTable.Columns.FNAME, "Anna", UserTable.Columns.LNAME, "Orlov"));
        resolver.insert(UserTable.CONTENT_URI, values(UserTable.Columns.PHONE, "300",
                UserTable.Columns.FNAME, "Ivan", UserTable.Columns.LNAME, "Sokol"));

        // The filter leaves Petr (100) and Anna (200). Sorting by first name ascending puts Anna
        // first, giving 200 then 100, which also requires UserTable.getProjection() to start with
        // the phone column.
        List<String> phones = column(UserTable.CONTENT_URI, UserTable.getProjection(),
                UserTable.Columns.LNAME + "=?", new String[] {"Orlov"}, UserTable.Columns.FNAME + " ASC");

        assertEquals(List.of("200", "100"), phones);
    }

    @Test
    public void refusedInsertStoresNothingAndReturnsNull() {
        // A user row without a phone must be refused. The insert then returns null, and no
        // notification is sent for the failed write.
        List<Uri> heard = observe(UserTable.CONTENT_URI);

        assertNull(resolver.insert(UserTable.CONTENT_URI, values(UserTable.Columns.FNAME, "No phone")));

        assertEquals(0, count(UserTable.CONTENT_URI));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void bulkInsertKeepsAllRowsOrNone() {
        List<Uri> heard = observe(ServicesTable.CONTENT_URI);

        // Two rows in one call produce a single notification on the table URI, not one per row.
        assertEquals(2, resolver.bulkInsert(ServicesTable.CONTENT_URI,
                new ContentValues[] {service("10.0.0.1"), service("10.0.0.2")}));
        assertEquals(List.of(ServicesTable.CONTENT_URI), heard);

        ContentValues noIp = service("10.0.0.4");
        noIp.remove(ServicesTable.Columns.IP);
        assertEquals(0, resolver.bulkInsert(ServicesTable.CONTENT_URI,
                new ContentValues[] {service("10.0.0.3"), noIp}));
        assertEquals(2, count(ServicesTable.CONTENT_URI));
        assertEquals(1, heard.size());
    }

    @Test
    public void updateAndDeleteCountRowsAndNotifyOnlyWhenTouched() {
        resolver.insert(UserTable.CONTENT_URI, values(UserTable.Columns.PHONE, "100"));
        // The observer is registered after the seed insert, so only update and delete can add
        // entries.
        List<Uri> heard = observe(UserTable.CONTENT_URI);
        String where = UserTable.Columns.PHONE + "=?";

        // A where clause that matches nothing reports 0 rows and leaves the observer silent. The
        // later calls on phone 100 each report 1 row and each send one notification.
        assertEquals(0, resolver.update(UserTable.CONTENT_URI, values(UserTable.Columns.FNAME, "Oleg"),
                where, new String[] {"999"}));
        assertEquals(0, resolver.delete(UserTable.CONTENT_URI, where, new String[] {"999"}));
        assertTrue(heard.isEmpty());

        assertEquals(1, resolver.update(UserTable.CONTENT_URI, values(UserTable.Columns.FNAME, "Oleg"),
                where, new String[] {"100"}));
        assertEquals(List.of("Oleg"), column(UserTable.CONTENT_URI,
                new String[] {UserTable.Columns.FNAME}, null, null, null));
        assertEquals(1, resolver.delete(UserTable.CONTENT_URI, where, new String[] {"100"}));
        assertEquals(List.of(UserTable.CONTENT_URI, UserTable.CONTENT_URI), heard);
        assertEquals(0, count(UserTable.CONTENT_URI));
    }

    @Test
    public void settingsKeepOneRowPerKey() {
        // Both inserts use the key "lang". The query expects only the first JSON, so the second
        // insert does not replace the stored row.
        resolver.insert(SettingsTable.CONTENT_URI,
                values(SettingsTable.Columns.TYPE, "lang", SettingsTable.Columns.JSON, "{\"lang\":\"ru\"}"));
        resolver.insert(SettingsTable.CONTENT_URI,
                values(SettingsTable.Columns.TYPE, "lang", SettingsTable.Columns.JSON, "{\"lang\":\"en\"}"));

        assertEquals(List.of("{\"lang\":\"ru\"}"), column(SettingsTable.CONTENT_URI,
                SettingsTable.getProjection(), SettingsTable.Columns.TYPE + "=?", new String[] {"lang"}, null));
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = Uri.withAppendedPath(BASE, "nothing");
        // A non-numeric row id ("abc") under users is refused the same way as an unknown table
        // path.
        assertThrows(SQLiteException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(SQLiteException.class, () -> resolver.insert(unknown, values("a", "b")));
        assertThrows(SQLiteException.class,
                () -> resolver.query(Uri.withAppendedPath(UserTable.CONTENT_URI, "abc"), null, null, null, null));
    }

    @Test
    public void messagesAndCompaniesStoreRows() {
        // Only messages is observed, so the companies insert, on a different URI with descendants
        // off, adds nothing to the list.
        List<Uri> heard = observe(MessagesTable.CONTENT_URI);

        resolver.insert(MessagesTable.CONTENT_URI, values(MessagesTable.Columns.MESSAGE, "Car is waiting"));
        resolver.insert(CompanyTable.CONTENT_URI, values(CompanyTable.Columns.NAME, "City Cab"));

        assertEquals(List.of(MessagesTable.CONTENT_URI), heard);
        assertEquals(List.of("Car is waiting"), column(MESSAGES,
                new String[] {MessagesTable.Columns.MESSAGE}, null, null, null));
        assertEquals(List.of("City Cab"), column(COMPANIES,
                new String[] {CompanyTable.Columns.NAME}, null, null, null));
    }

    /** Leaves taxiadmin.db at the given version, with rows in services, user and settings. */
    private void leaveOldDatabase(int version) {
        // Writes the file the provider opens, using each table's current onCreate so the schema
        // matches today's. Messages and companies are not created here, so an upgrade has to add
        // them.
        File file = context.getDatabasePath("taxiadmin.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        new ServicesTable().onCreate(db);
        new UserTable().onCreate(db);
        new SettingsTable().onCreate(db);
        db.insert(ServicesTable.getTableName(), null, service("10.0.0.1"));
        db.insert(UserTable.getTableName(), null, values(UserTable.Columns.PHONE, "100"));
        db.insert(SettingsTable.getTableName(), null, values(SettingsTable.Columns.TYPE, "lang"));
        // setVersion stamps SQLite's user_version, which decides which upgrade steps the provider
        // runs when it opens the file.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersion20RebuildsUserAndAddsNewTables() {
        // From version 20 the user table comes back empty while services and settings keep their
        // seeded row. Inserting into messages and companies must work on the upgraded file.
        leaveOldDatabase(20);

        assertEquals(0, count(UserTable.CONTENT_URI));
        assertEquals(1, count(ServicesTable.CONTENT_URI));
        assertEquals(1, count(SettingsTable.CONTENT_URI));
        resolver.insert(MESSAGES, values(MessagesTable.Columns.MESSAGE, "hello"));
        resolver.insert(COMPANIES, values(CompanyTable.Columns.NAME, "City Cab"));
        assertEquals(1, count(MESSAGES));
        assertEquals(1, count(COMPANIES));
    }

    @Test
    public void upgradeFromVersion10RebuildsSettings() {
        // From version 10 the settings table is emptied and services keeps its row.
        leaveOldDatabase(10);

        assertEquals(0, count(SettingsTable.CONTENT_URI));
        assertEquals(1, count(ServicesTable.CONTENT_URI));
    }

    @Test
    public void rowUriReachesOnlyItsRow() {
        resolver.insert(UserTable.CONTENT_URI, values(UserTable.Columns.ID, "7", UserTable.Columns.PHONE, "100"));
        resolver.insert(UserTable.CONTENT_URI, values(UserTable.Columns.ID, "8", UserTable.Columns.PHONE, "200"));
        Uri seven = Uri.withAppendedPath(UserTable.CONTENT_URI, "7");

        // The selection names id 8, yet row 7's phone comes back. On a row URI, the id in the path
        // decides the row, and the caller's where does not change the match.
        assertEquals(List.of("100"), column(seven, new String[] {UserTable.Columns.PHONE},
                UserTable.Columns.ID + "=?", new String[] {"8"}, null));
        // Only row 7 gets the first name, so the IS NULL query still finds 200. Deleting row 7
        // then leaves row 8 alone.
        assertEquals(1, resolver.update(seven, values(UserTable.Columns.FNAME, "Oleg"), null, null));
        assertEquals(List.of("200"), column(UserTable.CONTENT_URI, new String[] {UserTable.Columns.PHONE},
                UserTable.Columns.FNAME + " IS NULL", null, null));
        assertEquals(1, resolver.delete(seven, null, null));
        assertEquals(List.of("200"), column(UserTable.CONTENT_URI,
                new String[] {UserTable.Columns.PHONE}, null, null, null));
    }
}

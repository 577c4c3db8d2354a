/*
 * Serves the contacts tables from an in-memory SQLite database. UriMatcher codes pick the table,
 * and a single-row URI adds ROW to the code, so code % ROW still names the table and the row id
 * becomes the first selection argument.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps, in an in-memory SQLite database, just the tables and columns that the
 * contacts DAOs (glue.dao2x), EditBAContactActivity, MdnChangeReceiver and the account screens
 * use: raw_contacts, data, groups, settings and aggregation_exceptions.
 * As on a device: every raw contact is its own aggregate (contact_id = _id); deleting a raw
 * contact or a group only sets its deleted flag, unless the URI carries
 * caller_is_syncadapter=true, which removes the row (and a raw contact's data rows); queries
 * return the flagged rows too. Each change is notified on the URI of the raw contacts (raw
 * contacts and data) or of the groups.
 * Tests register it with Robolectric.setupContentProvider(ContactsProviderStub.class,
 * "com.android.contacts").
 */
public class ContactsProviderStub extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int GROUPS = 3;
    private static final int SETTINGS = 4;
    private static final int AGGREGATION_EXCEPTIONS = 5;
    // added to a table's code for the URI of one row
    private static final int ROW = 10;

    private static final String[] TABLES = {null, "raw_contacts", "data", "groups", "settings",
            "agg_exceptions"};

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", ROW + RAW_CONTACTS);
        sMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        sMatcher.addURI(ContactsContract.AUTHORITY, "data/#", ROW + DATA);
        sMatcher.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        sMatcher.addURI(ContactsContract.AUTHORITY, "groups/#", ROW + GROUPS);
        sMatcher.addURI(ContactsContract.AUTHORITY, "settings", SETTINGS);
        sMatcher.addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    private SQLiteDatabase fDb;

    @Override
    public boolean onCreate() {
        fDb = SQLiteDatabase.create(null);
        fDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_name TEXT, account_type TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0)");
        fDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " data1, data2, data3, data4, data5, data6)");
        fDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_name TEXT, account_type TEXT, title TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0)");
        fDb.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT,"
                + " should_sync INTEGER, ungrouped_visible INTEGER)");
        fDb.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " type INTEGER, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // This always gives null here, whereas the platform contacts provider returns the MIME
        // types that ContactsContract defines, such as RawContacts.CONTENT_TYPE for the
        // raw_contacts URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        return fDb.query(TABLES[match % ROW], projection, where(match, selection),
                args(match, uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        long id = fDb.insertOrThrow(TABLES[match % ROW], null, values);
        if (match == RAW_CONTACTS) {
            // no aggregation: each raw contact is a contact of its own
            fDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        }
        notifyChange(match);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = fDb.update(TABLES[match % ROW], values, where(match, selection),
                args(match, uri, selectionArgs));
        notifyChange(match);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int table = match % ROW;
        String where = where(match, selection);
        String[] args = args(match, uri, selectionArgs);
        int count;
        boolean syncAdapter = uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
        if ((table == RAW_CONTACTS || table == GROUPS) && !syncAdapter) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            count = fDb.update(TABLES[table], deleted, where, args);
        } else {
            if (table == RAW_CONTACTS) {
                fDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
                        + (where == null ? "" : " WHERE " + where) + ")", args);
            }
            count = fDb.delete(TABLES[table], where, args);
        }
        notifyChange(match);
        return count;
    }

    private int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private String where(int match, String selection) {
        if (match < ROW) {
            return selection;
        }
        return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private String[] args(int match, Uri uri, String[] selectionArgs) {
        if (match < ROW) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    private void notifyChange(int match) {
        int table = match % ROW;
        if (table == GROUPS) {
            getContext().getContentResolver().notifyChange(ContactsContract.Groups.CONTENT_URI, null);
        } else if (table == RAW_CONTACTS || table == DATA) {
            getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
        }
    }
}

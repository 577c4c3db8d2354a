/*
 * Serves two SQLite tables through content URIs: a directory URI such as .../settings addresses
 * the whole table, and an item URI such as .../settings/7 addresses one row. Every entry point
 * maps the URI to a table with getTable. For item URIs it also folds the row id into the caller's
 * selection through getSelection and getSelectionArgs, which must stay in step. Writes notify
 * observers of the URI, and query cursors watch it, so open cursors learn of changes.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the rows of Dataclasses.DataclassSettings and Dataclasses.DataclassStatistics in
 * SQLite.
 */
public class DataclassesProvider extends ContentProvider {

    private static final String DATABASE_NAME = "dataclasses.db";
    private static final int DATABASE_VERSION = 1;
    private static final String SETTINGS_TABLE = "dataclass_settings";
    private static final String STATISTICS_TABLE = "dataclass_statistics";

    /**
     * '#' matches only a numeric path segment, so .../settings/abc matches nothing and ends in
     * IllegalArgumentException.
     */
    private static final UriMatcher URIMATCHER;
    private static final int SETTINGS = 1;
    private static final int SETTINGS_ID = 2;
    private static final int STATISTICS = 3;
    private static final int STATISTICS_ID = 4;

    static {
        URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URIMATCHER.addURI(Dataclasses.AUTHORITY, "settings", SETTINGS);
        URIMATCHER.addURI(Dataclasses.AUTHORITY, "settings/#", SETTINGS_ID);
        URIMATCHER.addURI(Dataclasses.AUTHORITY, "statistics", STATISTICS);
        URIMATCHER.addURI(Dataclasses.AUTHORITY, "statistics/#", STATISTICS_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The database file is opened lazily by the first getReadableDatabase or
            // getWritableDatabase call, not here.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ON CONFLICT REPLACE means an insert for an account and dataclass that already have a
            // row deletes that row and adds a new one with a new _id. Ids kept from before, e.g.
            // by DataclassSettings, then stop matching.
            db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_name TEXT NOT NULL, "
                + "dataclass TEXT NOT NULL, "
                + "enabled INTEGER NOT NULL DEFAULT 1, "
                + "auto_sync INTEGER NOT NULL DEFAULT 1, "
                + "sync_schedule_rule TEXT, "
                + "server_url TEXT, "
                + "dirty INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE (account_name, dataclass) ON CONFLICT REPLACE);");
            // The same holds for statistics: one row per account, and the newest insert wins.
            db.execSQL("CREATE TABLE " + STATISTICS_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_name TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
                + "last_sync_time INTEGER, "
                + "last_sync_status TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables, so all settings and statistics are lost and
            // the tables are recreated empty.
            db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + STATISTICS_TABLE);
            onCreate(db);
        }
    }

    private DatabaseHelper fDbHelper;

    @Override
    public boolean onCreate() {
        fDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (URIMATCHER.match(uri)) {
            case SETTINGS:
                return "vnd.torsavio.cursor.dir/dataclass_settings";
            case SETTINGS_ID:
                return "vnd.torsavio.cursor.item/dataclass_settings";
            case STATISTICS:
                return "vnd.torsavio.cursor.dir/dataclass_statistics";
            case STATISTICS_ID:
                return "vnd.torsavio.cursor.item/dataclass_statistics";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
        Cursor cursor = fDbHelper.getReadableDatabase().query(getTable(uri), projection,
            getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null,
            sortOrder);
        // Lets the cursor learn of the notifyChange calls that insert, update and delete make on
        // this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URIMATCHER.match(uri);
        // Only the two directory URIs are accepted; an insert into an item URI throws.
        if (match != SETTINGS && match != STATISTICS) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        long rowId = fDbHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert reports failure as -1; the caller then gets null and no change is
        // notified.
        if (rowId < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = fDbHelper.getWritableDatabase().update(getTable(uri), values,
            getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = fDbHelper.getWritableDatabase().delete(getTable(uri),
            getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private String getTable(Uri uri) {
        switch (URIMATCHER.match(uri)) {
            case SETTINGS:
            case SETTINGS_ID:
                return SETTINGS_TABLE;
            case STATISTICS:
            case STATISTICS_ID:
                return STATISTICS_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private boolean isItem(Uri uri) {
        int match = URIMATCHER.match(uri);
        return match == SETTINGS_ID || match == STATISTICS_ID;
    }

    /**
     * An item URI restricts the selection to its row id, given as a parameter.
     */
    private String getSelection(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // Example: uri .../settings/7 with selection "dirty = 1" gives "_id = ? AND (dirty = 1)".
        // The parentheses keep an OR inside the caller's selection from escaping the row
        // restriction. A null or empty selection gives just "_id = ?".
        return "_id = ?" + (selection != null && selection.length() > 0
            ? " AND (" + selection + ")" : "");
    }

    private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        // The row id takes slot 0 because "_id = ?" is the first placeholder; the caller's
        // arguments follow in order, e.g. "7" and then theirs.
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}

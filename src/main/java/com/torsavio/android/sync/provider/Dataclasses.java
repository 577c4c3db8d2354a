/*
 * Names the content URIs, columns and row helpers that clients use to reach DataclassesProvider.
 * DataclassSettings reads one row into an object and writes its schedule rule back by row id.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The contract of DataclassesProvider: per account and dataclass the sync settings, and per
 * account the statistics of the last sync.
 */
public final class Dataclasses {

    /**
     * Package-private so that DataclassesProvider registers its UriMatcher with the same string.
     */
    static final String AUTHORITY = "com.torsavio.android.sync.provider.dataclasses";

    private Dataclasses() {
    }

    /**
     * A row of the settings table. Columns: _id, account_name, dataclass, enabled, auto_sync,
     * sync_schedule_rule, server_url, dirty (1 = changed by the client, not yet applied).
     */
    public static final class DataclassSettings {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");

        private long fId;
        private String fSyncScheduleRule;

        private DataclassSettings(long id, String syncScheduleRule) {
            fId = id;
            fSyncScheduleRule = syncScheduleRule;
        }

        /**
         * Returns the settings of the dataclass for the account, or null when there are none.
         */
        public static DataclassSettings getByDataclassName(String accountName,
            ContentResolver resolver, String dataclass) {
            DataclassSettings settings = null;
            // The column order in the projection fixes the indexes read below: 0 is _id and 1 is
            // sync_schedule_rule.
            Cursor cursor = resolver.query(CONTENT_URI,
                new String[] { "_id", "sync_schedule_rule" },
                "account_name = ? AND dataclass = ?", new String[] { accountName, dataclass },
                null);
            if (cursor != null) {
                // Only the first row is read; the provider's unique key on account_name and
                // dataclass allows at most one. A null cursor or an empty result leaves settings
                // null.
                if (cursor.moveToFirst()) {
                    settings = new DataclassSettings(cursor.getLong(0), cursor.getString(1));
                }
                cursor.close();
            }
            return settings;
        }

        public long getId() {
            return fId;
        }

        public String getSyncScheduleRule() {
            return fSyncScheduleRule;
        }

        public void setSyncScheduleRule(String syncScheduleRule) {
            fSyncScheduleRule = syncScheduleRule;
        }

        /**
         * Writes the schedule rule to the row and marks it dirty; returns the number of rows
         * updated.
         */
        public int store(ContentResolver resolver) {
            ContentValues values = new ContentValues();
            // A null rule is written as SQL NULL, which clears the column.
            values.put("sync_schedule_rule", fSyncScheduleRule);
            values.put("dirty", 1);
            // The item URI, e.g. .../settings/7, makes the provider match only row 7; 0 comes back
            // when that row no longer exists.
            return resolver.update(ContentUris.withAppendedId(CONTENT_URI, fId), values, null,
                null);
        }
    }

    /**
     * The statistics table. Columns: _id, account_name (unique), last_sync_time (epoch ms),
     * last_sync_status ("0" ok, "1" incomplete, "2" cancelled, "3" failed).
     */
    public static final class DataclassStatistics {

        public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/statistics");

        private DataclassStatistics() {
        }
    }
}

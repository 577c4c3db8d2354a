/*
 * Names the URIs and columns of the settings provider and reads or writes single settings by name.
 * Both of its tables live under one authority, distinct from that of Dataclasses.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The contract of the settings provider
 * (com.torsavio.android.sync.provider.settings.Motorola_flemingSettingsProvider).
 */
public final class Settings {

    private static final String AUTHORITY = "com.torsavio.android.sync.motorola_fleming.settings";

    private Settings() {
    }

    /**
     * Rows of name, value, type and dirty flag.
     */
    public static final class SettingsTable {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");

        public static final String[] PROJECTION = new String[] {
            "_id", "name", "value", "type", "dirty"
        };

        private SettingsTable() {
        }

        /**
         * Returns the value of the named setting as an Integer, or null when there is no such row.
         */
        public static Integer getIntSetting(ContentResolver resolver, String name) {
            Integer value = null;
            Cursor cursor = resolver.query(CONTENT_URI, new String[] { "value" }, "name = ?",
                new String[] { name }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Values are kept as text and parsed here, so a non-numeric or null value
                    // throws NumberFormatException rather than returning null. Only the first
                    // matching row counts.
                    value = Integer.valueOf(cursor.getString(0));
                }
                cursor.close();
            }
            return value;
        }

        /**
         * Updates the row of the named setting; returns the number of rows updated.
         */
        public static int updateSettingByName(ContentResolver resolver, String name,
            ContentValues values) {
            // Every row with that name is updated. The values are applied as given, so the caller
            // decides whether to set dirty.
            return resolver.update(CONTENT_URI, values, "name = ?", new String[] { name });
        }
    }

    /**
     * Rows that map an account (MDN) to its user names and tell whether it is the device's own.
     */
    public static final class MappingsTable {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/mappings");

        /**
         * Only the URI and the column names are defined here; no helper reads these rows.
         */
        public static final String[] PROJECTION = new String[] {
            "_id", "mdn_number", "f1_user_name", "device_user_name", "is_native"
        };

        private MappingsTable() {
        }
    }
}

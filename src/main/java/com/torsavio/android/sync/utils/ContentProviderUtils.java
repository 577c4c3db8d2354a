/*
 * Builds ContentValues rows and writes them through a ContentResolver to the settings,
 * dataclass-settings and mappings URIs. Setting and dataclass rows are written by a single insert,
 * and each is marked dirty 0. The mappings row is first updated by its MDN and is inserted only
 * when no row matched. The int overload of the setting writer converts its value to String and
 * delegates. The exclusion helper returns a copy of a row minus one column and leaves its input
 * unchanged.
 */
package com.torsavio.android.sync.utils;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;

/**
 * Writes rows of the settings and dataclasses providers.
 */
public class ContentProviderUtils {

    /**
     * Stores the named setting. Names are unique and replace the earlier row, so an insert
     * creates or updates it.
     */
    public static void createOrUpdateSetting(ContentResolver resolver, String name, String value) {
        // Every call writes type 0 and dirty 0, so a stored setting always carries these two
        // values after this call, whatever it held before.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        values.put("type", 0);
        values.put("dirty", 0);
        resolver.insert(Settings.SettingsTable.CONTENT_URI, values);
    }

    public static void createOrUpdateSetting(ContentResolver resolver, String name, int value) {
        // The int is stored as its decimal text, e.g. 42 becomes "42" and -7 becomes "-7", and the
        // row still gets type 0.
        createOrUpdateSetting(resolver, name, Integer.toString(value));
    }

    /**
     * Stores the settings of a dataclass of an account; the row of the same account and
     * dataclass is replaced.
     */
    public static void createOrUpdateDataclassSettings(ContentResolver resolver, String dataclass,
        boolean enabled, boolean autoSync, String syncScheduleRule, String serverUrl,
        String accountName) {
        ContentValues values = new ContentValues();
        values.put("account_name", accountName);
        values.put("dataclass", dataclass);
        values.put("enabled", enabled);
        values.put("auto_sync", autoSync);
        values.put("sync_schedule_rule", syncScheduleRule);
        values.put("server_url", serverUrl);
        // The dataclass row is also written with dirty 0, as the setting row is, so a write
        // through this helper never leaves a row marked dirty.
        values.put("dirty", 0);
        resolver.insert(Dataclasses.DataclassSettings.CONTENT_URI, values);
    }

    /**
     * Updates the mapping row of the MDN, or inserts one when there is none.
     */
    public static void createOrUpdateMappings(ContentResolver resolver, String mdn,
        String f1UserName, String deviceUserName, boolean isNative) {
        ContentValues values = new ContentValues();
        values.put("mdn_number", mdn);
        values.put("f1_user_name", f1UserName);
        values.put("device_user_name", deviceUserName);
        values.put("is_native", isNative);
        // update returns the number of rows it changed, and the selection matches rows by the
        // exact MDN text; a count of 0 means no row has this MDN.
        int count = resolver.update(Settings.MappingsTable.CONTENT_URI, values, "mdn_number = ?",
            new String[] { mdn });
        if (count == 0) {
            // The insert uses the same values as the update, so the new row holds the MDN together
            // with both user names and the native flag.
            resolver.insert(Settings.MappingsTable.CONTENT_URI, values);
        }
    }

    /**
     * Returns a copy of the values without the given key.
     */
    public static ContentValues excludeCertainContentValue(ContentValues values, String key) {
        // The copy constructor gives a separate map, so removing the key leaves the caller's
        // values untouched; if the key is missing, the copy is returned as it is.
        ContentValues result = new ContentValues(values);
        result.remove(key);
        return result;
    }
}

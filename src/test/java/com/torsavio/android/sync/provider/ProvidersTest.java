/*
 * Exercises the settings, mappings and dataclass-settings content providers through the
 * application's ContentResolver, partly directly and partly through ContentProviderUtils and
 * Dataclasses.DataclassSettings. settingRow reads a setting back as its value and dirty flag.
 * ShadowBinder's calling uid is switched to show how the settings provider treats a caller with
 * another uid, and resetCaller restores it after every test so the switch never spills into the
 * next one.
 */
package com.torsavio.android.sync.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final ContentResolver fResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void resetCaller() {
        ShadowBinder.setCallingUid(Process.myUid());
    }

    /**
     * Returns value and dirty as strings, or null when no row has the name; the finally block
     * closes the cursor on both paths.
     */
    private String[] settingRow(String name) {
        Cursor c = fResolver.query(Settings.SettingsTable.CONTENT_URI, null, "name=?",
            new String[] {name}, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new String[] {c.getString(c.getColumnIndexOrThrow("value")),
                c.getString(c.getColumnIndexOrThrow("dirty"))};
        } finally {
            c.close();
        }
    }

    @Test
    public void settingsAndMappingsRowsThroughTheResolver() {
        ContentValues cv = new ContentValues();
        cv.put("name", "am.url");
        cv.put("value", "http://127.0.0.1:1/am");
        cv.put("dirty", 0);
        Uri row = fResolver.insert(Settings.SettingsTable.CONTENT_URI, cv);
        assertNotNull(row);
        assertEquals("http://127.0.0.1:1/am", settingRow("am.url")[0]);

        ContentValues update = new ContentValues();
        update.put("value", "http://127.0.0.1:2/am");
        // Only value is sent, yet dirty reads "1" afterwards although the row was inserted with 0,
        // so an update through the row URI marks the row dirty.
        assertEquals(1, fResolver.update(row, update, null, null));
        assertEquals("1", settingRow("am.url")[1]);

        // Writes a mapping row keyed by the number, read back both with MappingsTable.PROJECTION
        // and with a null projection.
        ContentProviderUtils.createOrUpdateMappings(fResolver, "15550001111", "user1", "dev1", true);
        Cursor m = fResolver.query(Settings.MappingsTable.CONTENT_URI, Settings.MappingsTable.PROJECTION, "mdn_number=?",
            new String[] {"15550001111"}, null);
        assertTrue(m.moveToFirst());
        assertEquals("user1", m.getString(m.getColumnIndexOrThrow("f1_user_name")));
        m.close();
        // without a projection, the mappings' own columns
        m = fResolver.query(Settings.MappingsTable.CONTENT_URI, null, "mdn_number=?",
            new String[] {"15550001111"}, null);
        assertTrue(m.moveToFirst());
        assertEquals("dev1", m.getString(m.getColumnIndexOrThrow("device_user_name")));
        m.close();

        // Deleting by the row URI removes exactly one row, after which settingRow gives null.
        assertEquals(1, fResolver.delete(row, null, null));
        assertNull(settingRow("am.url"));
    }

    @Test
    public void untrustedCallerCannotRenameOrInsert() {
        ContentProviderUtils.createOrUpdateSetting(fResolver, "wsg.url", "http://127.0.0.1:1/wsg");
        // Adding one to the process's own uid makes the provider see a caller from another uid for
        // the calls that follow.
        ShadowBinder.setCallingUid(Process.myUid() + 1);

        ContentValues cv = new ContentValues();
        cv.put("name", "sync.url");
        cv.put("value", "http://127.0.0.1:3/wsg");
        // The update still counts one row, but reading back shows only the value changed: the name
        // stays wsg.url, dirty becomes 1 and no sync.url row exists; the insert gives null and the
        // delete counts zero.
        assertEquals(1, fResolver.update(Settings.SettingsTable.CONTENT_URI, cv, "name=?",
            new String[] {"wsg.url"}));
        assertNull(fResolver.insert(Settings.SettingsTable.CONTENT_URI, cv));
        assertEquals(0, fResolver.delete(Settings.SettingsTable.CONTENT_URI, "name=?",
            new String[] {"wsg.url"}));

        // Reads run again under the process's own uid, matching what resetCaller does after the
        // test.
        ShadowBinder.setCallingUid(Process.myUid());
        assertEquals("http://127.0.0.1:3/wsg", settingRow("wsg.url")[0]);
        assertEquals("1", settingRow("wsg.url")[1]);
        assertNull(settingRow("sync.url"));
    }

    @Test
    public void dataclassSettingsRoundTripForAnAccount() {
        ContentProviderUtils.createOrUpdateDataclassSettings(fResolver, "contacts", true, true,
            "D1 0600", "http://127.0.0.1:1/sync", "15550001111");
        // Settings are kept per account number, so another number finds nothing for the same
        // dataclass.
        assertNull(Dataclasses.DataclassSettings.getByDataclassName("15550002222", fResolver,
            "contacts"));

        Dataclasses.DataclassSettings settings = Dataclasses.DataclassSettings
            .getByDataclassName("15550001111", fResolver, "contacts");
        assertEquals("D1 0600", settings.getSyncScheduleRule());
        settings.setSyncScheduleRule("D1 1830");
        // store writes back to the same row: the id read afterwards is unchanged and positive, and
        // the schedule rule holds the new value.
        settings.store(fResolver);

        Dataclasses.DataclassSettings again = Dataclasses.DataclassSettings
            .getByDataclassName("15550001111", fResolver, "contacts");
        assertEquals("D1 1830", again.getSyncScheduleRule());
        assertEquals(settings.getId(), again.getId());
        assertFalse(again.getId() <= 0);
    }
}

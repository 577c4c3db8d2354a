/*
 * Reads the settings provider's mappings table once per call and turns each row into an
 * AccountToSync, so the array reflects the table at call time.
 */
package com.torsavio.android.sync.glue.dao;

import android.content.Context;
import android.database.Cursor;

import com.torsavio.android.sync.provider.Settings;

import java.util.Vector;

/**
 * Maps the database to the accounts it writes into: the accounts that the settings provider's
 * mappings record as provisioned on this device, the device's own (native) account first.
 */
public class AndroidDBMapping {

    private Context fContext;

    public AndroidDBMapping(Context context) {
        fContext = context;
    }

    public AccountToSync[] getWriteAccounts() throws Exception {
        Vector<AccountToSync> accounts = new Vector<AccountToSync>();
        Cursor cursor = fContext.getContentResolver().query(Settings.MappingsTable.CONTENT_URI,
            Settings.MappingsTable.PROJECTION, null, null, "is_native DESC");
        while (cursor.moveToNext()) {
            accounts.addElement(new AccountToSync(
                cursor.getString(cursor.getColumnIndexOrThrow("mdn_number"))));
        }
        cursor.close();
        return accounts.toArray(new AccountToSync[accounts.size()]);
    }
}

/*
 * Builds a new AndroidDatabase for each request, opened for the given account, and rejects every
 * other dataclass.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

/**
 * Opens the device's contacts as the "contacts" database of an account.
 */
public class AndroidDatabaseFactory implements DatabaseFactory {
    private static final String CONTACTS = "contacts";

    private BundleContext fBundleContext;

    public AndroidDatabaseFactory(BundleContext context) {
        fBundleContext = context;
    }

    public Database getDatabase(String dataclass, String accountName) throws DatabaseException,
        ConfigurationException {
        // The match is exact and case-sensitive, so null or "Contacts" both end in
        // ConfigurationException before any database is created.
        if (!CONTACTS.equals(dataclass)) {
            throw new ConfigurationException("No database for " + dataclass);
        }
        AndroidDatabase database = new AndroidDatabase(fBundleContext);
        // Returned already open. The caller owns closing it, as getDataclassStatistics in
        // SyncService does in a finally block.
        database.open(dataclass, accountName);
        return database;
    }
}

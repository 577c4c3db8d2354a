/*
 * Records per-account sync statistics and item counts for each data class when events arrive.
 * handleEventInternal gets the data classes from getDataclassNames, then opens a Database for each
 * one through getDatabase, reads counts and closes it in a finally block. After a sync event, the
 * results are written into the account preferences. For an item-count request, the counts are put
 * into the event's own properties instead.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

public class DataclassStatisticsHandler extends AbstractHandler {
    public DataclassStatisticsHandler() {
        super("sp/action/updateDataclassStatistics/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
        if ("sp/action/sync".equals(event.getTopic())) {
            // One timestamp is taken before the loop so that every data class in this event gets
            // the same sync time.
            Long syncTime = new Long(System.currentTimeMillis());
            String[] dataclasses = getDataclassNames(event, fPreferences);
            for (int i = 0; i < dataclasses.length; i++) {
                String dataclass = dataclasses[i];
                String accountName = (String) event.getPropertyByName("accountName");
                // Status and sync time are written for every data class whatever the outcome; only
                // a succeeded sync also updates the last successful time and the synced-item count
                // below.
                writeIntoAccountsPrefs("lastSyncStatus_" + dataclass, new Integer(event.getResult().getOperationResult()), 3, accountName);
                writeIntoAccountsPrefs("lastSyncTime_" + dataclass, syncTime, 4, accountName);
               
                if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
                		writeIntoAccountsPrefs("lastSuccessfulSyncTime_" + dataclass, syncTime, 4, accountName);
                    //stat for synced items count
                    Database database = getDatabase(dataclass, accountName);
                    // A null database, for example after getDatabase swallows a
                    // ConfigurationException, skips the count for that data class instead of
                    // stopping the loop.
                    if (database != null) {
                        try {
                            writeIntoAccountsPrefs("syncedItems_" + dataclass, new Integer(database.getSyncedRecordsCount()), 3, accountName);
                        } finally {
                            // Closing in finally releases the database even when counting throws.
                            database.close();
                        }
                    }
                }
            }
        } else if ("sp/action/updateItemsCountDataclassStatistics".equals(event.getTopic())) {
            String[] dataclasses = getDataclassNames(event, fPreferences);
            String accountName = (String) event.getProperties().get("accountName");
            for (int i = 0; i < dataclasses.length; i++) {
                String dataclass = dataclasses[i];
                Database database = getDatabase(dataclass, accountName);
                if (database != null) {
                    try {
                        // The counts travel with the event object itself rather than being stored
                        // in the preferences.
                        event.getProperties().put("totalItems_" + dataclass, new Integer(database.getRecordsCount()));
                        event.getProperties().put("pendingItems_" + dataclass, new Integer(database.getModifiedRecordsCount()));
                    } finally {
                        database.close();
                    }
                }
            }
        }
    }

    /**
     * Data classes listed in the event win over the device's supported set; if none are listed,
     * every supported one is used. The supported set is read from the integer preference
     * smSupportedDataClasses, which defaults to 0 when unset.
     */
    private String[] getDataclassNames(Event event, Preferences sessionPrefs) throws SyncplatformServiceException {
        String[] dataclasses;
        int supportedDataclasses;
        supportedDataclasses = sessionPrefs.getInt("smSupportedDataClasses", 0);

        dataclasses = (String[]) event.getPropertyByName("SYNC_DATACLASSES");

        if (dataclasses != null) {
            // in this case we should check whether specified dataclass is available in this device
            if (!Utils.isSupportedDataclasses(Utils.getDataclasses(dataclasses), supportedDataclasses)) {
                // A single requested class outside the supported set aborts the whole event before
                // any statistics are written.
                throw new SyncplatformServiceException(ErrorCodes.UNSUPPORTED_DATACLASS_ERROR);
            }
        } else {
            // in this case we should get all supported dataclasses in this device
            dataclasses = Utils.getDataclasses(supportedDataclasses);
        }
        return dataclasses;
    }
    
	/**
	 * The DatabaseFactory service is looked up on each call. A ConfigurationException is printed
	 * and turned into a null result, while a DatabaseException still reaches the caller.
	 */
	private Database getDatabase(String pDatabaseName, String accountName) throws DatabaseException, ConfigurationException {
		DatabaseFactory factory = (DatabaseFactory) fContext.getService(DatabaseFactory.class.getName());
		Database db = null;
		try {
			db = factory.getDatabase(pDatabaseName, accountName);

		} catch (ConfigurationException e) {
			e.printStackTrace();
			db = null;
		}
        return db;
    }
}

/*
 * Holds the DatabaseFactory given at construction and hands it out. A null factory is reported
 * only when it is asked for, as a ConfigurationException.
 */
package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.database.DatabaseFactory;

/**
 * The SDK's configuration: where its databases come from.
 */
public class Configuration {
	private DatabaseFactory fDatabaseFactory;

	public Configuration(DatabaseFactory databaseFactory) {
		fDatabaseFactory = databaseFactory;
	}

	public DatabaseFactory getDatabaseFactory() throws ConfigurationException {
		if (fDatabaseFactory == null) {
			throw new ConfigurationException("No database factory");
		}
		return fDatabaseFactory;
	}
}

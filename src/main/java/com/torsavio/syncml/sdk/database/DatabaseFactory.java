package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;

/**
 * Opens the local database of a dataclass for an account.
 */
public interface DatabaseFactory {

	/**
	 * @return the database, already opened; the caller closes it
	 */
	public Database getDatabase(String dataclass, String accountName) throws DatabaseException,
			ConfigurationException;
}

package com.torsavio.syncml.sdk.database;

/**
 * The items a Database selected with getRecords or getModifiedRecords.
 */
public interface DatabaseItemList {

	/**
	 * @return the enumeration, started again from the first item
	 */
	public DatabaseEnumeration items(String accountName) throws DatabaseException;
}

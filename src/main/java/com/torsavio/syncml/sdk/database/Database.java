package com.torsavio.syncml.sdk.database;

/**
 * A local database that the sync core reads and changes.
 */
public interface Database {

	public void close() throws DatabaseException;

	/**
	 * Forgets the anchor and the snapshot, so that the next sync is a slow one.
	 */
	public void reset() throws DatabaseException;

	public boolean isModifiedRecords() throws DatabaseException;

	public int getRecordsCount() throws DatabaseException;

	public int getModifiedRecordsCount() throws DatabaseException;

	public int getSyncedRecordsCount() throws DatabaseException;
}

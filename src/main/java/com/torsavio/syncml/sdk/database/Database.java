/*
 * Declares the local store the sync core drives. It is opened per source and account, and reports
 * either the changes since the last sync (getModifiedRecords) or every item (getRecords). It
 * applies the server's changes by LUID and keeps the anchor and snapshot that decide what kind the
 * next sync is. get finds only items the current enumeration has seen, so an enumeration must come
 * before any lookup. markDatabaseItem records that a sent change reached the server, so it is not
 * reported again. reset and clear forget the anchor and snapshot, which forces a slow sync.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Vector;

/**
 * A local database that the sync core reads and changes. Items are known by their local id
 * (LUID). An item's modification is 0 unchanged, 1 added, 2 replaced, 4 deleted.
 */
public interface Database {

	/**
	 * Opens the database of the source (e.g. "contacts") for the account, with its anchor and
	 * snapshot.
	 */
	public void open(String source, String accountName) throws DatabaseException;

	/**
	 * Deletes every item, then reset().
	 */
	public void clear() throws DatabaseException;

	public void close() throws DatabaseException;

	/**
	 * Forgets the anchor and the snapshot, so that the next sync is a slow one.
	 */
	public void reset() throws DatabaseException;

	public boolean isModifiedRecords() throws DatabaseException;

	public int getRecordsCount() throws DatabaseException;

	public int getModifiedRecordsCount() throws DatabaseException;

	public int getSyncedRecordsCount() throws DatabaseException;

	public void commitClientRecords();

	/**
	 * @return the anchor of the last sync, "0" if there was none
	 */
	public String getAnchor() throws DatabaseException;

	public String getNextAnchor() throws DatabaseException;

	/**
	 * Stores the anchor that getAnchor returns at the next sync; until an anchor is set, getAnchor
	 * gives "0".
	 */
	public void setAnchor(String anchor) throws DatabaseException;

	public int getMaxItemSize();

	/**
	 * Sets the enumeration to the items added, replaced or deleted since the last sync.
	 */
	public DatabaseItemList getModifiedRecords() throws DatabaseException;

	/**
	 * Sets the enumeration to every item, each one reported as added.
	 */
	public DatabaseItemList getRecords() throws DatabaseException;

	public Vector<?> getSupportedFields(ContentType type) throws DatabaseException;

	public void setOperationsTimeout(int timeout);

	public void setProfile(String profile) throws DatabaseException;

	public boolean supportsFieldLevel();

	public boolean supportsHierarchy();

	/**
	 * @throws ItemNotFoundException if the item was not seen by the current enumeration
	 */
	public DatabaseItem get(String id) throws DatabaseException;

	public void delete(String id) throws DatabaseException;

	public DatabaseItem replace(String id, byte[] value, boolean fieldLevel) throws DatabaseException;

	/**
	 * @return the new item; its id is the new LUID
	 */
	public DatabaseItem add(byte[] value, String contentType, String target) throws DatabaseException;

	public DatabaseItem create(String target, byte[] value, String type, String parentId) throws DatabaseException;

	/**
	 * Records in the snapshot that the item's modification reached the server, so it is not
	 * reported again.
	 */
	public void markDatabaseItem(DatabaseItem dbItem, boolean isAdd) throws DatabaseException;
}

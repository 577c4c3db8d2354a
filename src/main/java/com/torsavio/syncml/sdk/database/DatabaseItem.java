/*
 * Declares an item as the sync core reads it: its LUID, modification code, content type, target
 * and encoded bytes. A deleted item carries only its id, so only getId means anything for it.
 */
package com.torsavio.syncml.sdk.database;

/**
 * An item of a Database. A deleted item (modification 4) carries only its id.
 */
public interface DatabaseItem {

	/**
	 * @return the local id (LUID)
	 */
	public String getId();

	/**
	 * @return 0 unchanged, 1 added, 2 replaced, 4 deleted
	 */
	public int modification();

	/**
	 * @return "text/x-vcard" or "text/x-f1-mobilecontactgroup"
	 */
	public String getContentType();

	public String getTarget();

	/**
	 * @return the item encoded in its content type (e.g. a vCard)
	 */
	public byte[] getBinaryValue() throws DatabaseException;
}

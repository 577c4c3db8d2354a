/*
 * Signals a lookup by an id that the database does not hold.
 */
package com.torsavio.syncml.sdk.database;

/**
 * The Database has no item with the id asked for.
 */
public class ItemNotFoundException extends DatabaseException {

	public ItemNotFoundException() {
		super("Item not found");
	}
}

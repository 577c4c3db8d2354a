/*
 * Declares a single pass over a DatabaseItemList: call hasMoreElements before each nextElement.
 * Either call may throw OperationCancelledException to stop the sync.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.OperationCancelledException;

/**
 * Walks the items of a DatabaseItemList; deleted items come last.
 */
public interface DatabaseEnumeration {

	public boolean hasMoreElements() throws DatabaseException, OperationCancelledException;

	/**
	 * @throws java.util.NoSuchElementException when there is no more item
	 */
	public DatabaseItem nextElement() throws DatabaseException, OperationCancelledException;
}

/*
 * Forwards both enumeration calls to AndroidDatabase, so nothing is buffered here; the order of
 * items, the exceptions and cancellation all come straight from the database.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

/**
 * Walks every item of an AndroidDatabase, each reported as added (getRecords). The database
 * keeps the walk's state and chooses the items; this enumeration asks it for them.
 */
public class AndroidDatabaseAllItemsEnumeration implements DatabaseEnumeration {

    /**
     * Any other enumeration over the same database moves the same walk.
     */
    private AndroidDatabase fDatabase;

    public AndroidDatabaseAllItemsEnumeration(AndroidDatabase database) {
        fDatabase = database;
    }

    public boolean hasMoreElements() throws DatabaseException, OperationCancelledException {
        return fDatabase.hasMoreElements();
    }

    /**
     * Calling this after hasMoreElements returned false leaves the outcome to
     * AndroidDatabase.nextElement.
     */
    public DatabaseItem nextElement() throws DatabaseException, OperationCancelledException {
        return fDatabase.nextElement();
    }
}

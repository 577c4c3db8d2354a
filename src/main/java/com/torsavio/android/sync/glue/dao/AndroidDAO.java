/*
 * Contract each native store fulfils for the sync engine: open selects the account, the
 * enumeration reads every item once with its fields, and the add, replace and delete calls write
 * back and update the written items. A store must report its own field names and item size limit
 * so the engine sends only what it can keep.
 */
package com.torsavio.android.sync.glue.dao;

import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

/**
 * The native store of one content type of an AndroidDatabase, for one account. Items carry
 * their fields in the model of ContentCodec. An item that the DAO writes gets its id (the LUID)
 * and the fields as stored, so its CRC matches the one the next enumeration computes. In the
 * batches (add excepted), an item's target is the id of the native item it replaces or deletes.
 */
public interface AndroidDAO {

    /**
     * The dao2x implementations only record the name here, and every later query and insert uses
     * it, so open comes first.
     */
    public void open(String accountName) throws DatabaseException;

    public void close() throws DatabaseException;

    /**
     * Deletes every native item of the account.
     */
    public void clear() throws DatabaseException;

    /**
     * The dao2x stores always answer false.
     */
    public boolean isUsingUtcDates();

    /**
     * Prepares the enumeration of every native item of the account.
     *
     * @param restart start again from the first item, even when an enumeration is under way
     * @param counting the items are only counted: nothing in the native store is changed (a
     * sync pass first removes the items that the user deleted, which the snapshot then reports)
     */
    public void initNativeEnum(boolean restart, boolean counting) throws DatabaseException;

    /**
     * @return the next item, or null at the end
     */
    public AndroidDatabaseItem getNextDatabaseItem() throws DatabaseException;

    /**
     * @return the names of the fields the DAO stores
     */
    public Vector<String> getSupportedFields();

    /**
     * The dao2x stores return 1024 for groups and 64 * 1024 for contacts.
     */
    public int getMaxItemSize();

    /**
     * Counts without moving the enumeration; in the dao2x stores, items flagged deleted are not
     * counted.
     */
    public int getTotalItems() throws DatabaseException;

    public void add(DatabaseItem dbItem) throws DatabaseException;

    public void add(Vector<DatabaseItem> dbItems) throws DatabaseException;

    /**
     * The id is the native id the enumeration reported for the item.
     */
    public void replace(String id, DatabaseItem dbItem) throws DatabaseException;

    public void replace(Vector<DatabaseItem> dbItems) throws DatabaseException;

    public void delete(Vector<DatabaseItem> dbItems) throws DatabaseException;

    /**
     * Removes one item by its native id, as reported by the enumeration.
     */
    public void deleteNativeItem(String id) throws DatabaseException;
}

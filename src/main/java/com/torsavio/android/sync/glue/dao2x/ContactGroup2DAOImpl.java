/*
 * Maps contact groups to single-field items and back. Enumeration reads _id and title from the
 * cursor the base class opens, and add, replace and delete write the Groups table as the sync
 * adapter. Ids carry the "g" prefix outward and lose it before any selection on _id. After each
 * write the item's fields are rebuilt by fields() from the stored title, the same way the
 * enumeration builds them.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.Groups;

import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The contact groups of an account ("text/x-f1-mobilecontactgroup" items): the groups of the
 * app's account type (R.string.account_type) and that account name. An item's id is "g" and the
 * group's _id; its one field, NAME, is the group's title.
 */
public class ContactGroup2DAOImpl extends AccountItemsDAO {

    private static final String CONTENT_TYPE = "text/x-f1-mobilecontactgroup";

    /**
     * Stripped by substring before an id is used as _id: "g42" selects _id 42.
     */
    private static final String ID_PREFIX = "g";

    private static final int MAX_ITEM_SIZE = 1024;

    public ContactGroup2DAOImpl(BundleContext ctx) {
        // getNextDatabaseItem reads these by position: 0 is _id, 1 is the title.
        super(ctx, Groups.CONTENT_URI, new String[] {Groups._ID, Groups.TITLE});
    }

    public AndroidDatabaseItem getNextDatabaseItem() {
        if (fCursor == null || !fCursor.moveToNext()) {
            // Closing at the end means the next initNativeEnum queries again even without restart.
            closeCursor();
            return null;
        }
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(null);
        dbItem.setId(ID_PREFIX + fCursor.getString(0));
        dbItem.setContentType(CONTENT_TYPE);
        // A null title gives an item with no fields at all.
        dbItem.setFields(fields(fCursor.getString(1)));
        return dbItem;
    }

    public Vector<String> getSupportedFields() {
        Vector<String> fields = new Vector<String>();
        fields.addElement("NAME");
        return fields;
    }

    public int getMaxItemSize() {
        return MAX_ITEM_SIZE;
    }

    public void add(DatabaseItem dbItem) {
        AndroidDatabaseItem item = (AndroidDatabaseItem) dbItem;
        ContentValues values = new ContentValues();
        values.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(Groups.ACCOUNT_NAME, fAccountName);
        values.put(Groups.TITLE, title(item));
        // The insert carries the account type and name so the new group belongs to the open
        // account.
        Uri uri = fContentResolver.insert(asSyncAdapter(Groups.CONTENT_URI), values);
        // The last path segment of the returned URI is the new row's _id, which gets the prefix.
        item.setId(ID_PREFIX + uri.getLastPathSegment());
        item.setFields(fields(title(item)));
    }

    public void replace(String id, DatabaseItem dbItem) {
        AndroidDatabaseItem item = (AndroidDatabaseItem) dbItem;
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, title(item));
        // Only the title changes; the group's account stays as it was.
        fContentResolver.update(asSyncAdapter(Groups.CONTENT_URI), values, Groups._ID + " = ?",
                new String[] {id.substring(ID_PREFIX.length())});
        // The item keeps the prefixed id it was replaced under, e.g. "g7" for _id 7.
        item.setId(id);
        item.setFields(fields(title(item)));
    }

    public void deleteNativeItem(String id) {
        fContentResolver.delete(asSyncAdapter(Groups.CONTENT_URI), Groups._ID + " = ?",
                new String[] {id.substring(ID_PREFIX.length())});
    }

    private String title(AndroidDatabaseItem dbItem) {
        Vector<String> names = dbItem.getFields().get("NAME");
        // Only the first NAME value is used; a missing NAME gives null, which is stored as a null
        // title.
        return names == null ? null : names.elementAt(0);
    }

    /**
     * The fields of a group with this title, as the enumeration reads them.
     */
    private Hashtable<String, Vector<String>> fields(String title) {
        Hashtable<String, Vector<String>> fields = new Hashtable<String, Vector<String>>();
        // Leaving NAME out for a null title matches what the enumeration builds for such a group.
        if (title != null) {
            Vector<String> names = new Vector<String>();
            names.addElement(title);
            fields.put("NAME", names);
        }
        return fields;
    }
}

package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The contact groups of an account ("text/x-f1-mobilecontactgroup" items): the groups of the
 * app's account type (R.string.account_type) and that account name. An item's id is "g" and the
 * group's _id; its one field, NAME, is the group's title. As for contacts, the DAO writes as the
 * sync adapter, and a group that the user deleted is left out of the enumeration and removed at
 * the start of the next sync pass.
 */
public class ContactGroup2DAOImpl implements AndroidDAO {

    private static final String ACCOUNT_TYPE = "com.torsavio.android.sync.baclient.account";

    private static final String CONTENT_TYPE = "text/x-f1-mobilecontactgroup";

    private static final String ID_PREFIX = "g";

    private static final int MAX_ITEM_SIZE = 1024;

    private static final String ACCOUNT_SELECTION = Groups.ACCOUNT_TYPE + " = ? AND "
            + Groups.ACCOUNT_NAME + " = ? AND " + Groups.DELETED + " = ?";

    private ContentResolver fContentResolver;

    private String fAccountName;

    private Cursor fCursor;

    public ContactGroup2DAOImpl(BundleContext ctx) {
        fContentResolver = ((Context) ctx.getService(Context.class.getName())).getContentResolver();
    }

    public void open(String accountName) {
        fAccountName = accountName;
    }

    public void close() {
        closeCursor();
    }

    public void clear() {
        fContentResolver.delete(asSyncAdapter(Groups.CONTENT_URI),
                Groups.ACCOUNT_TYPE + " = ? AND " + Groups.ACCOUNT_NAME + " = ?",
                new String[] {ACCOUNT_TYPE, fAccountName});
    }

    public boolean isUsingUtcDates() {
        return false;
    }

    public void initNativeEnum(boolean restart, boolean counting) {
        if (!counting) {
            fContentResolver.delete(asSyncAdapter(Groups.CONTENT_URI), ACCOUNT_SELECTION, accountArgs("1"));
        }
        if (restart || fCursor == null) {
            closeCursor();
            fCursor = fContentResolver.query(Groups.CONTENT_URI, new String[] {Groups._ID, Groups.TITLE},
                    ACCOUNT_SELECTION, accountArgs("0"), Groups._ID);
        }
    }

    public AndroidDatabaseItem getNextDatabaseItem() {
        if (fCursor == null || !fCursor.moveToNext()) {
            closeCursor();
            return null;
        }
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(null);
        dbItem.setId(ID_PREFIX + fCursor.getString(0));
        dbItem.setContentType(CONTENT_TYPE);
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

    public int getTotalItems() {
        Cursor cursor = fContentResolver.query(Groups.CONTENT_URI, new String[] {Groups._ID},
                ACCOUNT_SELECTION, accountArgs("0"), null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void add(DatabaseItem dbItem) {
        AndroidDatabaseItem item = (AndroidDatabaseItem) dbItem;
        ContentValues values = new ContentValues();
        values.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(Groups.ACCOUNT_NAME, fAccountName);
        values.put(Groups.TITLE, title(item));
        Uri uri = fContentResolver.insert(asSyncAdapter(Groups.CONTENT_URI), values);
        item.setId(ID_PREFIX + uri.getLastPathSegment());
        item.setFields(fields(title(item)));
    }

    public void add(Vector<DatabaseItem> dbItems) {
        for (int i = 0; i < dbItems.size(); i++) {
            add(dbItems.elementAt(i));
        }
    }

    public void replace(String id, DatabaseItem dbItem) {
        AndroidDatabaseItem item = (AndroidDatabaseItem) dbItem;
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, title(item));
        fContentResolver.update(asSyncAdapter(Groups.CONTENT_URI), values, Groups._ID + " = ?",
                new String[] {id.substring(ID_PREFIX.length())});
        item.setId(id);
        item.setFields(fields(title(item)));
    }

    public void replace(Vector<DatabaseItem> dbItems) {
        for (int i = 0; i < dbItems.size(); i++) {
            replace(dbItems.elementAt(i).getTarget(), dbItems.elementAt(i));
        }
    }

    public void delete(Vector<DatabaseItem> dbItems) {
        for (int i = 0; i < dbItems.size(); i++) {
            deleteNativeItem(dbItems.elementAt(i).getTarget());
        }
    }

    public void deleteNativeItem(String id) {
        fContentResolver.delete(asSyncAdapter(Groups.CONTENT_URI), Groups._ID + " = ?",
                new String[] {id.substring(ID_PREFIX.length())});
    }

    private String title(AndroidDatabaseItem dbItem) {
        Vector<String> names = dbItem.getFields().get("NAME");
        return names == null ? null : names.elementAt(0);
    }

    /**
     * The fields of a group with this title, as the enumeration reads them.
     */
    private Hashtable<String, Vector<String>> fields(String title) {
        Hashtable<String, Vector<String>> fields = new Hashtable<String, Vector<String>>();
        if (title != null) {
            Vector<String> names = new Vector<String>();
            names.addElement(title);
            fields.put("NAME", names);
        }
        return fields;
    }

    private String[] accountArgs(String deleted) {
        return new String[] {ACCOUNT_TYPE, fAccountName, deleted};
    }

    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    private void closeCursor() {
        if (fCursor != null) {
            fCursor.close();
            fCursor = null;
        }
    }
}

/*
 * Gives both contact DAOs one table, one projection and one account filter, fixed at construction.
 * open records the account name, which every later selection, argument array and insert in the
 * subclasses uses, so open must precede the rest. initNativeEnum purges flagged rows and opens the
 * enumeration cursor that subclasses advance in getNextDatabaseItem; closeCursor resets it. Writes
 * go through asSyncAdapter, while reads query the plain table.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

/**
 * What the two DAOs share: the rows of one contacts table (raw contacts or groups) that belong
 * to the app's account type (R.string.account_type) and the open account name. The DAO writes
 * as the sync adapter, so its deletes remove the rows; a row that the user deleted keeps the
 * deleted flag, is left out of the enumeration and is removed at the start of the next sync pass.
 */
abstract class AccountItemsDAO implements AndroidDAO {

    /**
     * The account type written into every inserted row and matched by every selection here.
     */
    static final String ACCOUNT_TYPE = "com.torsavio.android.sync.baclient.account";

    // raw contacts and groups name these columns alike
    private static final String ACCOUNT_SELECTION = RawContacts.ACCOUNT_TYPE + " = ? AND "
            + RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.DELETED + " = ?";

    protected ContentResolver fContentResolver;

    protected String fAccountName;

    protected Cursor fCursor;

    private Uri fTable;

    private String[] fProjection;

    /**
     * @param projection the columns the enumeration reads, _id first
     */
    AccountItemsDAO(BundleContext ctx, Uri table, String[] projection) {
        // The bundle context hands out the Android Context registered under its class name; only
        // its content resolver is kept.
        fContentResolver = ((Context) ctx.getService(Context.class.getName())).getContentResolver();
        fTable = table;
        fProjection = projection;
    }

    public void open(String accountName) {
        fAccountName = accountName;
    }

    public void close() {
        closeCursor();
    }

    public void clear() {
        // Without the deleted condition this removes flagged rows as well as live ones.
        fContentResolver.delete(asSyncAdapter(fTable),
                RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?",
                new String[] {ACCOUNT_TYPE, fAccountName});
    }

    /**
     * No stored field is a date.
     */
    public boolean isUsingUtcDates() {
        return false;
    }

    public void initNativeEnum(boolean restart, boolean counting) {
        if (!counting) {
            // Only a real sync pass purges; a counting pass leaves flagged rows in place so the
            // store is unchanged.
            fContentResolver.delete(asSyncAdapter(fTable), ACCOUNT_SELECTION, accountArgs("1"));
        }
        // Without restart an open cursor continues where it stopped, so a second call does not
        // repeat items already returned.
        if (restart || fCursor == null) {
            closeCursor();
            // Ordering by _id gives the same order on each enumeration.
            fCursor = fContentResolver.query(fTable, fProjection, ACCOUNT_SELECTION, accountArgs("0"),
                    BaseColumns._ID);
        }
    }

    public int getTotalItems() {
        // A separate cursor is used so counting never moves the enumeration cursor.
        Cursor cursor = fContentResolver.query(fTable, new String[] {BaseColumns._ID},
                ACCOUNT_SELECTION, accountArgs("0"), null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void add(Vector<DatabaseItem> dbItems) throws DatabaseException {
        // Items are written one by one in order; an exception stops the batch and leaves the
        // earlier items written.
        for (int i = 0; i < dbItems.size(); i++) {
            add(dbItems.elementAt(i));
        }
    }

    public void replace(Vector<DatabaseItem> dbItems) throws DatabaseException {
        for (int i = 0; i < dbItems.size(); i++) {
            // The target is passed as the native id of the item being replaced.
            replace(dbItems.elementAt(i).getTarget(), dbItems.elementAt(i));
        }
    }

    public void delete(Vector<DatabaseItem> dbItems) throws DatabaseException {
        for (int i = 0; i < dbItems.size(); i++) {
            deleteNativeItem(dbItems.elementAt(i).getTarget());
        }
    }

    protected Uri asSyncAdapter(Uri uri) {
        // With CALLER_IS_SYNCADAPTER set the contacts provider removes deleted rows outright and
        // does not mark changed rows dirty.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    private String[] accountArgs(String deleted) {
        // The order matches the three placeholders of ACCOUNT_SELECTION: type, name, deleted flag
        // "0" or "1".
        return new String[] {ACCOUNT_TYPE, fAccountName, deleted};
    }

    protected void closeCursor() {
        // Safe to call repeatedly; nulling the field makes the next initNativeEnum query again.
        if (fCursor != null) {
            fCursor.close();
            fCursor = null;
        }
    }
}

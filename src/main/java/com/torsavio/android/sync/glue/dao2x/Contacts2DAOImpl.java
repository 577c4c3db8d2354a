/*
 * Maps raw contacts to multi-field items. Enumeration takes each raw contact _id from the base
 * cursor and then reads all its data rows in readFields, so every item costs one extra query. add
 * inserts the raw contact and then its data rows, while replace deletes all data rows and inserts
 * them anew. Both end in writeFields, which reads the stored rows back into the item so its fields
 * match the next enumeration exactly.
 */
package com.torsavio.android.sync.glue.dao2x;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.glue.database.AndroidDatabaseItem;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The contacts of an account ("text/x-vcard" items): the raw contacts of the app's account type
 * (R.string.account_type) and that account name, with their name, phone, e-mail, organization
 * and note data rows. An item's id is the raw contact's _id. Fields map to rows as follows:
 * FN and N ("Family;Given;Middle;Prefix;Suffix") to the structured name, TEL;HOME, TEL;CELL and
 * TEL;WORK to phones of those types (phones of other types are not read), EMAIL to e-mail
 * addresses, ORG to the organization's company, NOTE to notes. Other fields are not stored.
 */
public class Contacts2DAOImpl extends AccountItemsDAO {

    private static final String CONTENT_TYPE = ContactsContract.Contacts.CONTENT_VCARD_TYPE;

    /**
     * 64 * 1024 = 65536, the value getMaxItemSize returns.
     */
    private static final int MAX_ITEM_SIZE = 64 * 1024;

    // the parts of N, in order
    private static final String[] NAME_COLUMNS = {StructuredName.FAMILY_NAME,
            StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.PREFIX,
            StructuredName.SUFFIX};

    // by phone type: TYPE_HOME 1, TYPE_MOBILE 2, TYPE_WORK 3
    private static final String[] PHONE_FIELDS = {null, "TEL;HOME", "TEL;CELL", "TEL;WORK"};

    private static final String[] SUPPORTED_FIELDS = {"N", "FN", "TEL;CELL", "TEL;HOME",
            "TEL;WORK", "EMAIL", "ORG", "NOTE"};

    /**
     * MIMETYPE is read by position 0; the name, phone, e-mail, organization and note columns that
     * readFields looks up are aliases of DATA1 to DATA6, so getColumnIndex finds them here.
     */
    private static final String[] DATA_PROJECTION = {Data.MIMETYPE, Data.DATA1, Data.DATA2,
            Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6};

    public Contacts2DAOImpl(BundleContext ctx) {
        // Only _id is enumerated; the fields come from the data rows.
        super(ctx, RawContacts.CONTENT_URI, new String[] {RawContacts._ID});
    }

    public AndroidDatabaseItem getNextDatabaseItem() {
        if (fCursor == null || !fCursor.moveToNext()) {
            closeCursor();
            return null;
        }
        AndroidDatabaseItem dbItem = new AndroidDatabaseItem(null);
        dbItem.setId(fCursor.getString(0));
        dbItem.setContentType(CONTENT_TYPE);
        dbItem.setFields(readFields(dbItem.getId()));
        return dbItem;
    }

    public Vector<String> getSupportedFields() {
        Vector<String> fields = new Vector<String>();
        for (int i = 0; i < SUPPORTED_FIELDS.length; i++) {
            fields.addElement(SUPPORTED_FIELDS[i]);
        }
        return fields;
    }

    public int getMaxItemSize() {
        return MAX_ITEM_SIZE;
    }

    public void add(DatabaseItem dbItem) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(RawContacts.ACCOUNT_NAME, fAccountName);
        Uri uri = fContentResolver.insert(asSyncAdapter(RawContacts.CONTENT_URI), values);
        writeFields(uri.getLastPathSegment(), (AndroidDatabaseItem) dbItem);
    }

    public void replace(String id, DatabaseItem dbItem) {
        // Every data row of the raw contact is deleted, including kinds this store neither reads
        // nor writes, before writeFields inserts the new rows.
        fContentResolver.delete(asSyncAdapter(Data.CONTENT_URI), Data.RAW_CONTACT_ID + " = ?",
                new String[] {id});
        writeFields(id, (AndroidDatabaseItem) dbItem);
    }

    public void deleteNativeItem(String id) {
        // As sync adapter the raw contact is removed outright rather than flagged deleted.
        fContentResolver.delete(asSyncAdapter(RawContacts.CONTENT_URI), RawContacts._ID + " = ?",
                new String[] {id});
    }

    /**
     * Inserts the data rows of the fields, then gives the item the id and the fields as stored.
     */
    private void writeFields(String id, AndroidDatabaseItem dbItem) {
        Hashtable<String, Vector<String>> fields = dbItem.getFields();
        Vector<String> fn = fields.get("FN");
        Vector<String> n = fields.get("N");
        // One structured-name row holds both FN and N, and only the first value of each is used.
        if (fn != null || n != null) {
            ContentValues values = dataValues(id, StructuredName.CONTENT_ITEM_TYPE);
            if (fn != null) {
                values.put(StructuredName.DISPLAY_NAME, fn.elementAt(0));
            }
            if (n != null) {
                // A limit of -1 keeps trailing empty parts: "Doe;John;;;" splits into five parts.
                // Empty parts leave their column unset, parts past five are ignored, and fewer
                // parts leave the rest unset.
                String[] parts = n.elementAt(0).split(";", -1);
                for (int i = 0; i < NAME_COLUMNS.length && i < parts.length; i++) {
                    if (parts[i].length() > 0) {
                        values.put(NAME_COLUMNS[i], parts[i]);
                    }
                }
            }
            fContentResolver.insert(asSyncAdapter(Data.CONTENT_URI), values);
        }
        // Types 1 to 3 map to TEL;HOME, TEL;CELL and TEL;WORK, and each value becomes its own
        // phone row with that type.
        for (int type = 1; type < PHONE_FIELDS.length; type++) {
            insertData(id, fields.get(PHONE_FIELDS[type]), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER,
                    Phone.TYPE, type);
        }
        insertData(id, fields.get("EMAIL"), Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE,
                Email.TYPE_OTHER);
        insertData(id, fields.get("ORG"), Organization.CONTENT_ITEM_TYPE, Organization.COMPANY,
                Organization.TYPE, Organization.TYPE_WORK);
        // Notes have no type column, so null tells insertData to skip the type.
        insertData(id, fields.get("NOTE"), Note.CONTENT_ITEM_TYPE, Note.NOTE, null, 0);

        dbItem.setId(id);
        // Reading back gives the stored form, e.g. N "Doe;John" returns as "Doe;John;;;", so the
        // item matches what the next enumeration computes.
        dbItem.setFields(readFields(id));
    }

    private void insertData(String id, Vector<String> values, String mimeType, String column,
            String typeColumn, int type) {
        // A null or empty value list inserts nothing.
        for (int i = 0; values != null && i < values.size(); i++) {
            ContentValues row = dataValues(id, mimeType);
            row.put(column, values.elementAt(i));
            if (typeColumn != null) {
                row.put(typeColumn, type);
            }
            fContentResolver.insert(asSyncAdapter(Data.CONTENT_URI), row);
        }
    }

    private ContentValues dataValues(String id, String mimeType) {
        ContentValues values = new ContentValues();
        // Long.valueOf requires a numeric id and throws NumberFormatException otherwise.
        values.put(Data.RAW_CONTACT_ID, Long.valueOf(id));
        values.put(Data.MIMETYPE, mimeType);
        return values;
    }

    private Hashtable<String, Vector<String>> readFields(String id) {
        Hashtable<String, Vector<String>> fields = new Hashtable<String, Vector<String>>();
        Cursor cursor = fContentResolver.query(Data.CONTENT_URI, DATA_PROJECTION,
                Data.RAW_CONTACT_ID + " = ?", new String[] {id}, Data._ID);
        while (cursor.moveToNext()) {
            String mimeType = cursor.getString(0);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                addField(fields, "FN", cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME)));
                StringBuffer name = new StringBuffer();
                boolean named = false;
                for (int i = 0; i < NAME_COLUMNS.length; i++) {
                    String part = cursor.getString(cursor.getColumnIndex(NAME_COLUMNS[i]));
                    // N is produced when any part is set: only given name "John" gives ";John;;;",
                    // and a name row with no parts gives no N.
                    named |= part != null;
                    name.append(i > 0 ? ";" : "").append(part != null ? part : "");
                }
                addField(fields, "N", named ? name.toString() : null);
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                // Phones of other types, such as 0 or 4, fall outside 1 to 3 and are left out of
                // the item.
                if (type > 0 && type < PHONE_FIELDS.length) {
                    addField(fields, PHONE_FIELDS[type], cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                }
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                addField(fields, "EMAIL", cursor.getString(cursor.getColumnIndex(Email.ADDRESS)));
            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                addField(fields, "ORG", cursor.getString(cursor.getColumnIndex(Organization.COMPANY)));
            } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                addField(fields, "NOTE", cursor.getString(cursor.getColumnIndex(Note.NOTE)));
            }
        }
        cursor.close();
        return fields;
    }

    private void addField(Hashtable<String, Vector<String>> fields, String name, String value) {
        // Null column values are dropped, so a field exists only with at least one value, and its
        // vector is created on the first one.
        if (value != null) {
            Vector<String> values = fields.get(name);
            if (values == null) {
                values = new Vector<String>();
                fields.put(name, values);
            }
            values.addElement(value);
        }
    }
}

/*
 * Holds an item's state as plain properties and hands its encoding, in both directions, to the
 * AndroidDatabase it is bound to, which holds the codec.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An item of an AndroidDatabase: its fields in the model of ContentCodec, and the id, CRC and
 * modification that the database tracks. The binary value is the fields encoded by the
 * database's codec for the item's content type.
 */
public class AndroidDatabaseItem implements DatabaseItem {

    /**
     * Every binary-value call is forwarded here. setDatabase rebinds the item, and both calls then
     * go to the new database.
     */
    private AndroidDatabase fDatabase;

    private String fId;

    private int fModification;

    /**
     * Stored only. AndroidDataSnapshot computes its own checksum from getBinaryValue and never
     * reads this field.
     */
    private int fCrc;

    private String fVersion;

    private String fContentType;

    private Hashtable<String, Vector<String>> fFields;

    private String fTarget;

    public AndroidDatabaseItem(AndroidDatabase database) {
        fDatabase = database;
    }

    public void setDatabase(AndroidDatabase database) {
        fDatabase = database;
    }

    public String getId() {
        return fId;
    }

    public void setId(String id) {
        fId = id;
    }

    public int modification() {
        return fModification;
    }

    public void setModification(int modification) {
        fModification = modification;
    }

    public int getCrc() {
        return fCrc;
    }

    public void setCrc(int crc) {
        fCrc = crc;
    }

    public String getVersion() {
        return fVersion;
    }

    public void setVersion(String version) {
        fVersion = version;
    }

    public String getContentType() {
        return fContentType;
    }

    public void setContentType(String contentType) {
        fContentType = contentType;
    }

    public Hashtable<String, Vector<String>> getFields() {
        return fFields;
    }

    public void setFields(Hashtable<String, Vector<String>> fields) {
        fFields = fields;
    }

    public String getTarget() {
        return fTarget;
    }

    public void setTarget(String target) {
        fTarget = target;
    }

    public byte[] getBinaryValue() throws DatabaseException {
        // Encoded again on each call with nothing cached here, so the bytes follow the current
        // fields and content type.
        return fDatabase.getItemBinaryValue(this);
    }

    public void setBinaryValue(byte[] value) throws DatabaseException {
        // The database decides how the bytes reach this item; any DatabaseException it throws
        // passes through unchanged.
        fDatabase.setItemBinaryValue(this, value);
    }
}

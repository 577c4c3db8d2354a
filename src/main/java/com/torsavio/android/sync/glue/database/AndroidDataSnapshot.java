/*
 * Keeps one checksum per item id so callers can find new or changed items (changed) and vanished
 * ones (missing) since update last recorded them. crcs() loads the table lazily on first use, and
 * every mutating call writes it back with store(). Both changed and update go through
 * fCalculation, so the same calculation must be in effect for both or every item will look
 * changed.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.Storable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * The items of a database as they were at the last sync: a table of item id (LUID) to CRC, kept
 * under the key "snapshot" of the store of the SettingsStorage that is open when it is first
 * used, and written by close(). Its own calculation is the CRC32 of an item's binary value;
 * setCalculation replaces it.
 */
public class AndroidDataSnapshot implements ChecksumCalculation {

    private static final String SNAPSHOT_KEY = "snapshot";

    private SettingsStorage fStorage;

    private CrcTable fCrcs;

    /**
     * Starts as this object, so calculate below is the default; replacing it after entries were
     * recorded makes changed compare checksums from two different calculations.
     */
    private ChecksumCalculation fCalculation = this;

    public AndroidDataSnapshot(SettingsStorage storage) {
        fStorage = storage;
    }

    public ChecksumCalculation getCalculation() {
        return fCalculation;
    }

    public void setCalculation(ChecksumCalculation calculation) {
        fCalculation = calculation;
    }

    public int calculate(DatabaseItem dbItem) throws DataSnapshotException {
        try {
            CRC32 crc = new CRC32();
            crc.update(dbItem.getBinaryValue());
            // CRC32 yields an unsigned 32-bit value in a long; the cast keeps the low 32 bits, so
            // e.g. 0xFFFFFFFF is kept as -1, and changed compares these same int values.
            return (int) crc.getValue();
        } catch (DatabaseException e) {
            throw new DataSnapshotException("failed to encode item " + dbItem.getId(), e);
        }
    }

    /**
     * @return the ids in the snapshot that none of the items has
     */
    public Enumeration<String> missing(Enumeration<AndroidDatabaseItem> dbItems) throws DataSnapshotException {
        // A table of present ids lets this run as one pass over the items and one over the
        // snapshot; duplicate ids just overwrite themselves. Example: snapshot {a, b, c} and items
        // a and c give b.
        Hashtable<String, String> present = new Hashtable<String, String>();
        while (dbItems.hasMoreElements()) {
            String id = dbItems.nextElement().getId();
            present.put(id, id);
        }
        Vector<String> missing = new Vector<String>();
        for (Enumeration<String> ids = crcs().keys(); ids.hasMoreElements();) {
            String id = ids.nextElement();
            if (!present.containsKey(id)) {
                missing.addElement(id);
            }
        }
        return missing.elements();
    }

    public boolean exists(String id) throws DataSnapshotException {
        return crcs().containsKey(id);
    }

    /**
     * @return whether the item's CRC differs from the one in the snapshot
     */
    public boolean changed(DatabaseItem dbItem) throws DataSnapshotException {
        Integer crc = crcs().get(dbItem.getId());
        // An id absent from the snapshot counts as changed, so new items need no separate test.
        return crc == null || crc.intValue() != fCalculation.calculate(dbItem);
    }

    public void update(DatabaseItem dbItem) throws DataSnapshotException {
        crcs().put(dbItem.getId(), Integer.valueOf(fCalculation.calculate(dbItem)));
        // Written back after each single change, so the stored table never lags behind the one in
        // memory.
        store();
    }

    public void delete(String id) throws DataSnapshotException {
        crcs().remove(id);
        store();
    }

    public void reset() throws DataSnapshotException {
        crcs().clear();
        store();
    }

    public int getSnapshotSize() throws DataSnapshotException {
        return crcs().size();
    }

    public void close() throws DataSnapshotException {
        try {
            fStorage.close();
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("failed to write snapshot", e);
        }
    }

    /**
     * Loaded once per instance. An empty CrcTable is passed along with the key and the result is
     * cast, so whatever sits under the key must be a CrcTable. A read failure leaves fCrcs null,
     * so the next call tries again.
     */
    private CrcTable crcs() throws DataSnapshotException {
        if (fCrcs == null) {
            try {
                fCrcs = (CrcTable) fStorage.get(SNAPSHOT_KEY, new CrcTable());
            } catch (SettingsStorageException e) {
                throw new DataSnapshotException("failed to read snapshot", e);
            }
        }
        return fCrcs;
    }

    /**
     * Only reached after crcs(), so fCrcs is already loaded and never null here.
     */
    private void store() throws DataSnapshotException {
        try {
            fStorage.set(SNAPSHOT_KEY, fCrcs);
        } catch (SettingsStorageException e) {
            throw new DataSnapshotException("failed to update snapshot", e);
        }
    }

    private static class CrcTable extends Hashtable<String, Integer> implements Storable {
        private static final long serialVersionUID = 1L;
    }
}

/*
 * Keeps named key-value stores in memory and writes each to its own file with Java serialization.
 * open loads a store on first use and makes it current; get, set and delete act on the current
 * store, and set and delete queue it as changed; close writes every queued store. All public
 * methods synchronize on the instance, but the current store is shared by every caller, so one
 * caller's open changes where another caller's set lands.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Named stores of Storable values, kept in a directory (the app's private files): one file per
 * store, named as the store, holding its key to value table in Java serialization.
 * <p>
 * One instance is registered as a service and shared. open(name) makes the named store the
 * current one, and get, set and delete work on the store opened last. Each name keeps its own
 * values: a store is read from its file on its first open and kept in memory after, so every
 * user of a name sees the same values; close() writes each store changed since it was last
 * written. A caller that opens two names on this one instance (AndroidDatabase opens its
 * snapshot store, then its anchor store) therefore keeps both kinds of values in the second
 * store, and their keys must differ.
 */
public class SettingsStorage {

    private File fDir;
    /**
     * Loaded stores are never evicted; once read, a store stays here and later opens ignore its
     * file.
     */
    private Hashtable<String, Hashtable<String, Storable>> fStores = new Hashtable<String, Hashtable<String, Storable>>();
    /**
     * Names waiting to be written, each listed once, in the order they were first changed.
     */
    private Vector<String> fChanged = new Vector<String>();
    private String fCurrent;

    /**
     * @param dir where the stores are written; created when missing
     */
    public SettingsStorage(File dir) {
        this.fDir = dir;
    }

    public synchronized void open(String name) throws SettingsStorageException {
        // Only the first open reads the file; a later open of the same name reuses the in-memory
        // table, unsaved changes included.
        if (!fStores.containsKey(name)) {
            fStores.put(name, load(name));
        }
        fCurrent = name;
    }

    /**
     * Writes the changed stores.
     */
    public synchronized void close() throws SettingsStorageException {
        // A name is removed only after its save succeeds, so if a write throws, that store and
        // those after it stay queued for the next close.
        while (!fChanged.isEmpty()) {
            String name = fChanged.elementAt(0);
            save(name);
            fChanged.removeElementAt(0);
        }
    }

    /**
     * @return the value kept under the key, or defaultValue if there is none
     */
    public synchronized Storable get(String key, Storable defaultValue) throws SettingsStorageException {
        Storable value = current().get(key);
        // A missing key yields defaultValue; since a Hashtable holds no null values, a stored key
        // never gives null here.
        return value == null ? defaultValue : value;
    }

    public synchronized void set(String key, Storable value) throws SettingsStorageException {
        // A Hashtable rejects a null key or value with NullPointerException, so removing a value
        // has to go through delete.
        current().put(key, value);
        changed();
    }

    public synchronized void delete(String key) throws SettingsStorageException {
        // Only a removal that found the key marks the store changed, so deleting an absent key
        // causes no write.
        if (current().remove(key) != null) {
            changed();
        }
    }

    private Hashtable<String, Storable> current() throws SettingsStorageException {
        // Any get, set or delete before the first open throws here.
        if (fCurrent == null) {
            throw new SettingsStorageException("No settings store is open");
        }
        return fStores.get(fCurrent);
    }

    private void changed() {
        if (!fChanged.contains(fCurrent)) {
            fChanged.addElement(fCurrent);
        }
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, Storable> load(String name) throws SettingsStorageException {
        File file = new File(fDir, name);
        // A missing file means an empty store; its file is created only when close saves it.
        if (!file.exists()) {
            return new Hashtable<String, Storable>();
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return (Hashtable<String, Storable>) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SettingsStorageException("Cannot read settings store " + file, e);
        } catch (ClassNotFoundException e) {
            throw new SettingsStorageException("Cannot read settings store " + file, e);
        }
    }

    private void save(String name) throws SettingsStorageException {
        File file = new File(fDir, name);
        try {
            // Creates the directory at the first write, so the constructor does not need it to
            // exist.
            fDir.mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(fStores.get(name));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new SettingsStorageException("Cannot write settings store " + file, e);
        }
    }
}

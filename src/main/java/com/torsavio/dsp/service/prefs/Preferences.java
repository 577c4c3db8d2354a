/*
 * Stores typed key-value pairs in a HashMap, and every accessor is synchronized on the node, so
 * one node can be shared across threads. Getters convert between types: a Number is narrowed or
 * widened, a String is parsed, and the default is returned for null or unparsable text. A
 * file-backed node is read whole by Java serialization in the package-private constructor and
 * written whole by store(). Puts change only memory until store() runs.
 */
package com.torsavio.dsp.service.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * A node of named values that keep their type (String, Boolean, Integer, Long); null values are
 * allowed. A node made with new Preferences() lives in memory only; a node of the
 * PreferencesService is written to its file by store().
 */
public class Preferences {
	public static final int TYPE_INT = 3;
	public static final int TYPE_LONG = 4;

	private HashMap fValues = new HashMap();
	/**
	 * Null for an in-memory node, in which case store() does nothing.
	 */
	private File fFile;

	public Preferences() {
	}

	Preferences(File file) throws IOException {
		fFile = file;
		// A missing file leaves the node empty, and store() creates the file later.
		if (file.exists()) {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				// The file must hold a serialized HashMap, because the object read is cast to one.
				fValues = (HashMap) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Cannot read preferences " + file, e);
			} finally {
				in.close();
			}
		}
	}

	public synchronized String getString(String key, String def) {
		Object value = fValues.get(key);
		// Any non-null value is returned as its toString, e.g. an Integer 5 reads as "5".
		return value == null ? def : value.toString();
	}

	public synchronized void putString(String key, String value) {
		fValues.put(key, value);
	}

	/**
	 * A String value (e.g. a default read from a properties file) is parsed.
	 */
	public synchronized boolean getBoolean(String key, boolean def) {
		Object value = fValues.get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		// Boolean.valueOf is true only for "true", in any letter case, so "yes" or "1" read as
		// false, not as the default.
		return value == null ? def : Boolean.valueOf(value.toString().trim()).booleanValue();
	}

	public synchronized void putBoolean(String key, boolean value) {
		fValues.put(key, Boolean.valueOf(value));
	}

	public synchronized int getInt(String key, int def) {
		Object value = fValues.get(key);
		if (value instanceof Number) {
			// A stored Long is narrowed, so a value beyond the int range wraps around.
			return ((Number) value).intValue();
		}
		try {
			return value == null ? def : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			// Text such as "abc" falls back to the default instead of throwing.
			return def;
		}
	}

	public synchronized void putInt(String key, int value) {
		fValues.put(key, Integer.valueOf(value));
	}

	public synchronized long getLong(String key, long def) {
		Object value = fValues.get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? def : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public synchronized void putLong(String key, long value) {
		fValues.put(key, Long.valueOf(value));
	}

	/**
	 * Type 3 stores the value as an Integer, 4 as a Long; any other type stores it as it is.
	 */
	public synchronized void putProperty(String key, Object value, int type) {
		if (type == TYPE_INT && value != null) {
			// A non-numeric String makes valueOf throw NumberFormatException before the put,
			// leaving the map unchanged; a null value is stored as null for every type.
			value = value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
		} else if (type == TYPE_LONG && value != null) {
			value = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
		}
		fValues.put(key, value);
	}

	public synchronized Object getPropertyValue(String key) {
		return fValues.get(key);
	}

	public synchronized boolean containsProperty(String key) {
		return fValues.containsKey(key);
	}

	public synchronized void remove(String key) {
		fValues.remove(key);
	}

	public synchronized void clear() {
		fValues.clear();
	}

	public synchronized Enumeration keys() {
		// Returns a snapshot of the keys, so the caller may iterate while the node changes.
		return new Vector(fValues.keySet()).elements();
	}

	/**
	 * Writes the node to a temporary file and renames it over the node's file. Does nothing for an
	 * in-memory node.
	 */
	public synchronized void store() throws IOException {
		if (fFile == null) {
			return;
		}
		// Writing to a file beside the target and then renaming keeps the old file intact if
		// serialization fails part way.
		File temp = new File(fFile.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
		try {
			out.writeObject(fValues);
		} finally {
			out.close();
		}
		// A failed rename is reported as an IOException, and the .tmp file then stays on disk.
		if (!temp.renameTo(fFile)) {
			throw new IOException("Cannot write preferences " + fFile);
		}
	}
}

/*
 * Holds one field name that a database stores; VersitCodecContacts.formatSupportedFields wraps
 * each name in one of these.
 */
package com.torsavio.syncml.sdk.database;

/**
 * A field that a Database stores for a content type: a vCard property name, e.g. "TEL;CELL".
 */
public class DatabaseSupportedField {

	private String fName;

	public DatabaseSupportedField(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}
}

/*
 * Describes one MIME type and version a database can store, and whether it is the preferred one;
 * Database.getSupportedFields takes one of these to list the fields for that type.
 */
package com.torsavio.syncml.sdk.database;

/**
 * A content type that a Database stores: MIME type and version.
 */
public class ContentType {

	private String fType;
	private String fVersion;
	private boolean fPreferred;

	/**
	 * @param preferred whether the database prefers this type for its items
	 */
	public ContentType(String type, String version, boolean preferred) {
		fType = type;
		fVersion = version;
		fPreferred = preferred;
	}

	public String getType() {
		return fType;
	}
}

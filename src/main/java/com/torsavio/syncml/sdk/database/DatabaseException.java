/*
 * Reports a local database failure, with or without its underlying cause; ItemNotFoundException is
 * the narrower case.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A failure of a local database.
 */
public class DatabaseException extends F1Exception {

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}

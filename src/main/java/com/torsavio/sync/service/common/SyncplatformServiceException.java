/*
 * An exception that carries a service error code alongside the detail code inherited from
 * F1Exception. It also holds an optional property table, which stays null until
 * setExceptionProperties is called.
 */
package com.torsavio.sync.service.common;

import com.torsavio.syncml.sdk.F1Exception;

import java.util.Hashtable;

/**
 * A failure of a platform service or handler. The error code is an ErrorCodes value; the
 * exception properties are copied into the failed result.
 */
public class SyncplatformServiceException extends F1Exception {
	private int fErrorCode;
	private Hashtable fExceptionProperties;

	public SyncplatformServiceException(int code) {
		super();
		fErrorCode = code;
	}

	public SyncplatformServiceException(int code, String msg) {
		super(msg);
		fErrorCode = code;
	}

	/**
	 * The detail goes to F1Exception and is read with getExceptionDetail; it is kept apart from
	 * the error code returned by getErrorCode.
	 */
	public SyncplatformServiceException(int code, String msg, int detail, Throwable cause) {
		super(msg, cause, detail);
		fErrorCode = code;
	}

	public int getErrorCode() {
		return fErrorCode;
	}

	public void setExceptionProperties(Hashtable properties) {
		fExceptionProperties = properties;
	}

	public Hashtable getExceptionProperties() {
		return fExceptionProperties;
	}
}

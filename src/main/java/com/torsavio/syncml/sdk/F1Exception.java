/*
 * Base exception that adds an integer detail code; only the three-argument constructor sets it,
 * and the others leave it 0.
 */
package com.torsavio.syncml.sdk;

/**
 * Root of the SDK's failures. The detail is a sub-code: 1 means the network was lost.
 */
public class F1Exception extends Exception {

	public static final int DETAIL_NETWORK_LOST = 1;

	private int fDetail;

	public F1Exception() {
		super();
	}

	public F1Exception(String message) {
		super(message);
	}

	public F1Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public F1Exception(String message, Throwable cause, int detail) {
		super(message, cause);
		this.fDetail = detail;
	}

	public int getExceptionDetail() {
		return fDetail;
	}
}

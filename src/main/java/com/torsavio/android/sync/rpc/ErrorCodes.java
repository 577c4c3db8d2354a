/*
 * Gives the integer result codes the sync service reports, where zero means success and every
 * other value names one kind of failure.
 */
package com.torsavio.android.sync.rpc;

public interface ErrorCodes {
	/**
	 * Interface fields are implicitly public static final. As compile-time constants they are
	 * inlined into callers, so changing a value needs its callers rebuilt.
	 */
	static final int NO_ERRORS = 0;	
	static final int INVALID_SERVICE_STATE_ERROR = 1;
	static final int PARAMETERS_MISSING_ERROR = 2;
	static final int INVALID_PARAMETERS_ERROR = 3;
	static final int UNSUPPORTED_DATACLASS_ERROR = 4;
	static final int COMMUNICATION_ERROR = 5;
	static final int AUTHENTICATION_ERROR = 6;
	static final int CONFIGURATION_ERROR = 7;
	static final int SERVER_BUSY_ERROR = 8;
	static final int SECURITY_ERROR = 9;
	static final int DATABASE_ERROR = 10;
	static final int UNKNOWN_ERROR = 11;
	static final int PIN_FORMAT_INCORRECT = 12;
	static final int UPDATE_REQUIRED = 13;
	static final int MANDATORY_UPDATE_REQUIRED = 14;
	static final int MDN_CHANGED = 15;	
	static final int ACCOUNT_ALREADY_EXISTS = 16;
	/**
	 * No code has the value 17; the numbering jumps from 16 to 18.
	 */
	static final int UNSUPPORTED_ROAMING_NETWORK_TYPE = 18;
	static final int USER_NOT_ELIGIBLE = 19;
	static final int DEVICE_LOCKED = 20;
	static final int ACCOUNT_LOCKED = 21;
	static final int FMS_CONNECTION_FAILED = 22;
	static final int OPERATION_NOT_ALLOWED = 23;	
	static final int OPERATION_FAILED = 24;
	static final int SYNC_UNAUTHORIZED_ERROR = 25;
	static final int WIFI_IS_ENABLED = 26;
	static final int INVALID_ACCOUNT_STATE = 27;
	static final int INVALID_SYNC_REQUEST = 28;
	static final int SERVER_UNAVAILABLE_ERROR = 29; 
	static final int CONTACTS_SYNC_DISABLED = 30;
	static final int SERVER_FORBIDDEN_ERROR = 31;
	static final int SYNC_TEMPORARILY_DISABLED = 32;
	static final int DEVICE_MDN_NOT_FOUND = 33;

}

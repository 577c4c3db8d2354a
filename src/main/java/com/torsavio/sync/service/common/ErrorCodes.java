package com.torsavio.sync.service.common;

/**
 * ErrorCodes interface allow standardization of error code to be
 * generated from exceptions
 * 
 *
 */
public interface ErrorCodes {
	/**
	 * Values are plain ints that callers compare and may store, so renumbering an existing code
	 * changes its meaning everywhere it is used. New codes need a value no other constant here
	 * uses.
	 */
	int INVALID_SERVICE_STATE_ERROR = 1;
	int PARAMETERS_MISSING_ERROR = 2;		// Request parameters are missing
	int INVALID_PARAMETERS_ERROR = 3;		// Request parameters are invalid
	int UNSUPPORTED_DATACLASS_ERROR = 4;	// Unsupported Data class
	int COMMUNICATION_ERROR = 5;			// Error occurred when connecting to server
	int AUTHENTICATION_ERROR = 6;
	int CONFIGURATION_ERROR = 7;
	int SERVER_BUSY_ERROR = 8;
	
	/**
	 * Values 9 and 26 are not assigned in this interface.
	 */
	int DATABASE_ERROR = 10;				// Error operating with the database

	int UNKNOWN_ERROR = 11;					// Unknown error

	int PIN_FORMAT_INCORRECT = 12;	// bad format of pin
	int UPDATE_REQUIRED = 13;
	int MANDATORY_UPDATE_REQUIRED = 14;
	int MDN_CHANGED = 15;	// MDN changed
	int ACCOUNT_ALREADY_EXISTS = 16;	// Account already exists
	int REQUIRED_SERVICE_MISSING = 17;	// Required service is missing
	int UNSUPPORTED_ROAMING_NETWORK_TYPE = 18;	// Unsupported roaming network type for sync
	int USER_NOT_ELIGIBLE = 19;
	int DEVICE_LOCKED = 20;
	int ACCOUNT_LOCKED = 21;
	int FMS_CONNECTION_FAILED = 22;
	int OPERATION_NOT_ALLOWED = 23;
	int RESULT_FAILED = 24;
	int SYNC_UNAUTHORIZED_ERROR = 25;
	int INVALID_ACCOUNT_STATE = 27;
	int INVALID_SYNC_REQUEST = 28;
	int SERVER_UNAVAILABLE_ERROR = 29;		// server is not available
	int CONTACTS_SYNC_DISABLED = 30;		// Contacts sync is disabled.
	int SERVER_FORBIDDEN_ERROR = 31;		// Server forbidden error
	int SYNC_TEMPORARILY_DISABLED = 32;			// sync is temporarily disabled.
	
	/**
	 * Account and token codes sit in a separate 300 range, away from the small sequential codes
	 * above.
	 */
	public static final int ACCOUNT_NOT_EXISTS = 303;	// Account does not exist
    
	public static final int INVALID_TOKEN = 301;
	public static final int TOKEN_EXPRIRED = 302;

}

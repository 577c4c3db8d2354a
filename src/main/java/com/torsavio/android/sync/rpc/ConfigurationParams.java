/*
 * Collects the extra keys used to pass parameters to the sync service, each constant holding the
 * string key. Some, such as accountName, match keys that the receivers put into their intents
 * directly.
 */
package com.torsavio.android.sync.rpc;

public interface ConfigurationParams {
	static final String PARAM_ACCOUNT_NAME = "accountName";
	static final String PARAM_C2DM_REG_ID = "C2DM_REG_ID";
	static final String PARAM_PIN = "PIN";
	static final String PARAM_NEW_PIN = "NEW_PIN";	
	/**
	 * The constant's name and its key differ here, so callers must use the constant rather than
	 * the name's spelling.
	 */
	static final String PARAM_FORCED_SYNC = "FORCEFULL_SYNC";
	static final String PARAM_ALLOW_PIN_REQUEST = "ALLOW_PIN_REQUEST";
	static final String PARAM_ASSOC_TOKEN = "TOKEN";
	static final String PARAM_EXISTING_LINK_ACCOUNT_NAME = "EXISTING_LINK_ACCOUNT_NAME";
	static final String PARAM_RETRY_PENDING_ACCOUNT_NAME = "retryPendingAccountName";
	static final String PARAM_RESOLVE_MDN_CHANGE = "resolveMDNChange";
	static final String PARAM_ALLOW_LINK_ACCOUNT = "ALLOW_LINK_ACCOUNT";
	static final String PARAM_SYNC_ADAPTER_EXTRAS = "SYNC_ADAPTER_EXTRAS";
	static final String PARAM_OLD_MOBILE_DEVICE_NUMBER = "OLD_MOBILE_DEVICE_NUMBER";
	static final String PARAM_REUSE_ACCOUNT = "REUSE_ACCOUNT";	
	static final String PARAM_PROVIDER_URI = "PROVIDER_URI";
	static final String PARAM_OPERATION_TRIGGER = "OP_TRIGGER";
	static final String PARAM_SYNC_DATACLASSES = "SYNC_DATACLASSES";
}

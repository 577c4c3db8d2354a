/*
 * Declares the topic strings that events are published under and the property keys they carry.
 * Most topics are built by concatenating onto the "sp/action/" prefix, and many completion topics
 * add "/complete" to a base path. A few broadcast topics use "sp/broadcast/" instead. As interface
 * fields they are all implicitly public, static and final, and callers compare them with equals,
 * as the provision handler does against Event.getTopic().
 */
package com.torsavio.sync.action;

public interface Actions {
	/**
	 * The trailing slash makes each concatenated topic read as a path: for example,
	 * ALL_ACTION_EVENTS + "session/load" gives "sp/action/session/load".
	 */
	final String ALL_ACTION_EVENTS = "sp/action/";
	
	final String ACTION_INITIALIZE = "sp/action/init";
	/**
	 * Evaluates to "sp/action/init/complete". The other completion topics follow the same
	 * base-plus-suffix pattern.
	 */
	final String ACTION_INITIALIZE_COMPLETE = ACTION_INITIALIZE + "/complete";
	
	final String CONFIG_HANDLER_COMPLETE = "sp/action/configHandler/complete";
	
	final String PARAM_RETRIEVE_ATTRIBUTE = "specificAttribute";
	
	final String PARAM_RETRIEVE_TABLE = "retrieve_hashtable";

	final String EVENT_PROPERTY_HANDLER_COMPLETE = "sp/action/eventProperty/complete";
	final String PARAM_MODIFY_TABLE = "modify_hashtable";
	
	final String SESSION_EVENT_LOAD = ALL_ACTION_EVENTS+"session/load";
	final String SESSION_EVENT_STORE = ALL_ACTION_EVENTS+"session/store";
	final String SESSION_EVENT_RESPONSE = ALL_ACTION_EVENTS+"session/resp";

	// WSG starts
	final String ACCOUNTS_SESSION_EVENT_LOAD = ALL_ACTION_EVENTS+"accounts_session/load";
	final String ACCOUNTS_SESSION_EVENT_STORE = ALL_ACTION_EVENTS+"accounts_session/store";
	/**
	 * Evaluates to "sp/action/wsgProvision". The post-provision handler treats it exactly like
	 * ACTION_PROVISION.
	 */
	final String ACTION_WSG_PROVISION = ALL_ACTION_EVENTS+"wsgProvision";
	/**
	 * Evaluates to "sp/action/wsgProvHandler/complete". This is not ACTION_WSG_PROVISION plus a
	 * suffix, so it cannot be derived from the provision topic string.
	 */
	final String ACTION_WSG_PROVISION_HANDLER_COMPLETE = ALL_ACTION_EVENTS+"wsgProvHandler"+"/complete";
	final String ACTION_WSG_RETRIEVE_ENDPOINTS = ALL_ACTION_EVENTS+"wsg/retrieveEndpoints";
	final String ACTION_WSG_MODIFY_ENDPOINTS = ALL_ACTION_EVENTS+"wsg/modifyEndpoints";
	final String ACTION_WSG_CREATE_ASSOCIATE_ACCOUNT_TOKEN = ALL_ACTION_EVENTS+"createToken";
	final String ACTION_WSG_CREATE_ASSOCIATE_ACCOUNT_TOKEN_COMPLETE = ACTION_WSG_CREATE_ASSOCIATE_ACCOUNT_TOKEN+"/compelete";
	final String PARAM_ASSOC_TOKEN="TOKEN";
	final String ACTION_WSG_REMOVE_ACCOUNT_ASSOCIATION = ALL_ACTION_EVENTS+"removeAccountAssociation";
	final String ACTION_WSG_REMOVE_ACCOUNT_ASSOCIATION_COMPLETE = ACTION_WSG_REMOVE_ACCOUNT_ASSOCIATION+"/complete";
	final String PARAM_ACCOUNT_TYPE = "PARAM_ACCOUNT_TYPE";
	final String ACTION_UPDATE_LINK_ACCOUNT = ALL_ACTION_EVENTS+"updateLinkAccount";
	
	/**
	 * Distinct from PARAM_SYNC_SCHEDULE_RULE ("syncScheduleRule"), so the two keys address
	 * different property entries.
	 */
	final String PARAM_WSG_SCHEDULE_RULE = "sync.schedule";
	final String PARAM_WSG_DEVICE_MDN = "device.mdn";
	/**
	 * Broadcast topics like this one sit under "sp/broadcast/" rather than ALL_ACTION_EVENTS, so
	 * they never start with the action prefix.
	 */
	final String ACTION_ALARM_RECEIVED = "sp/broadcast/alarm";

	
	// WSG ends
	
	final String ACTION_PROVISION= ALL_ACTION_EVENTS+"prov";
	/**
	 * Evaluates to "sp/action/provHandler/complete", because "Handler" is appended to
	 * "sp/action/prov" with no separator.
	 */
	final String ACTION_PROVISION_HANDLER_COMPLETE = ACTION_PROVISION+"Handler"+"/complete";
	/**
	 * Has the same value as ACTION_REMOVE_ACCOUNT + "/complete", namely
	 * "sp/action/removeAccount/complete", but it is spelled out from the prefix rather than built
	 * from that constant.
	 */
	final String ACTION_UPDATE_REMOVE_ACCOUNT_COMPLETE = ALL_ACTION_EVENTS + "removeAccount" +"/complete";
	
	final String ACTION_VERIFICATION= ALL_ACTION_EVENTS+"verify";
	final String ACTION_VERIFICATION_COMPLETE= ACTION_VERIFICATION +"/complete";
	final String ACTION_REQUEST_CLIENT_SYNC = ALL_ACTION_EVENTS + "clientSync";
	
	final String PARAM_OPERATION_TRIGGER = "OP_TRIGGER";
	final String PARAM_SYNC_DATACLASSES = "SYNC_DATACLASSES";
	final String PARAM_NATIVE_ACCOUNT_EXISTS = "NativeAccountExists";
	final String PARAM_FORCED_SYNC = "FORCEFULL_SYNC";
    final String PARAM_UPDATE_URL = "updateURL";
    final String PARAM_MOBILE_DEVICE_NUMBER = "MOBILE_DEVICE_NUMBER";
    final String PARAM_DEVICE_USER_NAME = "DEVICEUSERNAME";
    final String PARAM_PASSWORD = "PARAM_PASSWORD";
    final String PARAM_CREATE_ACCOUNT = "REUSE_ACCOUNT";
    final String PARAM_GET_ACCOUNT_RESULT = "getAccountResult";
    final String PARAM_GET_USERNAME_RESULT = "getUserNameResult";
    final String PARAM_ALLOW_PIN_REQUEST = "ALLOW_PIN_REQUEST";
    final String PARAM_REMOTE_NEW_MDN = "NewMdn";
    /**
     * A Boolean object rather than a string, so it can be stored directly as an event property
     * value.
     */
    public final static Boolean DEFAULT_ALLOW_PIN_REQUEST = Boolean.TRUE;
    final String PARAM_ALLOW_LINK_ACCOUNT = "ALLOW_LINK_ACCOUNT";
    final String PARAM_EXISTING_LINK_ACCOUNT_NAME = "EXISTING_LINK_ACCOUNT_NAME";
    final String PARAM_OLD_MOBILE_DEVICE_NUMBER = "OLD_MOBILE_DEVICE_NUMBER";
    final String PARAM_RETRY_PENDING_ACCOUNT_NAME = "retryPendingAccountName";
    final String PARAM_OPERATION_RETRY = "retryEnabled";
    final String PARAM_NEW_PIN = "NEW_PIN";
    final String ACTION_CHANGE_PIN = ALL_ACTION_EVENTS+"changePin";
    final String PARAM_C2DM_REG_ID = "C2DM_REG_ID";
    final String PARAM_ENABLE_PIN_MANAGEMENT = "EnablePinManagement";
	/**
	 * Written as a literal, yet it still begins with the ALL_ACTION_EVENTS prefix.
	 */
	public static final String ACTION_ENABLE_PIN_MANAGEMENT = "sp/action/enablePinManagement";
	public static final String ACTION_C2DM_MSG_RECEIVED = "sp/broadcast/c2dm";
	public static final String ACTION_SMS_RECEIVED = "sp/broadcast/sms";
	public static final String ACTION_ALARM_NOTIFICATION = "sp/broadcast/alarmNotification";
	public static final String PARAM_C2DM_PAYLOAD = "c2dmPayload";
	public static final String PARAM_SMS_PAYLOAD = "smsPayload";
	public static final String PARAM_SYNC_INITIATOR = "syncInitiator";
	public static final String PARAM_ALARM_ID = "alarmId";
	public static final String PARAM_SMS_ORIGINATOR = "smsOriginator";
	public static final String ACTION_REQUEST_PIN = ALL_ACTION_EVENTS+"requestPIN";
    final String ACTION_MODIFY_DEVICE_PHONE_NUMBER = ALL_ACTION_EVENTS+"modifyDeviceNumber";
	final String ACTION_UPDATE_SETTINGS_MDN = ALL_ACTION_EVENTS+"updateSettingsMDN";
	final String PARAM_SYNC_SCHEDULE_RULE = "syncScheduleRule";
	final String PARAM_SYNC_PROGRESS_LISTENER = "syncProgressListener";
	/**
	 * Has the same value as Event.OPERATION_ACCOUNT_NAME ("accountName"), so both constants
	 * address one property entry. The post-provision handler reads the account name with this key.
	 */
	public static final String PARAM_ACCOUNT_NAME = "accountName";	
	final String ACTION_REMOTE_MDN_CHANGE = ALL_ACTION_EVENTS+"remoteMdnChange";
	public static final String PARAM_NEW_MDN = "newMdn";
    final String ACTION_CHECK_ACCOUNT = ALL_ACTION_EVENTS+"checkAccount";

    
	final String ACTION_SYNCHRONIZE = ALL_ACTION_EVENTS+"sync";
	final String ACTION_SYNCHRONIZE_COMPLETE = ACTION_SYNCHRONIZE +"/complete";
	
    final String ACTION_GET_ACCOUNTS =ALL_ACTION_EVENTS+ "getAccounts";
    /**
     * Unlike the other topics, this is a dotted name with no "sp/" prefix.
     */
    public static final String ACTION_DEVICE_MDN_CHANGE = "com.torsavio.android.sync.service.ACTION_MDN_CHANGE";
	/**
	 * Evaluates to "sp/action/checkMDN".
	 */
	final String ACTION_CHECK_MDN = ALL_ACTION_EVENTS + "checkMDN";
	
	final String ACTION_APPLY_DATACLASS_SETTINGS = ALL_ACTION_EVENTS + "applyDataclassSettings";
	final String ACTION_STORE_SYNC_SCHEDULE = ALL_ACTION_EVENTS + "storeSyncSchedule";
	final String ACTION_CHANGE_MDN = ALL_ACTION_EVENTS + "changeMdn";
	final String ACTION_APPLY_SETTINGS = ALL_ACTION_EVENTS + "applySettings";
	final String ACTION_REMOVE_ACCOUNT = ALL_ACTION_EVENTS + "removeAccount";
	final String ACTION_RESET = ALL_ACTION_EVENTS + "reset";
	final String ACTION_UPDATE_ITEMS_COUNT_DATACLASS_STATISTICS = ALL_ACTION_EVENTS + "updateItemsCountDataclassStatistics";
	
	/**
	 * Evaluates to "sp/action/updateOperation", so ACTION_UPDATE_COMPLETE below is
	 * "sp/action/updateOperation/complete".
	 */
	final String ACTION_UPDATE = ALL_ACTION_EVENTS + "updateOperation";
	final String ACTION_CHECK_FOR_UPDATE = ALL_ACTION_EVENTS + "checkForUpdate";
	
	final String ACTION_CANCEL = ALL_ACTION_EVENTS + "cancel";
	
	final String ACTION_UNDO_SETTINGS = ALL_ACTION_EVENTS + "undoSettings";
	
	/**
	 * Read from the properties of the result event, not the request event, when ACTION_CHECK_MDN
	 * is handled.
	 */
	final String CHECK_ACCOUNT_RESULT = "checkAccountResult";
	/**
	 * Despite its ACTION_ name, this is a bare key, not a path under ALL_ACTION_EVENTS.
	 */
	final String ACTION_CHECK_MDN_RESULT = "checkMDNResult";

	// Internal Events to notify the completion of handler/operation
	final String ACTION_APPLY_SETTINGS_COMPLETE = ACTION_APPLY_SETTINGS+"/complete";
    /**
     * Evaluates to "sp/action/dataclassSettings/complete". No constant here declares its base path
     * on its own.
     */
    final String ACTION_DATACLASS_SETTINGS_COMPLETE = ALL_ACTION_EVENTS+"dataclassSettings"+"/complete";
	final String ACTION_UPDATE_COMPLETE = ACTION_UPDATE +"/complete";	
	final String ACTION_UPDATE_DATACLASS_STATISTICS_COMPLETE  = ALL_ACTION_EVENTS+"updateDataclassStatistics"+"/complete";
	final String ACTION_MODIFY_C2DM_ID_CHANGES = ALL_ACTION_EVENTS+"modifyC2dmIDChanges";	
	final String ACTION_UNDO_SETTINGS_COMPLETE = ACTION_UNDO_SETTINGS+"/complete";
	final String PARAM_RESOLVE_MDN_CHANGE = "resolveMDNChange";
    final String ACTION_UPDATES_CHECK_COMPLETE = ALL_ACTION_EVENTS+"updatesCheck"+"/complete";
	final String PARAM_PIN = "PIN";

	final String ACTION_NETWORK_CONNECTION_RESTORED = "sp/broadcast/network";
}

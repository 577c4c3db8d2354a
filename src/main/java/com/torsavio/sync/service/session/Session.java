/*
 * Keeps one device-wide sync Preferences object, created on first request, and answers SystemInfo
 * lookups by reading it. The class also gathers the key names and default network settings used
 * for session data. getProperty goes through getPreferences, so a lookup made before any other
 * access still has an object to read.
 */
package com.torsavio.sync.service.session;

import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 * Sync session preferences for this device, exposed as system info.
 * 
 *
 */
public class Session implements SystemInfo {

	/**
	 * Integer defaults paired by name with the CONNECTION_NETWORK_TIMEOUT_AS_INT,
	 * NETWORK_RETRIES_COUNT_AS_INT and NETWORK_RETRY_DELAY_AS_INT keys.
	 */
	public final static int DEFAULT_NETWORK_RETRIES_COUNT = 3;
	public final static int DEFAULT_NETWORK_RETRY_DELAY = 5;
	public final static int DEFAULT_NETWORK_TIMEOUT = 110;

	public static final String CLIENT_VERSION = "syncplatform_device_software_version";
	public static final String NEED_RETRY = "NeedRetry";
	public static final String NETWORK_LOST_NEED_RETRY = "NetworkLostNeedRetry";

    /**
     * Same key string as AccountsSession.STATE_PROVISIONED, and SYNC_TYPE_IN_PROGRESS below also
     * matches, so these names are shared across both stores.
     */
    public static final String STATE_PROVISIONED = "phProvisionState";
    public static final String TOTAL_ITEMS_PREFIX = "totalItems_";
    public static final String SYNCED_ITEMS_PREFIX = "syncedItems_";
    public static final String PENDING_ITEMS_PREFIX = "pendingItems_";
    public static final String LAST_SYNC_TIME_PREFIX = "lastSyncTime_";
    public static final String LAST_SYNC_STATUS_PREFIX = "lastSyncStatus_";
	public static final String SYNC_TYPE_IN_PROGRESS = "syncTypeInProgress";
	public static final String LAST_SUCCESSFUL_SYNC_TIME_PREFIX = "lastSuccessfulSyncTime_";

	
	public static final String SM_CONNECTION_URL = "sm_connection_url";
	public static final String WSG_CONNECTION_URL = "wsg_connection_url";
	
	public static final String AM_CONNECTION_URL = "am_connection_url";
	
	public static final String CONNECTION_NETWORK_TIMEOUT_AS_INT = "network_timeout_int";
	public static final String NETWORK_RETRIES_COUNT_AS_INT = "network_retries_count_int";
	public static final String NETWORK_RETRY_DELAY_AS_INT = "network_retry_delay_int";
	public static final String PLATFORM = "platform";
    public static final String SUPPORTED_DATACLASSES = "smSupportedDataClasses";
    
    public static final String IS_SYNC_ENABLED = "isSyncEnabled";
    public static final String UPDATE_URL = "updateUrl";
	public static final String ASSOC_TOKEN = "assocToken";
    public static final String RETRY_PENDING_ACCOUNT_NAME = "retryPendingAccountName";
    
	public static final String AM_CONNECTION_ENCODING = "conEnc";
	public static final String DEFAULT_AM_CONNECTION_ENCODING = "text/plain";
	
	public static final String DEVICE_BASE_MODEL = "syncplatform_device_base_model";
	public static final String DEVICE_MODEL = "syncplatform_device_model";
	public static final String DEVICE_TABLET_TYPE = "device_tablet_type";
	public static final String DEVICE_PHONE_NUMBER = "phoneNumber";
	public static final String DEVICE_ID = "device_id";
	public static final String DEVICE_NAME = "device_name";
	
	/**
	 * Shared by getPreferences and getProperty. It stays null until the first getPreferences call
	 * and is never reset afterwards.
	 */
	private Preferences fPrefs = null;

	/**
	 * Returns sync preferences for this device
	 * @return the preferences, created on first use
	 */
	public synchronized Preferences getPreferences() {
		// The check and the creation run under the instance lock, so two threads calling at once
		// get the same object rather than two.
		if (fPrefs == null) {
			// load the default preferences
			fPrefs = new Preferences();
		}
		
		return fPrefs;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torsavio.dsp.service.systeminfo.SystemInfo#getProperty(java.lang.String)
	 */
	@Override
	public String getProperty(String key) {
		// Goes through getPreferences rather than fPrefs, so the lock and lazy creation apply. A
		// missing key yields null.
		Object value = getPreferences().getPropertyValue(key);
		return value == null ? null : value.toString();
	}
}

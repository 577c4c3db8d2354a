/*
 * Loads and updates per-account session preferences through the PreferencesService found in a
 * bundle context, and answers SystemInfo lookups from them. getAccountPreferences stores the
 * context it is given, and both getProperty methods reuse that stored context, so it must be
 * called first. getProperty(key) takes the account from the context's phoneNumber property and
 * hands off to the two-argument form, which reads one value from that account's node.
 */
package com.torsavio.sync.service.session;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.io.IOException;

/**
 * Session preferences stored per account
 * 
 *
 */
public class AccountsSession implements SystemInfo {
	public static final String PASSWORD = "PIN";
	public static final String USER_NAME = "userName";
	public static final String ACCOUNT_NAME = "accountName";
	public static final String DEVICE_USER_NAME = "deviceUserName";
	public static final String DEVICE_PASSWORD = "devicePassword";
	public static final String AUTH_USERNAME = "authUsername";
	public static final String AUTH_PASSWORD = "authPasswd";
	public static final String STATE_PROVISIONED = "phProvisionState";
	public static final String SYNC_TYPE_IN_PROGRESS = "syncTypeInProgress";
	public static final String SMS_EVENT_IN_PROGRESS = "smsEventInProgress";
	public static final String SYNC_SCHEDULE_RULE = "scheduleRule";
	/**
	 * Null until getAccountPreferences runs. The single-argument getProperty returns null while it
	 * is null, but the two-argument form dereferences it directly.
	 */
	private BundleContext context;
	
	/**
	 * Stores the bundle context and returns the session preferences for the given account
	 * @return the account preferences, or null if they could not be loaded
	 */
	public synchronized Preferences getAccountPreferences(BundleContext context, String accountName) {
	    // store bundleContext
	    this.context = context;
	    
		PreferencesService prefService = (PreferencesService) context
				.getService(PreferencesService.class.getName());
		Preferences prefs = null;
		try {
			// Each account has its own node, named by the prefix plus the account name: account
			// acct1 maps to Session_acct1. getProperty reads the same name.
			prefs = prefService.getPreferences("Session_"
					+ accountName);
			prefs.putString(ACCOUNT_NAME, accountName);
			prefs.store();
		} catch (IOException e) {
			// If fetching fails, prefs stays null. If only store fails, the fetched node is still
			// returned, unsaved.
			e.printStackTrace();
		}
		return prefs;
	}

    public String getProperty(String key, String accountName) {
        // get service
        PreferencesService prefService = (PreferencesService) context
                .getService(PreferencesService.class.getName());
        
        Preferences prefs = null;
        try {
            prefs = prefService.getPreferences("Session_"
                    + accountName);
        } 
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Object value = prefs.getPropertyValue(key);
        return value == null ? null : value.toString();
    }
    
    /*
     * (non-Javadoc)
     * @see com.torsavio.dsp.service.systeminfo.SystemInfo#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String key) {
       // look up the property for the account named by the device phone number
       String result = null;
       if (context != null) {
           String accountName = context.getProperty("phoneNumber");
           result = getProperty(key, accountName);
       }
       return result;
    }
	
}

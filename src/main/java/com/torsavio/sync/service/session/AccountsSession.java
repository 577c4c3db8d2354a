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
	 * Filled on first use by either getter and then shared by every instance, since it is static.
	 */
	static Class preferencesServiceClass=null;

	private BundleContext context;
	
	/**
	 * Stores the bundle context and returns the session preferences for the given account
	 * @return the account preferences, or null if they could not be loaded
	 */
	public synchronized Preferences getAccountPreferences(BundleContext context, String accountName) {
	    // store bundleContext
	    this.context = context;
	    
		// Setting the context here is what lets getProperty(String) work. Before this call that
		// method returns null.
		Class serviceClass;
        if (preferencesServiceClass == null) {
            serviceClass = loadClass("com.torsavio.dsp.service.prefs.PreferencesService");
            preferencesServiceClass = serviceClass;
        }
        else
          serviceClass=preferencesServiceClass;
		PreferencesService prefService = (PreferencesService) context
				.getService(serviceClass.getName());
		Preferences fPrefs = null;
		try {
			// Each account gets its own node named "Session_" plus the account name. A null name
			// gives "Session_null".
			fPrefs = prefService.getPreferences("Session_"
					+ accountName);
			fPrefs.putString(ACCOUNT_NAME, accountName);
			fPrefs.store();
		} catch (IOException e) {
			// If loading succeeds but storing fails, the already loaded preferences are still
			// returned. If loading fails, null is returned.
			e.printStackTrace();
		}
		return fPrefs;
	}

    static Class loadClass (String className) {
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException ex) {
            // This turns the checked ClassNotFoundException into an Error, so a missing
            // preferences service class escapes every caller unchecked.
            throw new NoClassDefFoundError (ex.getMessage ());
        }
    }

    /**
     * Uses the context saved by getAccountPreferences, and reads without writing the account name
     * back.
     */
    public String getProperty(String key, String accountName) {
        // get service
        BundleContext context = this.context;
        Class serviceClass;
        if (preferencesServiceClass == null) {
            serviceClass = loadClass("com.torsavio.dsp.service.prefs.PreferencesService");
            preferencesServiceClass = serviceClass;
        }
        else {
            serviceClass=preferencesServiceClass;
        }
        
        PreferencesService prefService = (PreferencesService) context
                .getService(serviceClass.getName());
        
        Preferences fPrefs = null;
        try {
            fPrefs = prefService.getPreferences("Session_"
                    + accountName);
        } 
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Object value = fPrefs.getPropertyValue(key);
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
           // The account is the one named after the device phone number, the same key as
           // Session.DEVICE_PHONE_NUMBER.
           String accountName = context.getProperty("phoneNumber");
           result = getProperty(key, accountName);
       }
       return result;
    }
	
}

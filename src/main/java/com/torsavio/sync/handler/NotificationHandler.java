/*
 * Turns push messages, alarms and sync events into sync requests and records who started each
 * sync. handleEventInternal routes by topic. C2DM and SMS pushes go to sendSyncPending, or on
 * tablets may become an MDN-change event. An alarm notification must pass isForceSync, or both
 * isManualScheduleRule and isDatabaseChanges, before a scheduled sync is requested. A sync event
 * calls setSessionSyncInitiator. sendSyncPending builds the properties of an
 * "sp/action/clientSync" event from the sync type and, for some types, a name. Device-wide flags
 * come from fPreferences, per-account values from the account preferences.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;

import java.util.Enumeration;
import java.util.Hashtable;

public class NotificationHandler extends AbstractHandler {

    private static final String SYNC_ACCOUNT_NAME = "com.torsavio.android.sync.extra.ACCOUNT_NAME";
    private static final String DEVICE_USER_NAME = "deviceUserName";
    /**
     * Computed in long: 28 days is 2,419,200,000 ms, which is above the int maximum of
     * 2,147,483,647 and would overflow in int arithmetic.
     */
    public static final long FORCE_SYNC_TIME = 28L * 24L * 60L * 60L * 1000L; // 28 days
    private static final String ACTION_KEY = "ACTION";
    private static final String ACT_OOS = "1";
    private static final String ACT_PROP_CHANG = "2";
    private static final String SAS_TYPE_TAG = "TYPE=SAS;";
    public static final String C2DM_ID_ACTION = "com.torsavio.android.sync.service.impl.handler.REFRESH_C2DM_ID";
    private static final String EXTRA_SYNC_TYPE = "com.torsavio.android.sync.extra.SYNC_TYPE";

    /**
     * These types are compared with equals against event properties, so a property matches only if
     * it holds an Integer of the same value.
     */
    private static final Integer EXTRA_SYNC_TYPE_SCHEDULED = new Integer(2);
    private static final Integer EXTRA_SYNC_TYPE_SAS = new Integer(3);
    private static final Integer EXTRA_SYNC_TYPE_SCHEDULED_FORCED = new Integer(4);
    private static final Integer EXTRA_MDN_CHG_TYPE = new Integer(5);

    public NotificationHandler() {
        super(EXTRA_SYNC_TYPE);
    }
   
    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {
       
        if ("sp/broadcast/c2dm".equals(event.getTopic()) || "sp/broadcast/sms".equals(event.getTopic())) {
            System.out.println("-----------Topic :"+event.getTopic());
            // The same tablet flag also decides which name key sendSyncPending uses.
            if (fPreferences.getBoolean("device_tablet_type", false)) {//Tablet case
                String action = (String) event.getPropertyByName(ACTION_KEY);
                String deviceUserName = (String) event.getPropertyByName("DEVICEUSERNAME");

                // An OOS push sends a SAS sync request only when a device user name is present and
                // isProvisioned is true; otherwise it is dropped without any event.
                if (action != null && action.equals(ACT_OOS)) {//OOS scenario
                    if (deviceUserName != null && isProvisioned(deviceUserName)) {
                        sendSyncPending(EXTRA_SYNC_TYPE_SAS, deviceUserName);
                    }
                } else if (action != null && action.equals(ACT_PROP_CHANG)) {//MDN scenario
                    String enablePinManagement = (String) event.getPropertyByName("EnablePinManagement");
                    String newMdn = (String) event.getPropertyByName("NewMdn");

                    // An MDN change goes on as a number-change request with the push's properties,
                    // and only when a new number is present.
                    if (newMdn != null) {
                    	fContext.sendEvent(new Event("sp/action/remoteMdnChange", null, event.getProperties()));
                    }
                }
            } else {//Phone use case
                // The number may be null if it was never stored, and the request then names no
                // account.
                String deviceMdn = fPreferences.getString("phoneNumber", null);
                sendSyncPending(EXTRA_SYNC_TYPE_SAS, deviceMdn);
            }
        } else {
        	String accountName = (String) event.getProperties().get("accountName");
            if ("sp/action/sync".equals(event.getTopic())) {
            	// Sync events record the initiator without any provisioning check.
            	setSessionSyncInitiator(event, accountName);
            } else if (isProvisioned(accountName)) {
                if ("sp/broadcast/alarmNotification".equals(event.getTopic())) {
                    // Only the alarm whose alarmId equals this account name triggers a sync;
                    // alarms for other accounts are ignored.
                    if(accountName != null && accountName.equals(event.getPropertyByName("alarmId"))){
                    	boolean isForceSync = isForceSync(accountName);
                        // A forced sync skips both checks. Otherwise a sync is requested only when
                        // the schedule rule is not "U" and the contacts database has modified
                        // records. Because of short-circuiting, the database is opened only when
                        // the rule is not manual.
                        if (isForceSync || (!isManualScheduleRule(accountName) && isDatabaseChanges(accountName))) 
                            sendSyncPending(isForceSync ? EXTRA_SYNC_TYPE_SCHEDULED_FORCED : EXTRA_SYNC_TYPE_SCHEDULED, accountName);
                    }
                }
            }
        }
    }

    private boolean isRetryDetected() {
        return fPreferences.getBoolean("NeedRetry", false);
    }

    /**
     * Only Boolean.TRUE counts; a missing property or any other value gives false.
     */
    private boolean isRetryOperation(Event event) {
        return Boolean.TRUE.equals(event.getPropertyByName("retryEnabled"));
    }

    private boolean isManualScheduleRule(String accountName) {
        return "U".equals(readFromAccountsPrefs("scheduleRule", accountName));
    }

    private boolean isForceSync(String accountName) {
		// Account preference keys are scanned, and the first lastSuccessfulSyncTime_ key found in
		// enumeration order decides the result. An account with no such key is never forced.
		Enumeration keys = getAccountPreferences(accountName).keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            if (key.startsWith("lastSuccessfulSyncTime_")) {
                // The default is the current time, so an unreadable value gives an elapsed time of
                // zero and no forced sync. Example: a last success 27 days 23 hours ago, plus the
                // one-hour tolerance, reaches exactly 28 days and forces the sync.
                long lastSyncTime = getAccountPreferences(accountName).getLong(key, System.currentTimeMillis());
                // one hour of tolerance added to the elapsed time
                return System.currentTimeMillis() - lastSyncTime + 3600000L >= FORCE_SYNC_TIME;
            }
        }
        return false;
    }

    private void setSessionSyncInitiator(Event event, String accountName) {
        // The SAS type is checked first. Any other event that is neither a retry nor one of the
        // two scheduled types counts as manual, and retries and scheduled types fall to the last
        // branch. The manual branch leaves syncTypeInProgress unchanged.
        if (EXTRA_SYNC_TYPE_SAS.equals(event.getPropertyByName(EXTRA_SYNC_TYPE))) {
        	fLogService.log(800, "NotificationHandler|SMS|SYNC: Sync initiator sms");
            writeIntoAccountsPrefs("smSyncInitiatorID", 3, accountName);
            writeIntoAccountsPrefs("syncTypeInProgress", 3, accountName);
        } else
        if (!isRetryOperation(event) && !EXTRA_SYNC_TYPE_SCHEDULED.equals(event.getPropertyByName(EXTRA_SYNC_TYPE)) && !EXTRA_SYNC_TYPE_SCHEDULED_FORCED.equals(event.getPropertyByName(EXTRA_SYNC_TYPE))) {
        	fLogService.log(800, "NotificationHandler|SYNC: Sync initiator manual");
            writeIntoAccountsPrefs("smSyncInitiatorID", 1, accountName);
        } else {
        	fLogService.log(800, "NotificationHandler|SCHEDULE|SYNC: Sync initiator scheduled");
            writeIntoAccountsPrefs("smSyncInitiatorID", 2, accountName);
            writeIntoAccountsPrefs("syncTypeInProgress", 2, accountName);
        }
    }

    /**
     * The type is always set. A name is added only when it is non-null and the type is SAS (tablet
     * user name or phone account extra) or one of the two scheduled types. With a null name, the
     * event still goes out carrying only the type.
     */
    private void sendSyncPending(Integer eventType, String accountName) {

        Hashtable props = new Hashtable();
        props.put(EXTRA_SYNC_TYPE, eventType);

        if (accountName != null && eventType.equals(EXTRA_SYNC_TYPE_SAS)) {
            if (fPreferences.getBoolean("device_tablet_type", false)) {
                props.put(DEVICE_USER_NAME, accountName);                       //Tablet case
            } else {
                props.put(SYNC_ACCOUNT_NAME, accountName);           //Phone serverinitiated case
            }
        } else if(accountName != null && (eventType.equals(EXTRA_SYNC_TYPE_SCHEDULED) || eventType.equals(EXTRA_SYNC_TYPE_SCHEDULED_FORCED))){
            props.put(SYNC_ACCOUNT_NAME, accountName);
        }
        fContext.sendEvent(new Event("sp/action/clientSync", null, props));
    }

    private boolean isDatabaseChanges(String accountName) throws ConfigurationException, DatabaseException {
        boolean databaseChanged = false;
        
        Database db = null;
        try {
            Configuration config = (Configuration) fContext.getService(Configuration.class.getName());
            // Only the contacts database is checked, so changes in other data classes do not
            // trigger a scheduled sync. The null check in finally covers getDatabase throwing
            // before db is assigned.
            db = config.getDatabaseFactory().getDatabase("contacts", accountName);
            databaseChanged = db.isModifiedRecords();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return databaseChanged;
    }
    

    private boolean isProvisioned(String accountName) {
        // Reads the device-wide phProvisionState preference, which defaults to false when unset.
        return fPreferences.getBoolean("phProvisionState", false);
    }

    private boolean isSyncSMSReceived(Event event) {
        String smsPayload = (String) event.getPropertyByName("smsPayload");
        // True only when the payload contains the "TYPE=SAS;" tag and an smsOriginator property is
        // present.
        return smsPayload != null && smsPayload.indexOf(SAS_TYPE_TAG) != -1 && event.getPropertyByName("smsOriginator") != null;
    }
}

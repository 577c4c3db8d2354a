/*
 * Runs one SyncML synchronization for each start event and sends the outcome back as the event's
 * result; a cancel event stops a sync that is under way. A start event first checks that sync is
 * enabled. If it is not, a retry alarm is set and a failure is reported. Otherwise
 * initSyncSettings builds SyncSettings from the event and from preferences, a ClientCore runs
 * synchronize behind a progress listener that can be cancelled, and the SDK result code is turned
 * into a success, cancel or failure response event. Instance fields carry state from the settings
 * step to the result tables, and each start event overwrites them.
 */
package com.torsavio.sync.service.sync;

import com.torsavio.android.sync.alarm.AlarmEvent;
import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.core.ClientCore;
import com.torsavio.syncml.sdk.core.ClientCoreImpl;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.core.SyncResult;
import com.torsavio.syncml.sdk.core.SyncSettings;
import com.torsavio.syncml.sdk.http.HttpException;

import java.util.Date;
import java.util.Hashtable;

 /**
  * The superclass gets the response topic. Every result this handler builds is an Event on that
  * topic, attached to the incoming start event with setResult.
  */
 public class SyncManager extends AbstractHandler
 {

 	/**
 	 * Stored under "id" in every result table, so a caller can match a response to its request.
 	 */
 	private Object fUniqueToken;
 	/**
 	 * The start and cancel topics are the class name plus a suffix. handleEventInternal compares
 	 * the incoming topic against them.
 	 */
 	public static final String SM_EVENT_START_SYNC = SyncManager.class.getName() + "/req";
 	public static final String SM_EVENT_CANCEL_SYNC = SyncManager.class.getName() + "/cancel";
 	public static final String SM_EVENT_SYNC_RESPONSE = SyncManager.class.getName() + "/resp";
 	public static final String SM_SYNC_PROGRESS_LISTENER = "smSyncProgressListener";
 	/**
 	 * The conflict, last-error, data-class and initiator keys are read from fPreferences in
 	 * initSyncSettings. They are then echoed under the same names in the success and cancel result
 	 * table.
 	 */
 	public static final String SM_CONFLICT_RESOLUTION = "smConflictRes";
 	public static final String SM_LAST_SYNC_ERROR = "smLastSyncError";
 	public static final String SM_SYNC_MODE = "smSyncMode";
 	public static final String SM_DATA_CLASSES = "smDataClasses";
 	public static final String SM_SYNC_INITIATOR_ID = "smSyncInitiatorID";
 	public static final String SM_SYNC_BOX_URL = "smSyncBoxUrl";

 	/* Filtering on */
 	public static final String SM_FILTERING_ON = "smFilteringOn";
 	public static final String SM_FORCE_SEND_DEVINFO = "smForceSendDevinfo";

 	/**
 	 * getERPCode maps this marker to 402. setSyncInitialStatus puts it in fLastSyncError just
 	 * before synchronize, and the real result code replaces it once synchronize returns.
 	 */
 	private static final int SYNC_CANCELLED_BY_DEVICE = 102;

 	/**
 	 * A new instance is created for each start event. It stays null until the first start, so a
 	 * cancel that arrives earlier is ignored.
 	 */
 	private ProgressListnerInterrupter fPLInterrupter;
 	/**
 	 * Read from account preferences while the settings are built. After synchronize returns it is
 	 * set to 200, and that value is what the result table reports.
 	 */
 	private int fSyncMode;
 	private int fLastSyncError;
 	private int fConflictResolution;
 	private int fSyncInitiator;
 	private int fDataClasses;
 	private boolean fFilteringOn;
 	private String fSyncBoxDirectUrl;
 	/**
 	 * Minutes until the server allows a retry. setRetryInterval sets it, and the next call to
 	 * getErrorResultProperties(int, Exception) reports it and resets it to 0.
 	 */
 	private int fDiff;

 	public SyncManager()
 	{
 		super(SM_EVENT_SYNC_RESPONSE);
 	}

 	@Override
 	protected void handleEventInternal(Event event, ServiceReference caller) throws Exception
 	{
 		Object token = event.getPropertyByName("id");

 		if (SM_EVENT_START_SYNC.equals(event.getTopic()))
 		{
 			// Hashtable rejects null values, and the token is put into every result table, so a
 			// fresh object stands in when the event has no id. A cancel keeps the running sync's.
 			fUniqueToken = (token != null) ? token : new Object();
 			executeSync(event);
 		}
 		else if (SM_EVENT_CANCEL_SYNC.equals(event.getTopic()) && fPLInterrupter != null)
 		{
 			// This only raises a flag. The running sync stops at its next progress callback, when
 			// the interrupter throws.
 			fPLInterrupter.cancel();
 		}
 	}

 	/**
 	 * Every normal outcome is placed on the start event as its result. Exceptions are not caught
 	 * here, so a SyncplatformServiceException for missing settings reaches the caller.
 	 */
 	private void executeSync(Event startSyncEvent) throws Exception
 	{
 		String accountName = (String) startSyncEvent.getProperties().get("accountName");

 		// Defaults to true when the flag has never been stored.
 		boolean isSyncEnabled = fPreferences.getBoolean("isSyncEnabled", true);

 		if (!isSyncEnabled)
 		{
 			boolean forcefullSync = false;
 			if (startSyncEvent.getProperties().containsKey("FORCEFULL_SYNC"))
 			{
 				// A FORCEFULL_SYNC property that is absent counts as false. The value must be a
 				// Boolean.
 				forcefullSync = ((Boolean) startSyncEvent.getProperties().get("FORCEFULL_SYNC")).booleanValue();
 			}
 			if (forcefullSync == false)
 			{
 				System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm : 10 mins ");
 				// 600000 ms is ten minutes from now. A forced sync gets no alarm, but it is still
 				// reported as a failure with the retry flag.
 				AlarmEvent alarmEvent = new AlarmEvent(System.currentTimeMillis() + 600000L, 0L, accountName); // 10mins
 				setAlarm(alarmEvent, accountName);
 			}
 			setFailEventResult(startSyncEvent, ErrorCodes.SYNC_TEMPORARILY_DISABLED, "");
 			startSyncEvent.getResult().getProperties().put("failure.retry", Boolean.TRUE);
 		}
 		else
 		{
 			// Settings are built before the core because the core takes them in its constructor.
 			// The listener must be set before synchronize, or cancel events would not reach this
 			// run.
 			Configuration configuration = (Configuration) fContext.getService(Configuration.class.getName());
 			SyncSettings settings = initSyncSettings(startSyncEvent);
 			ClientCore core = getSyncClientCore(configuration, settings, accountName);
 			ProgressListener pListener = getProgressListener(startSyncEvent);
 			core.setProgressListener(pListener);
 			// This has to come after initSyncSettings, which reloads fLastSyncError from
 			// preferences and uses it for the error report.
 			setSyncInitialStatus();
 			SyncResult result = core.synchronize(accountName);
 			fLastSyncError = result.getCode();
 			fSyncBoxDirectUrl = result.getUrl();
 			fSyncMode = 200;

 			// Only code 0 and code 20 reach the success result after the switch. Every other code
 			// returns early with a cancel or failure result.
 			switch (result.getCode())
 			{
 				case 0:
 				{
 					break;
 				}
 				case 1:
 				{
 					fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: sync cancelled");
 					// A cancel reports the full state table, the same one success uses, not an
 					// error table.
 					setEventResult(startSyncEvent, Event.RESULT_CANCELLED, getResultProperties());
 					return;
 				}
 				case 2:
 				{
 					String message = result.getException().getMessage();
 					// Codes 2 and 17 are both reported as unauthorized through the account
 					// overload. That table holds accountName but never the box URL or a retry
 					// time.
 					setFailEventResult(startSyncEvent, ErrorCodes.SYNC_UNAUTHORIZED_ERROR, message, accountName);
 					return;
 				}
 				case 3:
 				{
 					// The exception object itself is passed, so its detail goes into the
 					// SyncplatformServiceException.
 					setFailEventResult(startSyncEvent, ErrorCodes.COMMUNICATION_ERROR, result.getException());
 					return;
 				}
 				case 5:
 				{
 					setFailEventResult(startSyncEvent, ErrorCodes.CONFIGURATION_ERROR, result.getException().getMessage());
 					return;
 				}
 				case 7:
 				{
 					setFailEventResult(startSyncEvent, ErrorCodes.DATABASE_ERROR, result.getException().getMessage());
 					return;
 				}
 				case 8:
 				{
 					setFailEventResult(startSyncEvent, ErrorCodes.SERVER_BUSY_ERROR, result.getException().getMessage());
 					return;
 				}
 				case 12:
 				{
 					setFailEventResult(startSyncEvent, ErrorCodes.UPDATE_REQUIRED, result.getException().getMessage());
 					return;
 				}
 				case 17:
 				{
 					String message = result.getException().getMessage();
 					setFailEventResult(startSyncEvent, ErrorCodes.SYNC_UNAUTHORIZED_ERROR, message, accountName);
 					return;
 				}
 				case 18:
 				{
 					setFailEventResult(startSyncEvent, ErrorCodes.SERVER_FORBIDDEN_ERROR, result.getException().getMessage());
 					return;
 				}
 				case 19:
 				{
 					// For example, with "Retry-After: 120" an alarm is set two minutes ahead and
 					// fDiff becomes 2. The result then carries 2 and the retry flag.
 					setRetryInterval(accountName, startSyncEvent, result);
 					// the failure result reports fDiff and resets it, so it is read first
 					boolean retry = fDiff > 0;
 					setFailEventResult(startSyncEvent, ErrorCodes.SERVER_UNAVAILABLE_ERROR, result.getException().getMessage());
 					if (retry)
 					{
 						startSyncEvent.getResult().getProperties().put("failure.retry", Boolean.TRUE);
 					}
 					return;
 				}
 				case 20:
 				{
 					// A code-20 result updates the stored URL and is then reported as a success.
 					updateSyncUrlSettings(result);
 					break;
 				}
 				default:
 				{
 					// This generic text is used only when the result has no exception.
 					String errorMessage = "Sync process failed, error code: " + result.getCode();

 					Exception exception = result.getException();
 					if (exception != null)
 					{
 						errorMessage = exception.getMessage();
 					}

 					setFailEventResult(startSyncEvent, ErrorCodes.UNKNOWN_ERROR, errorMessage);
 					return;
 				}
 			}
 			fLogService.log(Integer.MIN_VALUE, "SyncManager|SYNC: sync success");
 			setEventResult(startSyncEvent, Event.RESULT_SUCCEEDED, getResultProperties());
 		}
 	}

 	/**
 	 * A manual (forced) sync returns before any alarm is set. A header value that is a Date gives
 	 * the delay until that time. A string value is read as seconds. If the value is missing, not
 	 * positive or not a number, fDiff is left unchanged.
 	 */
 	private void setRetryInterval(String accountName, Event startSyncEvent, SyncResult result)
 	{
 		System.err.println("cfsss.SyncManager.setRetryInterval");
 		if (startSyncEvent.getProperties().containsKey("FORCEFULL_SYNC"))
 		{
 			boolean isForcefull = ((Boolean) startSyncEvent.getProperties().get("FORCEFULL_SYNC")).booleanValue();
 			if (isForcefull)
 			{
 				System.out.println("Manual Sync -- Not going to retry");
 				return;
 			}
 		}

 		String headerKey = "Retry-After".toLowerCase();
 		Object value = ((HttpException) result.getException()).getHeader(headerKey);
 		System.err.println("cfsss.SyncManager.setRetryInterval, value: " + value + ", " + (value != null ? value.getClass() : null));
 		if (value instanceof Date)
 		{
 			Date now = new Date();
 			Date date = (Date) value;
 			long diffInMilli = date.getTime() - now.getTime();
 			if (diffInMilli > 0)
 			{
 				System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm, 1: " + diffInMilli);
 				AlarmEvent alarmEvent = new AlarmEvent(System.currentTimeMillis() + diffInMilli, 0L, accountName);
 				setAlarm(alarmEvent, accountName);
 				// Float division before the ceiling rounds up partial minutes. For example, 90000
 				// ms gives 90000/1000/60 = 1.5, which rounds up to 2.
 				fDiff = (int) Math.ceil(diffInMilli / 1000.0f / 60.0f);
 			}
 		}
 		else
 		{
 			String retryAfter = (String) value;
 			if (retryAfter != null)
 			{
 				try
 				{
 					// in seconds
 					int retryInterval = Integer.parseInt(retryAfter);
 					// A zero or negative value sets no alarm, so no retry time is reported.
 					if (retryInterval > 0)
 					{
 						System.err.println("cfsss.SyncManager.setRetryInterval, setting Alarm, 2: " + retryInterval);
 						AlarmEvent alarmEvent = new AlarmEvent(System.currentTimeMillis() + retryInterval * 1000, 0L, accountName);
 						setAlarm(alarmEvent, accountName);
 						// For example, 30 seconds gives ceil(0.5) = 1 minute, and 120 seconds
 						// gives 2.
 						fDiff = (int) Math.ceil(retryInterval / 60.0f);
 					}
 				}
 				catch (NumberFormatException ne)
 				{
 					ne.printStackTrace();
 				}
 			}
 		}
 	}

 	/**
 	 * Nothing happens, and no preference is written, when the AlarmManager service or the event is
 	 * null.
 	 */
 	private void setAlarm(AlarmEvent event, String accountName)
 	{
 		AlarmManager manager = (AlarmManager) fContext.getService(AlarmManager.class.getName());
 		if (manager != null && event != null)
 		{
 			fPreferences.putBoolean("NeedRetry", true);
 			// The alarm is removed before it is added again. The registered time saved to
 			// preferences is the alarm's start time.
 			manager.removeAlarm(accountName, event);

 			fPreferences.putLong("RetryHandler/registeredAlarmTime", event.getInitialDate().getTime());
 			manager.addAlarm(accountName, event);
 		}
 	}

 	/**
 	 * Reads the Location header from the result's exception and cuts off everything from the
 	 * tablet marker onward. For example, "path?e=tablet" becomes "path". It then asks the settings
 	 * service to store the result as the new connection URL.
 	 */
 	private void updateSyncUrlSettings(SyncResult result)
 	{
 		Hashtable properties = new Hashtable();
 		String syncUrl = ((HttpException) result.getException()).getHeader("Location".toLowerCase()).toString();
 		if (syncUrl != null)
 		{
 			// This marker is the one initSyncSettings appends in tablet mode. Removing it keeps
 			// the stored URL from getting the suffix twice.
 			int temp = syncUrl.indexOf("?e=tablet");
 			if (temp != -1)
 			{
 				syncUrl = syncUrl.substring(0, temp);
 			}
 		}
 		properties.put("sm_connection_url", syncUrl);
 		Event event = new Event("sp/action/applySettings", null, properties);
 		fContext.sendEvent(event);
 		event.getResult();
 	}

 	/**
 	 * A blank message counts as missing here. The account overload below replaces only null. This
 	 * overload and the F1Exception one go through the table that reports fDiff and then clears it.
 	 */
 	private void setFailEventResult(Event event, int resultCode, String message)
 	{
 		if (message == null || message.trim().length() == 0)
 		{
 			message = "no error message";
 		}

 		setEventResult(event, Event.RESULT_FAILED, getErrorResultProperties(resultCode, new SyncplatformServiceException(resultCode, message)));
 	}

 	private void setFailEventResult(Event event, int resultCode, String message, String accountName)
 	{
 		if (message == null)
 		{
 			message = "no error message";
 		}

 		setEventResult(event, Event.RESULT_FAILED, getErrorResultProperties(resultCode, new SyncplatformServiceException(resultCode, message), accountName));
 	}

 	/**
 	 * Keeps the SDK exception's detail and the exception itself as the cause data of the wrapping
 	 * exception.
 	 */
 	private void setFailEventResult(Event event, int resultCode, F1Exception message)
 	{
 		setEventResult(event, Event.RESULT_FAILED,
 						getErrorResultProperties(resultCode, new SyncplatformServiceException(resultCode, message.getMessage(), message.getExceptionDetail(), message)));
 	}

 	/**
 	 * This method is not private, so a subclass in the same package can override it to supply a
 	 * different ClientCore.
 	 */
 	ClientCore getSyncClientCore(Configuration configuration, SyncSettings settings, String accountName)
 	{
 		return new ClientCoreImpl(configuration, settings, accountName);
 	}

 	/**
 	 * The caller's listener may be null, and the interrupter then only checks for cancellation.
 	 * Storing the interrupter in a field is what lets a later cancel event reach this run.
 	 */
 	private ProgressListener getProgressListener(Event event)
 	{
 		ProgressListener progressListener = (ProgressListener) event.getPropertyByName("syncProgressListener");
 		fPLInterrupter = new ProgressListnerInterrupter(progressListener);
 		return fPLInterrupter;
 	}

 	private void setSyncInitialStatus()
 	{
 		// An earlier error code is left in place. Only a clean state (0) gets the in-progress
 		// marker.
 		if (fLastSyncError == 0)
 		{
 			fLastSyncError = SYNC_CANCELLED_BY_DEVICE;
 		}
 	}

 	/**
 	 * A property on the event wins over the stored preference. The result is null when neither has
 	 * a value.
 	 */
 	private String getPropertyValue(Event event, String property)
 	{
 		String value = (String) event.getPropertyByName(property);
 		if (value == null)
 		{
 			value = fPreferences.getString(property, null);
 		}
 		return value;
 	}

 	/**
 	 * Fails fast with PARAMETERS_MISSING_ERROR before anything is built. Phone mode takes the URL
 	 * from the event or preferences and uses the auth credentials. Tablet mode takes the URL only
 	 * from preferences, appends the tablet marker, uses the device credentials and endpoint ID,
 	 * and falls back to authPasswd when there is no device password.
 	 */
 	private SyncSettings initSyncSettings(Event syncReqEvent) throws SyncplatformServiceException
 	{
 		if (!isMandatorySettingsAvailable(syncReqEvent))
 		{
 			throw new SyncplatformServiceException(ErrorCodes.PARAMETERS_MISSING_ERROR, "SyncManager required settings missing.");
 		}

 		SyncSettings syncSettings = new SyncSettings();
 		String boxUrl;
 		String accountName = (String) syncReqEvent.getProperties().get("accountName");

 		boolean type = fPreferences.getBoolean("device_tablet_type", false);
 		if (!type)
 		{
 			boxUrl = getPropertyValue(syncReqEvent, "sm_connection_url");
 			syncSettings.setUrl(boxUrl);
 			String username = readFromAccountsPrefs("authUsername", accountName);
 			syncSettings.setUser(username);

 			String passwd = readFromAccountsPrefs("authPasswd", accountName);
 			syncSettings.setPassword(passwd);
 		}
 		else
 		{
 			boxUrl = fPreferences.getString("sm_connection_url", null);
 			boxUrl = boxUrl + "?e=tablet";
 			syncSettings.setUrl(boxUrl);
 			String userName = readFromAccountsPrefs("deviceUserName", accountName);
 			syncSettings.setUser(userName);
 			String passwd = readFromAccountsPrefs("devicePassword", accountName);
 			syncSettings.setPassword(passwd);
 			String endpointId = fPreferences.getString("device_id", null);
 			syncSettings.setEndPointID(endpointId);
 			if (syncSettings.getPassword() == null)
 			{
 				passwd = readFromAccountsPrefs("authPasswd", accountName);
 				syncSettings.setPassword(passwd);
 			}
 		}

 		// This is a one-shot flag. It is removed once used, so only the next sync sends device
 		// info.
 		boolean forceSendDevinfo = fPreferences.getBoolean(SM_FORCE_SEND_DEVINFO, false);
 		if (forceSendDevinfo)
 		{
 			fPreferences.remove(SM_FORCE_SEND_DEVINFO);
 			syncSettings.forceSendingDevinfo();
 		}

 		// The SDK defaults stay in place for any of these three network keys that are not stored.
 		if (fPreferences.containsProperty("network_retries_count_int"))
 		{
 			int networkRetries = fPreferences.getInt("network_retries_count_int", 0);

 			syncSettings.setNetworkRetries(networkRetries);
 		}
 		if (fPreferences.containsProperty("network_retry_delay_int"))
 		{
 			int networkRetryDelay = fPreferences.getInt("network_retry_delay_int", 0);

 			syncSettings.setNetworkRetryDelay(networkRetryDelay);
 		}
 		if (fPreferences.containsProperty("network_timeout_int"))
 		{
 			int connTimeout = fPreferences.getInt("network_timeout_int", 0);

 			syncSettings.setConnectionTimeout(connTimeout);
 		}

 		// The initiator and conflict-resolution values both default to 1 when they are not stored.
 		fSyncInitiator = fPreferences.getInt(SM_SYNC_INITIATOR_ID, 1);
 		syncSettings.setSirp(new SyncSettings.InfoSIRP(fSyncInitiator));

 		fConflictResolution = fPreferences.getInt(SM_CONFLICT_RESOLUTION, 1);
 		syncSettings.setConflictRes(fConflictResolution);

 		// Error code of the previous sync, 0 if there was none.
 		fLastSyncError = fPreferences.getInt(SM_LAST_SYNC_ERROR, 0);

 		// All the data classes to be synchronized are in a bit mask.
 		fDataClasses = fPreferences.getInt(SM_DATA_CLASSES, 1);

 		// Synchronization mode stored for this account.
 		fSyncMode = readIntFromAccountsPrefs(SM_SYNC_MODE, 201, accountName);

 		// Tells if Filters should be used.
 		fFilteringOn = fPreferences.getBoolean(SM_FILTERING_ON, false);

 		// Report the previous sync error.
 		if (fLastSyncError != 0)
 			syncSettings.setErp(new SyncSettings.InfoERP(getERPCode(), fLastSyncError));

 		// Bit 1 is contacts, bit 2 is calendar and bit 4 is tasks. With a mask of 7, all three are
 		// synced and the calendar uses "CALENDAR". With a mask of 2, only the calendar is synced,
 		// as "CALENDAR_ONLY". With filtering on, the short names CON and CAL are used instead, and
 		// the tasks name never changes.
 		if ((fDataClasses & 1) != 0)
 		{
 			syncSettings.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "contacts",
 						fFilteringOn ? "CON" : "CONTACTS"));
 		}

 		if ((fDataClasses & 2) != 0)
 		{
 			syncSettings.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "calendar", fFilteringOn ? "CAL"
 						: (fDataClasses & 4) != 0 ? "CALENDAR" : "CALENDAR_ONLY"));
 		}

 		if ((fDataClasses & 4) != 0)
 		{
 			syncSettings.addDataclass(new SyncSettings.SyncDataclass(fSyncMode, "tasks", "TASKS"));
 		}

 		// These protocol values are the same for every sync.
 		syncSettings.setVersion(2);
 		syncSettings.setEncoding("application/vnd.syncml+wbxml");
 		syncSettings.setPingTimeout(180);

 		// Enable the async database.
 		syncSettings.enableAsyncDatabase();
 		return syncSettings;

 	}

 	/**
 	 * In phone mode, the URL may come from preferences or from the event, the user name must be in
 	 * account preferences, and the password may be in account preferences or on the event.
 	 */
 	private boolean isMandatorySettingsAvailable(Event syncReqEvent)
 	{
 		boolean available = false;
 		String accountName = (String) syncReqEvent.getProperties().get("accountName");

 		boolean type = fPreferences.getBoolean("device_tablet_type", false);
 		if (!type)
 		{
 			available = (fPreferences.containsProperty("sm_connection_url")
 						|| syncReqEvent.getPropertyByName("sm_connection_url") != null)
 						&& accountPreferencesContainsKey("authUsername", accountName)
 						&& (accountPreferencesContainsKey("authPasswd", accountName)
 						|| syncReqEvent.getPropertyByName("authPasswd") != null);
 		}
 		else
 		{
 			// A devicePassword property on the event stands in for the stored one only; the stored
 			// URL and user name are needed either way.
 			available = fPreferences.containsProperty("sm_connection_url") && accountPreferencesContainsKey("deviceUserName", accountName)
 						&& (accountPreferencesContainsKey("devicePassword", accountName)
 						|| syncReqEvent.getPropertyByName("devicePassword") != null);
 		}
 		return available;
 	}

 	/**
 	 * The status (succeeded, cancelled or failed) goes on the response event, not into the
 	 * properties table.
 	 */
 	private void setEventResult(Event caller, int status, Hashtable properties)
 	{
 		caller.setResult(new Event(SM_EVENT_SYNC_RESPONSE, null, properties, status));
 	}

 	/**
 	 * Used for both success and cancel. The box URL is added only when the last result supplied
 	 * one, because Hashtable rejects null values.
 	 */
 	private Hashtable getResultProperties()
 	{
 		Hashtable properties = new Hashtable();
 		properties.put("id", fUniqueToken);
 		properties.put(SM_SYNC_INITIATOR_ID, new Integer(fSyncInitiator));
 		properties.put(SM_CONFLICT_RESOLUTION, new Integer(fConflictResolution));
 		properties.put(SM_DATA_CLASSES, new Integer(fDataClasses));
 		properties.put(SM_LAST_SYNC_ERROR, new Integer(fLastSyncError));
 		properties.put(SM_SYNC_MODE, new Integer(fSyncMode));
 		if (fSyncBoxDirectUrl != null)
 		{
 			properties.put(SM_SYNC_BOX_URL, fSyncBoxDirectUrl);
 		}

 		return properties;
 	}

 	/**
 	 * This is the base error table: the request token, the result code and, when known, the box
 	 * URL.
 	 */
 	private Hashtable getErrorResultProperties(int resultCode)
 	{
 		Hashtable properties = new Hashtable();
 		properties.put("id", fUniqueToken);
 		properties.put("resultCode", new Integer(resultCode));
 		if (fSyncBoxDirectUrl != null)
 		{
 			properties.put(SM_SYNC_BOX_URL, fSyncBoxDirectUrl);
 		}
 		return properties;
 	}

 	/**
 	 * Reading fDiff and resetting it here means a retry time is reported once only, on the first
 	 * failure after it was set.
 	 */
 	private Hashtable getErrorResultProperties(int resultCode, Exception exception)
 	{
 		Hashtable properties = getErrorResultProperties(resultCode);
 		properties.put("exception", exception);
 		if (fDiff > 0)
 		{
 			properties.put(Event.RETRY_AFTER_TIME, new Integer(fDiff));
 			fDiff = 0;
 		}

 		return properties;
 	}

 	/**
 	 * Unlike the overload without an account, this one leaves fDiff untouched and never adds the
 	 * box URL.
 	 */
 	private Hashtable getErrorResultProperties(int resultCode, Exception exception, String account)
 	{
 		Hashtable properties = getErrorResultProperties(resultCode, account);
 		properties.put("exception", exception);
 		return properties;
 	}

 	private Hashtable getErrorResultProperties(int resultCode, String account)
 	{
 		Hashtable properties = new Hashtable();
 		properties.put("id", fUniqueToken);
 		properties.put("resultCode", new Integer(resultCode));
 		properties.put("accountName", account);
 		return properties;
 	}

 	/**
 	 * Maps the previous sync error to the code reported with it. For example, 3 gives 404, the
 	 * in-progress marker 102 gives 402, and a code not listed, such as 5, gives 403.
 	 */
 	private int getERPCode()
 	{
 		int erpCode;
 		switch (fLastSyncError)
 		{
 			case 2 :
 			case 4 :
 			case 6 :
 			case 8 :
 			case 10 :
 			case 11 :
 			case 12 :
 			case 17 :
 			case 18 :
 				erpCode = 407;
 				break;
 			case 1 :
 				erpCode = 401;
 				break;
 			case 3 :
 				erpCode = 404;
 				break;
 			case SYNC_CANCELLED_BY_DEVICE :
 				erpCode = 402;
 				break;
 			default :
 				erpCode = 403;
 		}

 		return erpCode;
 	}

 	/**
 	 * Wraps the caller's listener. Each callback first checks the cancel flag, so once cancel is
 	 * called, the next callback throws OperationCancelledException into the SDK's sync instead of
 	 * forwarding.
 	 */
 	private class ProgressListnerInterrupter implements com.torsavio.syncml.sdk.core.ProgressListener
 	{

 		private ProgressListener fProgressListner;
 		/**
 		 * Declared volatile so that a cancel raised on one thread is seen by callbacks running on
 		 * another.
 		 */
 		private volatile boolean fIsCanceled = false;

 		public ProgressListnerInterrupter(ProgressListener listener)
 		{
 			fProgressListner = listener;
 		}

 		public void cancel()
 		{
 			fIsCanceled = true;
 		}

 		private void checkCanceled() throws OperationCancelledException
 		{
 			if (fIsCanceled)
 			{
 				throw new OperationCancelledException();
 			}
 		}

 		/**
 		 * Every callback follows the same order: check for cancel first, then forward only if a
 		 * wrapped listener exists.
 		 */
 		public void communicating() throws OperationCancelledException
 		{
 			checkCanceled();
 			if (fProgressListner != null)
 			{
 				fProgressListner.communicating();
 			}
 		}

 		public void receivedChangesEstimation(String contextName, int totalChanges, int adds, int deletes, int moves, int replaces) throws OperationCancelledException
 		{
 			checkCanceled();
 			if (fProgressListner != null)
 			{
 				fProgressListner.receivedChangesEstimation(contextName, totalChanges, adds, deletes, moves, replaces);
 			}
 		}

 		public void receivingItem(String contextName, String luid, int change) throws OperationCancelledException
 		{
 			checkCanceled();
 			if (fProgressListner != null)
 			{
 				fProgressListner.receivingItem(contextName, luid, change);
 			}
 		}

 		public void sendingItem(String contextName, String luid, int change) throws OperationCancelledException
 		{
 			checkCanceled();
 			if (fProgressListner != null)
 			{
 				fProgressListner.sendingItem(contextName, luid, change);
 			}
 		}

 		/**
 		 * A cancel raised between two callbacks takes effect here at the latest, when the next
 		 * state change comes in.
 		 */
 		public void stateChanged(int progress) throws OperationCancelledException
 		{
 			checkCanceled();
 			if (fProgressListner != null)
 			{
 				fProgressListner.stateChanged(progress);
 			}
 		}

 	}
 }

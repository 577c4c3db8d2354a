/*
 * Routes sync-service events by topic to the sync manager, the AM and WSG services, Android
 * broadcasts and the session preferences. handleEventInternal reads the topic, the Android Context
 * and the account name once, and then runs one branch. A branch either sends a new Event and
 * copies its result back into the incoming event, or broadcasts an Intent limited to this package.
 * The update check turns a positive server status into result properties or a thrown exception,
 * depending on the topic. A number change writes the new number to the shared preferences before
 * it sends the settings and session events, so the handlers of those events read the new value.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.action.Actions;
import com.torsavio.sync.handler.AbstractAMHandler;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.sync.SyncManager;
import com.torsavio.sync.service.wsg.WsgService;

import java.util.Hashtable;

/**
 * The operations of the sync service that reach a server, the other services or the client:
 * the sync (run by SyncManager), the update check, cancel, the client's sync requests, alarms,
 * remote number changes and the WSG account operations.
 */
public class ServiceOperationsHandler extends AbstractAMHandler {
	private static final String EXTRA_SYNC_TYPE = "com.torsavio.android.sync.extra.SYNC_TYPE";
	private static final String EXTRA_ACCOUNT_NAME = "com.torsavio.android.sync.extra.ACCOUNT_NAME";
	private static final String ACTION_SYNC_PENDING = "com.torsavio.android.sync.notifications.ACTION_SYNC_PENDING";
	private static final String ACTION_RETRY_PENDING = "com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING";
	/**
	 * Task id passed to runAMOperationForResult for both the update check topic and the update
	 * topic.
	 */
	private static final int AM_TASK_UPDATES_CHECK = 1;

	public ServiceOperationsHandler() {
		// Passes null where SettingsHandler passes a completion action topic to the same
		// superclass constructor.
		super(null);
	}

	protected void handleEventInternal(Event event, ServiceReference reference)
			throws Exception {
		String topic = event.getTopic();
		// Fetched for every topic, although only the client sync request and alarm branches use
		// it.
		Context context = (Context) fContext.getService(Context.class.getName());
		// The alarm branch keys on this value, and the remote number change branch reads its own
		// property instead.
		String accountName = (String) event.getPropertyByName(Actions.PARAM_ACCOUNT_NAME);

		if (Actions.ACTION_SYNCHRONIZE.equals(topic)) {
			// The incoming properties are passed on unchanged, and the start event's result
			// replaces this event's result, so the caller sees the sync outcome.
			Event start = new Event(SyncManager.SM_EVENT_START_SYNC, null, event.getProperties());
			fContext.sendEvent(start);
			event.setResult(start.getResult());
		} else if (Actions.ACTION_CHECK_FOR_UPDATE.equals(topic) || Actions.ACTION_UPDATE.equals(topic)) {
			// Both topics run the same AM task, and the returned table is read only when the
			// event's result reports success, so a failed run keeps the result it already had.
			Hashtable result = runAMOperationForResult(event, AM_TASK_UPDATES_CHECK, event.getProperties());
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				checkAmResultNotNull(result);
				Integer status = (Integer) result.get("status");
				// A missing or zero status means nothing to do. Any positive value, such as 2,
				// builds a table with failure.status=2, plus failure.updUrl when the server sent
				// one.
				if (status != null && status.intValue() > 0) {
					Hashtable failure = new Hashtable();
					failure.put("failure.status", status);
					if (result.get("updUrl") != null) {
						failure.put("failure.updUrl", result.get("updUrl"));
					}
					if (Actions.ACTION_UPDATE.equals(topic)) {
						// the update itself is fetched from the URL: hand it on
						event.getResult().getProperties().putAll(failure);
					} else {
						// For a plain check, the positive status comes out as an UPDATE_REQUIRED
						// exception that carries the failure table as its properties.
						SyncplatformServiceException offered = new SyncplatformServiceException(ErrorCodes.UPDATE_REQUIRED,
								"Software update available");
						offered.setExceptionProperties(failure);
						throw offered;
					}
				}
			}
		} else if (Actions.ACTION_CANCEL.equals(topic)) {
			// Cancel goes out to the sync manager and both transaction services, and no result is
			// copied back into this event.
			fContext.sendEvent(new Event(SyncManager.SM_EVENT_CANCEL_SYNC, null, new Hashtable()));
			fContext.sendEvent(new Event(WsgService.WSG_EVENT_TRANSACTIONS_CANCEL, null, new Hashtable()));
			fContext.sendEvent(new Event(AmService.AM_EVENT_TRANSACTIONS_CANCEL, null, new Hashtable()));
		} else if (Actions.ACTION_REQUEST_CLIENT_SYNC.equals(topic)) {
			Intent pending = new Intent(ACTION_SYNC_PENDING);
			pending.setPackage(context.getPackageName());
			// The sync type is required: when it is missing, unboxing the null Integer throws a
			// NullPointerException.
			pending.putExtra(EXTRA_SYNC_TYPE, ((Integer) event.getPropertyByName(EXTRA_SYNC_TYPE)).intValue());
			String syncAccount = (String) event.getPropertyByName(EXTRA_ACCOUNT_NAME);
			String deviceUserName = (String) event.getPropertyByName(AccountsSession.DEVICE_USER_NAME);
			// An explicit account name wins. Only without one is the device user name looked up in
			// the mappings table. If neither gives a value, the broadcast goes out without an
			// account extra.
			if (syncAccount == null && deviceUserName != null) {
				syncAccount = getMdnOfDeviceUser(context, deviceUserName);
			}
			if (syncAccount != null) {
				pending.putExtra(EXTRA_ACCOUNT_NAME, syncAccount);
			}
			context.sendBroadcast(pending);
		} else if (Actions.ACTION_ALARM_RECEIVED.equals(topic)) {
			// An alarm event without an account name is taken as the restart case, and all alarms
			// are restored.
			if (accountName == null) {
				// the device started again: its alarms are gone
				((AlarmManager) fContext.getService(AlarmManager.class.getName())).restoreAlarms();
			} else if (fPreferences.getBoolean("NeedRetry", false)) {
				// While the NeedRetry preference is true, the alarm becomes a retry-pending
				// broadcast instead of an alarm notification event.
				Intent retry = new Intent(ACTION_RETRY_PENDING);
				retry.setPackage(context.getPackageName());
				retry.putExtra(Actions.PARAM_RETRY_PENDING_ACCOUNT_NAME, accountName);
				context.sendBroadcast(retry);
			} else {
				Hashtable props = new Hashtable();
				props.put(Actions.PARAM_ACCOUNT_NAME, accountName);
				// The alarm id is the account name itself.
				props.put(Actions.PARAM_ALARM_ID, accountName);
				fContext.sendEvent(new Event(Actions.ACTION_ALARM_NOTIFICATION, null, props));
			}
		} else if (Actions.ACTION_REMOTE_MDN_CHANGE.equals(topic)) {
			String oldNumber = fPreferences.getString("phoneNumber", null);
			String newNumber = (String) event.getPropertyByName(Actions.PARAM_REMOTE_NEW_MDN);
			// A missing number, or one equal to the stored number, changes nothing. Otherwise the
			// new number is stored first, then the settings handler gets the old number as the
			// account to move, and the session is stored.
			if (newNumber != null && !newNumber.equals(oldNumber)) {
				fPreferences.putString("phoneNumber", newNumber);
				Hashtable props = new Hashtable();
				props.put(Actions.PARAM_ACCOUNT_NAME, oldNumber);
				fContext.sendEvent(new Event(Actions.ACTION_UPDATE_SETTINGS_MDN, null, props));
				fContext.sendEvent(new Event(Actions.SESSION_EVENT_STORE, null, new Hashtable()));
			}
		} else if (Actions.ACTION_WSG_CREATE_ASSOCIATE_ACCOUNT_TOKEN.equals(topic)) {
			// The four WSG topics map one-to-one onto WSG task ids and are run with just the event
			// and the task id.
			runWsgOperationForResult(event, WsgService.WSG_TASK_CREATE_TOKEN);
		} else if (Actions.ACTION_WSG_REMOVE_ACCOUNT_ASSOCIATION.equals(topic)) {
			runWsgOperationForResult(event, WsgService.WSG_TASK_REMOVE_ACCOUNT_ASSOCIATION);
		} else if (Actions.ACTION_WSG_MODIFY_ENDPOINTS.equals(topic)) {
			runWsgOperationForResult(event, WsgService.WSG_TASK_MODIFY_ACCOUNT_PROPERTIES);
		} else if (Actions.ACTION_WSG_RETRIEVE_ENDPOINTS.equals(topic)) {
			runWsgOperationForResult(event, WsgService.WSG_TASK_GET_DEVICE_ATTRIBUTES);
		} else if (Actions.ACTION_UPDATE_LINK_ACCOUNT.equals(topic)) {
			// the device keeps one linked account: the earlier one's association goes
			String existing = (String) event.getPropertyByName(Actions.PARAM_EXISTING_LINK_ACCOUNT_NAME);
			// With no earlier account nothing is sent. Otherwise only that account name goes as a
			// property, so the removal targets the earlier account.
			if (existing != null) {
				Hashtable props = new Hashtable();
				props.put(Actions.PARAM_ACCOUNT_NAME, existing);
				runWsgOperationForResult(event, WsgService.WSG_TASK_REMOVE_ACCOUNT_ASSOCIATION, props);
			}
		}
	}

	/**
	 * Returns the mdn_number of the first mappings row whose device_user_name matches, or null
	 * when no row matches.
	 */
	private String getMdnOfDeviceUser(Context context, String deviceUserName) {
		String mdn = null;
		Cursor cursor = context.getContentResolver().query(Settings.MappingsTable.CONTENT_URI,
				Settings.MappingsTable.PROJECTION, "device_user_name=?", new String[] {deviceUserName}, null);
		if (cursor.moveToFirst()) {
			mdn = cursor.getString(cursor.getColumnIndexOrThrow("mdn_number"));
		}
		cursor.close();
		return mdn;
	}
}

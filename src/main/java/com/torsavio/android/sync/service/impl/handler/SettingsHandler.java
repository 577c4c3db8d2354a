/*
 * Keeps the session preferences and the Android content providers in step for server URLs, sync
 * statistics, schedules and accounts. Apply takes URLs from the event or from a changed provider
 * row into the preferences, clears that row's dirty flag and stores the session, then writes the
 * URLs back to the settings table. Load and undo only write the URLs back. A number change renames
 * every record of the old number, and account removal deletes them. Each branch uses the Context,
 * resolver and account name fetched at the start of handleEventInternal.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.torsavio.android.sync.alarm.AlarmManager;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.action.Actions;
import com.torsavio.sync.handler.AbstractHandler;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Applies the settings that the client writes to the providers and shows it those in force,
 * stores the schedule rule of an account, records each sync for the main screen, moves the
 * device's settings to a new number and removes an account's data.
 */
public class SettingsHandler extends AbstractHandler {
	/**
	 * Name of the event property that holds the URI of the changed provider row.
	 */
	private static final String PROVIDER_URI = "PROVIDER_URI";
	// settings provider rows and the session preferences they set
	private static final String[][] URL_SETTINGS = {{"am.url", "am_connection_url"},
			{"sync.url", "sm_connection_url"}, {"wsg.url", "wsg_connection_url"}};

	public SettingsHandler() {
		// The superclass gets the apply-complete action topic, whereas the session and operations
		// handlers pass null.
		super(Actions.ACTION_APPLY_SETTINGS_COMPLETE);
	}

	protected void handleEventInternal(Event event, ServiceReference reference)
			throws Exception {
		Context context = (Context) fContext.getService(Context.class.getName());
		ContentResolver resolver = context.getContentResolver();
		String accountName = (String) event.getPropertyByName(Actions.PARAM_ACCOUNT_NAME);

		if (Actions.ACTION_APPLY_SETTINGS.equals(event.getTopic())) {
			applySettings(event, resolver);
			// Runs even when applySettings returned early after a failed dataclass apply, so the
			// rows always show the URLs now in the preferences.
			publishUrls(resolver);
		} else if (Actions.SESSION_EVENT_LOAD.equals(event.getTopic())
				|| Actions.ACTION_UNDO_SETTINGS.equals(event.getTopic())) {
			// the rows show the values in force, and changes not applied are dropped
			publishUrls(resolver);
		} else if (Actions.ACTION_SYNCHRONIZE.equals(event.getTopic())) {
			// the main screen reads the last sync of the device's account from this row
			ContentValues statistics = new ContentValues();
			// On a tablet the event's account name is recorded, otherwise the session phone
			// number.
			statistics.put("account_name", fPreferences.getBoolean("device_tablet_type", false)
					? accountName : fPreferences.getString("phoneNumber", null));
			statistics.put("last_sync_time", System.currentTimeMillis());
			// The operation result code is stored as a decimal string.
			statistics.put("last_sync_status", Integer.toString(event.getResult().getOperationResult()));
			resolver.insert(Dataclasses.DataclassStatistics.CONTENT_URI, statistics);
		} else if (Actions.ACTION_STORE_SYNC_SCHEDULE.equals(event.getTopic())) {
			String rule = (String) event.getPropertyByName(Actions.PARAM_SYNC_SCHEDULE_RULE);
			// Schedules are stored for the contacts dataclass only, together with the current sync
			// URL.
			ContentProviderUtils.createOrUpdateDataclassSettings(resolver, "contacts", true, true,
					rule, fPreferences.getString("sm_connection_url", null), accountName);
		} else if (Actions.ACTION_UPDATE_SETTINGS_MDN.equals(event.getTopic())) {
			updateSettingsMdn(context, resolver, accountName);
		} else if (Actions.ACTION_REMOVE_ACCOUNT.equals(event.getTopic())) {
			// The cleared account preferences are stored so the removal lasts. Then the mapping
			// row, the dataclass rows and the alarm of the account are removed.
			getAccountPreferences(accountName).clear();
			getAccountPreferences(accountName).store();
			resolver.delete(Settings.MappingsTable.CONTENT_URI, "mdn_number=?", new String[] {accountName});
			resolver.delete(Dataclasses.DataclassSettings.CONTENT_URI, "account_name=?", new String[] {accountName});
			AlarmManager alarms = (AlarmManager) fContext.getService(AlarmManager.class.getName());
			alarms.removeAlarm(accountName);
		}
	}

	private void publishUrls(ContentResolver resolver) {
		for (int i = 0; i < URL_SETTINGS.length; i++) {
			// Only URLs present in the preferences are written, so a missing one leaves its row as
			// it was.
			String value = fPreferences.getString(URL_SETTINGS[i][1], null);
			if (value != null) {
				ContentProviderUtils.createOrUpdateSetting(resolver, URL_SETTINGS[i][0], value);
			}
		}
	}

	/**
	 * Takes the server URLs given as properties, or the changed rows at PROVIDER_URI: the URLs
	 * of the settings table, or a dataclass row whose schedule rule goes to the dataclass
	 * settings handler.
	 */
	private void applySettings(Event event, ContentResolver resolver) throws Exception {
		// Event properties are keyed by the preference name, for example sm_connection_url, and
		// replace the current value.
		for (int i = 0; i < URL_SETTINGS.length; i++) {
			String url = (String) event.getPropertyByName(URL_SETTINGS[i][1]);
			if (url != null) {
				fPreferences.putString(URL_SETTINGS[i][1], url);
			}
		}
		Object providerUri = event.getPropertyByName(PROVIDER_URI);
		if (providerUri != null) {
			Uri uri = Uri.parse(providerUri.toString());
			// A dataclass row is recognised by a URI prefix match. Any other URI makes the code
			// reread all three URLs from the settings table rather than read that row.
			if (uri.toString().startsWith(Dataclasses.DataclassSettings.CONTENT_URI.toString())) {
				Cursor cursor = resolver.query(uri, new String[] {"sync_schedule_rule", "account_name"},
						null, null, null);
				// A null or empty cursor skips the dataclass event, but the row's dirty flag is
				// still cleared below.
				if (cursor != null && cursor.moveToFirst()) {
					Hashtable props = new Hashtable();
					props.put(Actions.PARAM_SYNC_SCHEDULE_RULE, cursor.getString(0));
					props.put(Actions.PARAM_ACCOUNT_NAME, cursor.getString(1));
					cursor.close();
					Event apply = new Event(Actions.ACTION_APPLY_DATACLASS_SETTINGS, null, props);
					fContext.sendEvent(apply);
					event.setResult(apply.getResult());
					// A failed dataclass apply returns before the dirty flag is cleared and before
					// the session is stored.
					if (apply.getResult().getOperationResult() != Event.RESULT_SUCCEEDED) {
						return;
					}
				}
			} else {
				for (int i = 0; i < URL_SETTINGS.length; i++) {
					Cursor cursor = resolver.query(Settings.SettingsTable.CONTENT_URI,
							new String[] {"value"}, "name=?", new String[] {URL_SETTINGS[i][0]}, null);
					// A name with no settings row keeps its current preference value.
					if (cursor.moveToFirst()) {
						fPreferences.putString(URL_SETTINGS[i][1], cursor.getString(0));
					}
					cursor.close();
				}
			}
			// Marks the row at the given URI as applied, for both kinds of row.
			ContentValues applied = new ContentValues();
			applied.put("dirty", 0);
			resolver.update(uri, applied, null, null);
		}
		// The session is stored on every apply, even when the event brought neither URLs nor a row
		// URI.
		fContext.sendEvent(new Event(Actions.SESSION_EVENT_STORE, null, new Hashtable()));
	}

	/**
	 * The account of the old number moves to the session's new number: its preferences, its
	 * rows in the providers, its alarms and, through ACTION_MDN_CHANGE, the device account.
	 */
	private void updateSettingsMdn(Context context, ContentResolver resolver, String oldNumber)
			throws Exception {
		// Read from the session preferences, where ServiceOperationsHandler stored the new number
		// before sending this event.
		String newNumber = fPreferences.getString("phoneNumber", null);
		Preferences oldPrefs = getAccountPreferences(oldNumber);
		Preferences newPrefs = getAccountPreferences(newNumber);
		Enumeration keys = oldPrefs.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			// The accountName key is not copied, and the old account's preferences are not cleared
			// here.
			if (!"accountName".equals(key)) {
				newPrefs.putProperty(key, oldPrefs.getPropertyValue(key), 0);
			}
		}
		newPrefs.store();

		ContentValues mapping = new ContentValues();
		mapping.put("mdn_number", newNumber);
		// The same rename from old to new number is applied to the mappings, dataclass settings
		// and statistics rows, each matched on the old number.
		resolver.update(Settings.MappingsTable.CONTENT_URI, mapping, "mdn_number=?", new String[] {oldNumber});
		ContentValues dataclass = new ContentValues();
		dataclass.put("account_name", newNumber);
		resolver.update(Dataclasses.DataclassSettings.CONTENT_URI, dataclass, "account_name=?",
				new String[] {oldNumber});
		resolver.update(Dataclasses.DataclassStatistics.CONTENT_URI, dataclass, "account_name=?",
				new String[] {oldNumber});
		((AlarmManager) fContext.getService(AlarmManager.class.getName())).moveAlarms(oldNumber, newNumber);
		ContentProviderUtils.createOrUpdateSetting(resolver, "device.phone.number", newNumber);

		// The broadcast carries both numbers, the account type from resources, and the password of
		// the Android account named by the old number and that type.
		String accountType = context.getString(R.string.account_type);
		Intent change = new Intent(Actions.ACTION_DEVICE_MDN_CHANGE);
		change.setPackage(context.getPackageName());
		change.putExtra(Actions.PARAM_MOBILE_DEVICE_NUMBER, newNumber);
		change.putExtra(Actions.PARAM_OLD_MOBILE_DEVICE_NUMBER, oldNumber);
		change.putExtra(Actions.PARAM_PASSWORD,
				AccountManager.get(context).getPassword(new Account(oldNumber, accountType)));
		change.putExtra(Actions.PARAM_ACCOUNT_TYPE, accountType);
		context.sendBroadcast(change);
	}
}

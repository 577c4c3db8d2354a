/*
 * Keeps the in-memory session preferences and a persistent preferences node in step, and answers
 * account-list requests. A store event clears the node and rewrites it from the session values,
 * and also stores the named account's preferences. A load event puts the asset defaults and device
 * values in first and then copies the stored node over them, so stored values win. The device
 * phone number and id fall back to framework properties only when neither source gave them. The
 * account list reads the mappings table into two parallel vectors.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.torsavio.android.sync.provider.Settings;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.action.Actions;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.session.Session;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Stores the session preferences (the node named after Session) and loads them over the
 * defaults, and lists the accounts provisioned on the device with their user names.
 */
public class SessionHandler extends AbstractHandler {

	/**
	 * Opened on every load. When the asset is missing, open throws an IOException and the load
	 * event fails.
	 */
	private static final String SYSTEM_INFO_FILE_NAME = "system.properties";

	public SessionHandler() {
		super(null);
	}

	protected void handleEventInternal(Event event, ServiceReference reference)
			throws Exception {
		if (Actions.SESSION_EVENT_STORE.equals(event.getTopic())) {
			Preferences stored = getSessionNode();
			// Clearing first drops keys removed from the session since the last store, because
			// copy never deletes anything.
			stored.clear();
			copy(fPreferences, stored);
			stored.store();
			// Account preferences are stored only when the event names an account. The store sent
			// by ServiceOperationsHandler after a number change carries no properties.
			String accountName = (String) event.getPropertyByName(Actions.PARAM_ACCOUNT_NAME);
			if (accountName != null) {
				getAccountPreferences(accountName).store();
			}
		} else if (Actions.SESSION_EVENT_LOAD.equals(event.getTopic())) {
			// Defaults go in first and stored values second, so a stored value overrides the asset
			// or device value under the same key.
			loadDefaults((Context) fContext.getService(Context.class.getName()));
			copy(getSessionNode(), fPreferences);
			// a fresh install answers with the device's own number and id
			if (!fPreferences.containsProperty(Session.DEVICE_PHONE_NUMBER)) {
				fPreferences.putString(Session.DEVICE_PHONE_NUMBER, fContext.getProperty("device_mdn"));
			}
			if (!fPreferences.containsProperty(Session.DEVICE_ID)) {
				fPreferences.putString(Session.DEVICE_ID, fContext.getProperty(Session.DEVICE_ID));
			}
		} else if (Actions.ACTION_GET_ACCOUNTS.equals(event.getTopic())) {
			// the accounts provisioned on this device, as their mappings record them
			Context context = (Context) fContext.getService(Context.class.getName());
			Cursor cursor = context.getContentResolver().query(Settings.MappingsTable.CONTENT_URI,
					Settings.MappingsTable.PROJECTION, null, null, null);
			Vector accountNames = new Vector();
			Vector userNames = new Vector();
			// Both vectors grow together, so index i in one matches index i in the other. An empty
			// table gives two empty vectors.
			while (cursor.moveToNext()) {
				accountNames.addElement(cursor.getString(cursor.getColumnIndexOrThrow("mdn_number")));
				userNames.addElement(cursor.getString(cursor.getColumnIndexOrThrow("f1_user_name")));
			}
			cursor.close();
			event.getResult().setProperty(Actions.PARAM_GET_ACCOUNT_RESULT, accountNames);
			event.getResult().setProperty(Actions.PARAM_GET_USERNAME_RESULT, userNames);
		}
	}

	/**
	 * The keys of assets/system.properties, then the device's model and the client's version.
	 */
	private void loadDefaults(Context context) throws Exception {
		Properties defaults = new Properties();
		InputStream is = context.getAssets().open(SYSTEM_INFO_FILE_NAME);
		defaults.load(is);
		is.close();
		Enumeration keys = defaults.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			fPreferences.putString(key, defaults.getProperty(key));
		}
		// Written after the loop, so this boolean is the last value put under the key, and it is
		// true only for the exact text true.
		fPreferences.putBoolean(Session.DEVICE_TABLET_TYPE,
				"true".equals(defaults.getProperty(Session.DEVICE_TABLET_TYPE)));
		fPreferences.putString(Session.PLATFORM, "android");
		// Model and name both take Build.MODEL, while the base model takes Build.DEVICE.
		fPreferences.putString(Session.DEVICE_MODEL, Build.MODEL);
		fPreferences.putString(Session.DEVICE_BASE_MODEL, Build.DEVICE);
		fPreferences.putString(Session.DEVICE_NAME, Build.MODEL);
		fPreferences.putString(Session.CLIENT_VERSION, fContext.getProperty("device_software_version"));
	}

	private Preferences getSessionNode() throws Exception {
		PreferencesService service = (PreferencesService) fContext
				.getService(PreferencesService.class.getName());
		// The node is named after Session's class name, and store and load use this same node.
		return service.getPreferences(Session.class.getName());
	}

	/**
	 * Copies every value of one node into the other, which keeps the values it alone has.
	 */
	private static void copy(Preferences from, Preferences to) {
		Enumeration keys = from.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			// Each value is put as read, with the third argument always 0.
			to.putProperty(key, from.getPropertyValue(key), 0);
		}
	}
}

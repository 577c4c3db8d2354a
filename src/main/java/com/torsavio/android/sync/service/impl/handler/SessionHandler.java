package com.torsavio.android.sync.service.impl.handler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.action.Actions;
import com.torsavio.sync.handler.AbstractHandler;
import com.torsavio.sync.service.session.Session;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores and loads the session preferences (the node named after Session) and lists the
 * accounts of the device with their user names.
 */
public class SessionHandler extends AbstractHandler {

	public SessionHandler() {
		super(null);
	}

	protected void handleEventInternal(Event event, ServiceReference reference)
			throws Exception {
		if (Actions.SESSION_EVENT_STORE.equals(event.getTopic())) {
			Preferences stored = getSessionNode();
			stored.clear();
			copy(fPreferences, stored);
			stored.store();
			String accountName = (String) event.getPropertyByName(Actions.PARAM_ACCOUNT_NAME);
			if (accountName != null) {
				getAccountPreferences(accountName).store();
			}
		} else if (Actions.SESSION_EVENT_LOAD.equals(event.getTopic())) {
			copy(getSessionNode(), fPreferences);
		} else if (Actions.ACTION_GET_ACCOUNTS.equals(event.getTopic())) {
			Context context = (Context) fContext.getService(Context.class.getName());
			Account[] accounts = AccountManager.get(context).getAccountsByType(
					context.getString(R.string.account_type));
			Vector accountNames = new Vector();
			Vector userNames = new Vector();
			for (int i = 0; i < accounts.length; i++) {
				accountNames.addElement(accounts[i].name);
				userNames.addElement(readFromAccountsPrefs("userName", accounts[i].name));
			}
			event.getResult().setProperty(Actions.PARAM_GET_ACCOUNT_RESULT, accountNames);
			event.getResult().setProperty(Actions.PARAM_GET_USERNAME_RESULT, userNames);
		}
	}

	private Preferences getSessionNode() throws Exception {
		PreferencesService service = (PreferencesService) fContext
				.getService(PreferencesService.class.getName());
		return service.getPreferences(Session.class.getName());
	}

	/**
	 * Copies every value of one node into the other, which keeps the values it alone has.
	 */
	private static void copy(Preferences from, Preferences to) {
		Enumeration keys = from.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			to.putProperty(key, from.getPropertyValue(key), 0);
		}
	}
}

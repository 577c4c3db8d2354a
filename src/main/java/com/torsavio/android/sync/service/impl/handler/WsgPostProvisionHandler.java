/*
 * Reacts to provisioning events by writing settings through the content resolver: the device phone
 * number, contacts sync settings, the app state, and an account-to-user-name mapping. It also
 * handles the MDN check event by turning a flag on the result event into that result's data.
 * Values come from the inherited preferences and context, and the account name comes from the
 * event. Other topics write nothing.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.action.Actions;
import com.torsavio.sync.handler.AbstractHandler;

/**
 * Handles only the provision, WSG provision and MDN check topics; any other topic passes through
 * without effect.
 */
public class WsgPostProvisionHandler extends AbstractHandler {

	public WsgPostProvisionHandler() {
		super(null);
	}

	/**
	 * The provisioning topics and the MDN check topic are different strings, so at most one of the
	 * two branches runs for each event.
	 */
	protected void handleEventInternal(Event event, ServiceReference reference)
			throws Exception {
		if (Actions.ACTION_WSG_PROVISION.equals(event.getTopic()) || Actions.ACTION_PROVISION.equals(event.getTopic())) {
			String deviceMdn = fPreferences.getString("phoneNumber", null);
			ContentResolver resolver = ((Context) fContext
					.getService(Context.class.getName())).getContentResolver();
			ContentProviderUtils.createOrUpdateSetting(resolver,
					"device.phone.number", deviceMdn);
			String url = fPreferences.getString("wsg_connection_url", null);
			String accountName;
			// When the event has no account name, the empty name is used for every account-scoped
			// preference read and settings write below.
			if (event.getPropertyByName(Actions.PARAM_ACCOUNT_NAME) == null) {
				accountName = "";
			} else {
				accountName = (String) event
						.getPropertyByName(Actions.PARAM_ACCOUNT_NAME);
			}

			String syncScheduleRule = readFromAccountsPrefs(
					"scheduleRule", accountName);
			if (syncScheduleRule.equals("")) {
				// default schedule rule when the account has none stored
				syncScheduleRule = "D1 0000";
			}
			ContentProviderUtils.createOrUpdateDataclassSettings(resolver,
					"contacts", true, true,
					syncScheduleRule, url, accountName);
			ContentProviderUtils.createOrUpdateSetting(resolver,
					"app.state", 1);
			String nativeMdn = fContext.getProperty("phoneNumber");
			String f1_user_name = readFromAccountsPrefs(
					"userName", accountName);
			String device_user_name = readFromAccountsPrefs(
					"deviceUserName", accountName);
			// Compares the device's own number to the account name, ignoring case. For example, a
			// native number "5551234567" and account name "5551234567" give true. A null native
			// number always gives false.
			boolean isNative = (nativeMdn != null && nativeMdn
					.equalsIgnoreCase(accountName));
			ContentProviderUtils.createOrUpdateMappings(resolver, accountName,
					f1_user_name, device_user_name, isNative);
		}
		if (Actions.ACTION_CHECK_MDN.equals(event.getTopic())) {
			// Boolean.TRUE.equals turns a missing or non-Boolean flag into FALSE. The result event
			// must already be attached, because getResult() is dereferenced directly.
			if (Boolean.TRUE.equals(event.getResult().getPropertyByName(
					Actions.CHECK_ACCOUNT_RESULT))) {
				event.getResult().setData(Boolean.TRUE);
			} else {
				event.getResult().setData(Boolean.FALSE);
			}
		}

	}

}

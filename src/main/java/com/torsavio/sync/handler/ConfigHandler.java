/*
 * Handles three configuration topics: changing the PIN, resetting all accounts, and reading the
 * PIN from the AM server. Each handler resolves the account from the event's accountName property
 * and falls back to the context's phoneNumber. Server calls go through runAMOperationForResult,
 * after which the outcome is read from the event's result. Session store and load events are
 * checked with checkEventResult, which turns a missing or failed result into a
 * SyncplatformServiceException with code 11.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ConfigHandler extends AbstractAMHandler
{
	public ConfigHandler()
	{
		super("sp/action/configHandler/complete");
	}

	public void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception
	{
		// Events with any other topic are ignored.
		if ("sp/action/changePin".equals(event.getTopic()))
		{
			changePin(event);
		}
		else if ("sp/action/reset".equals(event.getTopic()))
		{
			reset(event);
		}
		else if ("sp/action/requestPIN".equals(event.getTopic()))
		{
			requestPin(event);
		}
	}

	private void changePin(Event event) throws IOException, SyncplatformServiceException
	{
		// Changing the PIN is refused with INVALID_SERVICE_STATE_ERROR until phProvisionState is
		// true.
		if (!isStateProvisioned())
		{
			throw new SyncplatformServiceException(ErrorCodes.INVALID_SERVICE_STATE_ERROR);
		}

		String newPlainPin = (String) event.getPropertyByName("NEW_PIN");

		if (!Utils.isPinFormatValid(newPlainPin))
		{
			throw new SyncplatformServiceException(ErrorCodes.PIN_FORMAT_INCORRECT,
					"Incorrect new pin, PIN must be not NULL and 4 - 8 digits long");
		}
		String accountName;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
		{
			accountName = (String) event.getPropertyByName("accountName");
		}
		else
		{
			accountName = fContext.getProperty("phoneNumber");
		}
		String userName = readFromAccountsPrefs("userName", accountName);
		String deviceId = fPreferences.getString("device_id", null);

		String currentPlainPin = (String) event.getPropertyByName("PIN");
		// The current PIN is hashed the same way the stored auth password is. If this yields null,
		// nothing is sent and the event result is left unchanged.
		String currentHashedPin = Utils.createAuthHash(currentPlainPin, userName, deviceId);

		if (currentHashedPin != null)
		{
			// The server gets the new PIN in plain form, along with the current PIN both hashed
			// and plain.
			Hashtable params = new Hashtable();
			params.put("amNewPasswd", newPlainPin);
			params.put("authPasswd", currentHashedPin);
			params.put("PIN", currentPlainPin);
			params.put("accountName", accountName);
			params.put("userName", userName);
			params.put("device_id", deviceId);

			// AM operation code 12; the check below reads its outcome from the event's result.
			runAMOperationForResult(event, 12, params);

			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED)
			{
				// The local auth password is replaced only after the server accepted the change,
				// so a rejected change leaves the old hash in place.
				updatePin(Utils.createAuthHash(newPlainPin, userName, deviceId), accountName);
			}
		}
	}

	/**
	 * Throws UNKNOWN_ERROR for a null hash. Otherwise it writes the hash into the account prefs
	 * and asks for a session store, and a failed store raises code 11.
	 */
	private void updatePin(String newHashedPin, String accountName) throws SyncplatformServiceException
	{
		if (newHashedPin == null)
		{
			throw new SyncplatformServiceException(ErrorCodes.UNKNOWN_ERROR, "ConfigHandler: Cannot new PIN is null");
		}
		writeIntoAccountsPrefs("authPasswd", newHashedPin, accountName);

		Hashtable properties = new Hashtable();
		properties.put("accountName", accountName);
		Event eventToSend = new Event("sp/action/session/store", null, properties);
		fContext.sendEvent(eventToSend);
		checkEventResult(eventToSend, "ConfigHandler: SESSION_EVENT_STORE failed", 11);
	}

	/**
	 * Lists accounts with a getAccounts event. For each account it clears fPreferences, stores the
	 * session, resets and closes the account's contacts database if it exists, and reloads the
	 * session. Any failed store or load stops the loop with code 11.
	 */
	private void reset(Event event) throws IOException, SyncplatformServiceException, DatabaseException,
			ConfigurationException
	{
		Event eventToSend1 = new Event("sp/action/getAccounts", null, null);
		fContext.sendEvent(eventToSend1);
		if (eventToSend1.getResult().getOperationResult() == Event.RESULT_SUCCEEDED)
		{
			// A null account list makes the reset do nothing.
			Vector accounts = (Vector) eventToSend1.getResult().getPropertyByName("getAccountResult");
            if (accounts!=null)
            {
	            for (int j = 0; j < accounts.size(); j++)
	            {
	                String accountName = (String) accounts.elementAt(j);
					fPreferences.clear();
					
					Hashtable properties = new Hashtable();
					properties.put("accountName", accountName);
					Event eventToSend = new Event("sp/action/session/store", null, properties);
					fContext.sendEvent(eventToSend);
					checkEventResult(eventToSend, "ConfigHandler: SESSION_EVENT_STORE failed!", 11);
	
					DatabaseFactory dbFactory = (DatabaseFactory) fContext.getService(DatabaseFactory.class.getName());
					Database database = dbFactory.getDatabase("contacts", accountName);
					if (database != null)
					{
						database.reset();
						database.close();
					}
					// The load event reuses the properties of the incoming reset event, not a
					// per-account table.
					Event eventToSend2 = new Event("sp/action/session/load", null, event.getProperties());
					fContext.sendEvent(eventToSend2);
					checkEventResult(eventToSend2, "ConfigHandler: SESSION_EVENT_LOAD failed!", 11);
	            }
            }
		}
	}

	/**
	 * On devices other than tablets, an account with an empty userName must first pass a
	 * checkAccount event. A failed check is copied onto the event. A check that answers anything
	 * but TRUE, including null, returns without touching the event result.
	 */
	private void requestPin(Event event) throws SyncplatformServiceException
	{
		// Get Accountname
		String accountName;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
		{
			accountName = (String) event.getPropertyByName("accountName");
		}
		else
		{
			accountName = fContext.getProperty("phoneNumber");
		}

		// Tablets skip the account check
		if (fPreferences.getBoolean("device_tablet_type", false) == false)
		{
			// User must be logged in before reading pin
			String userName = readFromAccountsPrefs("userName", accountName);

			if (userName.length() == 0)
			{
				Event bgSyncCheckEvent = new Event("sp/action/checkAccount", null, null);
				fContext.sendEvent(bgSyncCheckEvent);
				if (bgSyncCheckEvent.getResult().getOperationResult() != Event.RESULT_SUCCEEDED)
				{
					event.setResult(bgSyncCheckEvent.getResult());
					return;
				}

				if (!Boolean.TRUE.equals((Boolean) bgSyncCheckEvent.getResult().getPropertyByName("checkAccountResult")))
				{
					return;
				}
			}
		}

		// The PIN is read for the phone number, not for the chosen account
		String number = fContext.getProperty("phoneNumber");
		Hashtable parameters = new Hashtable();
		parameters.put("accountName", number);

		// The event's properties are replaced wholesale, so any accountName passed in is dropped
		// before the AM call.
		event.setProperties(parameters);

		// AM operation code 5 using only the phone number as the account.
		Hashtable resultMap = runAMOperationForResult(event, 5, event
				.getProperties());

		if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED)
		{
			checkAmResultNotNull(resultMap);

			// On success the pin entry of the server's result map becomes the event's result data.
			event.getResult().setData(resultMap.get("pin"));
		}
	}

	/**
	 * A null result counts as a failure, just like a result that did not succeed.
	 */
	private void checkEventResult(Event eventToSend, String errorMessage, int errorCode)
			throws SyncplatformServiceException
	{
		if ((eventToSend.getResult() == null) || (eventToSend.getResult().getOperationResult() != Event.RESULT_SUCCEEDED))
		{
			throw new SyncplatformServiceException(errorCode, errorMessage);
		}
	}

	private boolean isStateProvisioned()
	{
		return fPreferences.getBoolean("phProvisionState", false);
	}
}

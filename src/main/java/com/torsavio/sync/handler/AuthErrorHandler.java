/*
 * Hashes the PIN carried by a sync event into an auth password in a pre-sync stage, then saves it
 * for the account in a post-sync stage. The two stages are told apart by the service PID of the
 * reference, and the hash is passed between them through the hashedPin field. The pre stage must
 * therefore run before the post stage on the same instance. Neither stage does anything unless the
 * device is provisioned. For the device's own number, the pre stage also sends an AM transaction
 * request and copies its result onto the event.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

public class AuthErrorHandler extends AbstractHandler
{
	// Stage in which the hashed password is generated and put into the event
	public static final String STAGE_PRE = AuthErrorHandler.class.getName() + "/pre_sync";
	// Stage in which the generated hashed password is stored
	public static final String STAGE_POST = AuthErrorHandler.class.getName() + "/post_sync";
	/**
	 * Set by the pre stage and read by the post stage. A non-null value marks a hash still waiting
	 * to be stored, and the post stage resets it to null once stored.
	 */
	private String hashedPin;
	
	public AuthErrorHandler()
	{
		super(null);
	}
	
	protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception
	{
		// The phProvisionState preference defaults to false, so events that arrive before
		// provisioning are ignored.
		if (isStateProvisioned())
		{
			if (STAGE_PRE.equals(serviceReference.getServicePid()))
			{
				String accountName;
				// An accountName property in the event wins; otherwise the context's phoneNumber
				// is used.
				if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
				{
					accountName = (String) event.getPropertyByName("accountName");
				}
				else
				{
					accountName = fContext.getProperty("phoneNumber");
				}
				String pin = (String) event.getPropertyByName("PIN");
				// With no PIN nothing is hashed and the event gets no authPasswd entry.
				if (pin == null)
				{		
					System.out.println("AuthErrorHandler | No pin param");
				}
				else
				{				
					hashedPin = generateHashedPin(pin, accountName);
					if (hashedPin != null)
					{
						fLogService.log(Integer.MIN_VALUE, "AuthErrorHandler|VAR: authPassword generated");				
						event.getProperties().put("authPasswd", hashedPin);
						// The AM request is sent only when the account is the phone number and
						// device_mdn equals that same number.
						if (accountName.equals(fContext.getProperty("phoneNumber")) && fContext.getProperty("device_mdn").equals(fContext.getProperty("phoneNumber")))
						{
							String userName = readFromAccountsPrefs("userName", accountName);
							String deviceId = fPreferences.getString("device_id", null);

							pin = (String) event.getPropertyByName("PIN");
							if (pin == null)
							{
								throw new SyncplatformServiceException(ErrorCodes.SYNC_UNAUTHORIZED_ERROR, "No Pin found");
							}
							Hashtable parameters = new Hashtable();
							parameters.put("accountName", accountName);
							parameters.put("userName", userName);
							parameters.put("device_id", deviceId);
							parameters.put("PIN", pin);
							// AM transaction request with operation code 8, carrying account, user
							// name, device id and plain PIN.
							Event amRequestEvent = new Event(AmService.AM_EVENT_TRANSACTIONS_REQUEST, new Integer(8),
									parameters);
							fContext.sendEvent(amRequestEvent);
							// The caller of this handler sees the AM outcome as the result of its
							// own event.
							event.setResult(amRequestEvent.getResult());
							if (amRequestEvent.getResult().getOperationResult() == Event.RESULT_SUCCEEDED)
							{
								// smSyncMode is set to 201 only when the AM request succeeded.
								writeIntoAccountsPrefs("smSyncMode", 201, accountName);
							}
						}	
					}
				}
			}
			else if (STAGE_POST.equals(serviceReference.getServicePid()) && (hashedPin != null))
			{
				// Runs only when a pre stage has left a hash behind.
				fLogService.log(Integer.MIN_VALUE, "AuthErrorHandler|VAR: authPassword stored");
				String accountName;
				if (event.getProperties() != null && event.getProperties().containsKey("accountName"))
				{
					accountName = (String) event.getPropertyByName("accountName");
				}
				else
				{
					accountName = fContext.getProperty("phoneNumber");
				}
				// The hash is written to the account prefs, then a session store event is sent for
				// that account; its result is not checked.
				writeIntoAccountsPrefs("authPasswd", hashedPin, accountName);
				Hashtable params = new Hashtable();
				params.put("accountName", accountName);
				Event sessionStore = new Event("sp/action/session/store", null, params);
				fContext.sendEvent(sessionStore);	
				// Cleared so a later post stage without a fresh pre stage stores nothing.
				hashedPin = null;
			}
		}
	}

	/**
	 * A non-null PIN must pass Utils.isPinFormatValid, or PIN_FORMAT_INCORRECT is thrown. The hash
	 * is built from the PIN, the account's userName pref and the device_id pref.
	 */
	private String generateHashedPin(String newPinPlain, String accountName)
			throws SyncplatformServiceException
	{
		if ((newPinPlain != null) && (!Utils.isPinFormatValid(newPinPlain)))
		{
			throw new SyncplatformServiceException(ErrorCodes.PIN_FORMAT_INCORRECT,
					"Incorrect PIN, PIN must be 4 - 8 digits long");
		}
		String userName = readFromAccountsPrefs("userName", accountName);
		String deviceId = fPreferences.getString("device_id", null);
		return Utils.createAuthHash(newPinPlain, userName, deviceId);
	}

	private boolean isStateProvisioned()
	{
		return fPreferences.getBoolean("phProvisionState", false);
	}
}

/*
 * Provisions a new account with WSG and answers checks of the device's number, each only after a
 * verify event on the sp/action/verify topic succeeds. handleEventInternal routes wsgProvision to
 * startProvision and checkMDN to checkUserAccount. Both call runVerificationForResult and stop
 * with its failed result copied onto the caller's event. updateSessionWithWSGResult writes the
 * account credentials WSG returns into per-account preferences. A successful creation followed by
 * stored schedule rules sets phProvisionState, the flag VerificationHandler reads before checking
 * for number changes.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.wsg.WsgService;
import com.torsavio.sync.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;

public class WsgProvisionHandler extends AbstractWsgHandler {

	private String fPin;

	public WsgProvisionHandler() {
		super("sp/action/wsgProvHandler/complete");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference sReference) throws Exception {
		if ("sp/action/wsgProvision".equals(event.getTopic())) {
			startProvision(event);
		} else if ("sp/action/checkMDN".equals(event.getTopic())) {
			checkUserAccount(event);
		}
	}

	/**
	 * The accountName property is replaced by the stored phoneNumber preference, so the check is
	 * made for the number saved during verification, not the one the caller sent.
	 */
	private void checkUserAccount(Event event) throws SyncplatformServiceException {

		// check if user verified
		checkInitialState();
		if (!runVerificationForResult(event)) {
			return;
		}

		Hashtable htable = event.getProperties();
		if(htable != null){
			String accountName = fPreferences.getString("phoneNumber", null);
			htable.remove("accountName");
			htable.put("accountName", accountName);
			event.setProperties(htable);
		}

		Hashtable wsgResult = runWsgOperationForResult(event, WsgService.WSG_TASK_CHECK_USER);
		if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
			checkWsgResultNotNull(wsgResult);

			updateSessionWithWSGResult(wsgResult, event);
			// checkAccountResult is TRUE only when WSG returned a userName for the number.
			event.getResult().getProperties().put("checkAccountResult", wsgResult.containsKey("userName") ? Boolean.TRUE : Boolean.FALSE);
			
			if (wsgResult.containsKey("associatedAccountMdn")){
				/*
				 * Stores the user name of the device account and returns
				 * all associated accounts in the event result
				 */
				Hashtable associatedAccountMDN = (Hashtable) wsgResult.get("associatedAccountMdn");
				// The device account comes from the context property phoneNumber, not from
				// preferences; only the associated entry whose key equals it has its user name
				// stored.
				String accountName = fContext.getProperty("phoneNumber");
				event.getResult().getProperties().put("deviceAccount", accountName);
				Enumeration enumeration = associatedAccountMDN.keys();
				while(enumeration.hasMoreElements()) {
					String aliasAccount = (enumeration.nextElement()).toString();
					
					if(accountName.equals(aliasAccount)){
						writeIntoAccountsPrefs("userName", (String) associatedAccountMDN.get(aliasAccount),aliasAccount);
					}
				}
				event.getResult().getProperties().put("associatedAccountMdn", wsgResult.get("associatedAccountMdn"));
			}
		}
	}


	private void startProvision(Event event) throws Exception {

	// check if user verified
		checkInitialState();
		if (!runVerificationForResult(event)) {
			return;
		}

		if (isAccountForceCreate(event)) {
			createNewAccount(event);
		} else {
			createNewAccount(event);
		}
	}

	/**
	 * Requests WSG operation 8 with fPin and restores schedule rules only after it succeeds.
	 * Provisioned state is set only when both succeed, and each result replaces the caller's.
	 */
	private void updateDevice(Event event) {
		Hashtable props = new Hashtable();
		props.put("PIN", fPin);
		
		fLogService.log(800, "ProvisionHandler: Reusing an existing account");

		runWsgOperationForResult(event, 8, props);
		if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
			// after successful processing request move state to
			// provisioned
			Event restoreEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE, null, null);
			fContext.sendEvent(restoreEvent);
			event.setResult(restoreEvent.getResult());
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				setStateProvisioned();
			}
		}
	}

	/**
	 * phProvisionState enables number-change detection in VerificationHandler; a session store
	 * event follows the preference writes.
	 */
	private void setStateProvisioned() {
		//after successful processing request, move state into PROVISIONED state
		fLogService.log(800, "ProvisionHandler: Service state provisioned");
		fPreferences.putBoolean("phProvisionState", true);
		fPreferences.putInt("smSupportedDataClasses", 1);
		fContext.sendEvent(new Event("sp/action/session/store", null, null));
	}

	/**
	 * Forwards the optional TOKEN, PIN and C2DM_REG_ID plus the account name to WSG task 3.
	 * Credentials are stored from any result that carries a userName, even before success is
	 * checked. Schedule rules are stored only after success, and provisioned state is set only
	 * after both succeed.
	 */
	private void createNewAccount(Event event) {

		fLogService.log(800, "ProvisionHandler: Creating a new account");
		Hashtable props = new Hashtable();
		if (event.getPropertyByName("TOKEN") != null) {
			props.put("assocToken", event.getPropertyByName("TOKEN"));
		}
		if (event.getPropertyByName("PIN") != null) {
			props.put("PIN", event.getPropertyByName("PIN"));
		}
		if (event.getPropertyByName("C2DM_REG_ID") != null) {
			props.put("C2DM_REG_ID", event.getPropertyByName("C2DM_REG_ID"));
		}
		props.put("accountName", event.getPropertyByName("accountName"));
		int taskId = 3;

		Boolean isReuseAccount = (Boolean) event.getPropertyByName("REUSE_ACCOUNT");
		if (isReuseAccount != null && isReuseAccount.booleanValue()) {
		}

		Hashtable wsgResult = runWsgOperationForResult(event, taskId, props);
		updateSessionWithWSGResult(wsgResult, event);
		if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
			//store schedule rules of default data classes
			Hashtable props2 = new Hashtable();
			props2.put("accountName", event.getPropertyByName("accountName"));
			Event storeEvent = new Event(DataclassConfigHandler.EVENT_STORE_SCHEDULE_RULE, null, props2);
			fContext.sendEvent(storeEvent);
			event.setResult(storeEvent.getResult());
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				// after successful processing request move service state to
				// provisioned
				setStateProvisioned();
			}
		}
	}

	private void checkInitialState() throws SyncplatformServiceException {
	}

	/**
	 * The PIN, when present, overrides TOKEN as the stored password; all values are keyed by the
	 * event's accountName.
	 */
	private void updateSessionWithWSGResult(Hashtable wsgResult, Event event) {
		if (wsgResult != null && wsgResult.containsKey("userName")) {
			String userName = (String) wsgResult.get("userName");
			String pwd = null;
			if (event.getPropertyByName("TOKEN") != null) {
				pwd = (String) event.getPropertyByName("TOKEN");
			}
			if (event.getPropertyByName("PIN") != null) {
				pwd = (String) event.getPropertyByName("PIN");
			}
			String deviceUserName = (String) wsgResult.get("deviceUserName");
			String devicePassword	=	(String)wsgResult.get("devicePassword");
			fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: USER_NAME to Session: " + userName);

			String  accountName	=	(String)event.getPropertyByName("accountName");
			writeIntoAccountsPrefs("userName", userName, accountName);
			writeIntoAccountsPrefs("PIN", pwd, accountName);
			writeIntoAccountsPrefs("deviceUserName", deviceUserName, accountName);
			writeIntoAccountsPrefs("devicePassword", devicePassword, accountName);
			// a phone authenticates to the AM and sync servers as ProvisionHandler does, with the
			// account password (PIN) that the add end point reply carries
			if (wsgResult.get("PIN") != null) {
				String deviceId = fPreferences.getString("device_id", null);
				// The user name and device id are joined with a semicolon, e.g. "u1;dev42".
				writeIntoAccountsPrefs("authUsername", userName + ";" + deviceId, accountName);
				writeIntoAccountsPrefs("authPasswd", Utils.createAuthHash((String) wsgResult.get("PIN"), userName, deviceId), accountName);
			}
		}
	}

	/**
	 * Only a Boolean TRUE counts; a missing property or any other value yields false.
	 */
	private boolean isAccountForceCreate(Event event) {
		return Boolean.TRUE.equals(event.getPropertyByName("REUSE_ACCOUNT"));
	}

	/**
	 * The presence of REUSE_ACCOUNT, whatever its value, takes precedence over resolveMDNChange.
	 * Only that one flag is forwarded, and no PIN reaches the verify event.
	 */
	private boolean runVerificationForResult(Event ent) {
		Event event;
		if (ent.getProperties() != null && ent.getProperties().containsKey("REUSE_ACCOUNT")) {
			Hashtable 	props		=	new Hashtable();
			props.put("REUSE_ACCOUNT", new Boolean(true));
			event = new Event("sp/action/verify", null, props);
			fContext.sendEvent(event);
		}

		else if (ent.getProperties() != null && ent.getProperties().containsKey("resolveMDNChange")) {
			Hashtable 	props		=	new Hashtable();
			props.put("resolveMDNChange", "true");
			event = new Event("sp/action/verify", null, props);
			fContext.sendEvent(event);
		}
		else {
			event = new Event("sp/action/verify", null, null);
			fContext.sendEvent(event);
		}
		// The verify event's result is read after sendEvent returns. On failure it is copied to
		// the caller's event so the error surfaces there.
		boolean success = event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED;
		if (!success) {
			ent.setResult(event.getResult());
		}
		return success;
	}

}

/*
 * Provisions the device against a sync account in response to "sp/action/prov" events, and answers
 * "sp/action/checkAccount" queries. Phones first run a verification, then either create an account
 * or, when the check finds a stored user name, update the existing device. Tablets instead look
 * for a user name already saved for the account and then hand off to "sp/action/wsgProvision".
 * Each step sends a sub-event and copies its result into the incoming event, so later steps branch
 * on that result. The PIN, C2DM id and the isAccountCreated flag live in fields that persist
 * across events.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.action.Actions;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.utils.Utils;

import java.util.Hashtable;

public class ProvisionHandler extends AbstractAMHandler {

	public static final String PROVISIONED_SW_VERSION = "ProvisionHandler/version";

	/**
	 * Set from every prov event so the helper methods can reuse the PIN for AM operations and for
	 * the auth hash without passing it along.
	 */
	private String fPin;

	/**
	 * Set only on tablets, and only when the event carries C2DM_REG_ID; otherwise it keeps the
	 * value from an earlier event.
	 */
	private String fC2dmId;

	/**
	 * Becomes true once the tablet AM create-account task succeeds and stays true until
	 * wsgProvision succeeds. A repeated request therefore skips the AM task and only retries
	 * wsgProvision. On phones it is reset right after it is set.
	 */
	private boolean isAccountCreated = false;

	public ProvisionHandler() {
		super("sp/action/provHandler/complete");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref) throws Exception {

		// Events with any other topic are ignored.
		if ("sp/action/prov".equals(event.getTopic())) {
			startProvision(event);
		} else if ("sp/action/checkAccount".equals(event.getTopic())) {
			checkUserAccount(event);
		}
	}

	/**
	 * Runs verification and then AM task 18. On success it saves the user name and auth data for
	 * the account and sets "checkAccountResult" to true only if the AM result contains "userName".
	 * If verification fails, its result is left on the event.
	 */
	private void checkUserAccount(Event event) throws SyncplatformServiceException {
		// Only phones reject the request when the state is already provisioned; tablets may
		// provision again.
		if (!fPreferences.getBoolean("device_tablet_type", false)) {
			checkInitialState();
		}
		if (runVerificationForResult(event)) {
			Hashtable amResult = runAMOperationForResult(event, 18);
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				checkAmResultNotNull(amResult);
				String accountName;
				// The account name comes from the event's "accountName" property when present,
				// otherwise from the context's "phoneNumber"; several methods below resolve it the
				// same way.
				if (event.getProperties() != null && event.getProperties().containsKey("accountName")) {
					accountName = (String) event.getPropertyByName("accountName");
				} else {
					accountName = fContext.getProperty("phoneNumber");
				}
				updateSessionWithAMResult(amResult, accountName);
				event.getResult().getProperties().put("checkAccountResult",
						amResult.containsKey("userName") ? Boolean.TRUE : Boolean.FALSE);
			}
		}
	}

	/**
	 * Validates the PIN and then branches on the "device_tablet_type" preference into the tablet
	 * or the phone flow. The outcome is reported through the event's result.
	 */
	private void startProvision(final Event event) throws Exception {
		if (!fPreferences.getBoolean("device_tablet_type", false)) {
			checkInitialState();
		}
		fPin = (String) event.getPropertyByName("PIN");
		if (fPreferences.getBoolean("device_tablet_type", false)) {
			if (event.getPropertyByName("C2DM_REG_ID") != null) {
				fC2dmId = (String) event.getPropertyByName("C2DM_REG_ID");
			}
		}
		// A missing PIN is reported as a parameter error before the format is checked, so the two
		// cases get different error codes.
		if (fPin == null) {
			throw new SyncplatformServiceException(ErrorCodes.INVALID_PARAMETERS_ERROR, "The PIN is missing");
		}
		if (!Utils.isPinFormatValid(fPin)) {
			throw new SyncplatformServiceException(ErrorCodes.PIN_FORMAT_INCORRECT,
					"Incorrect pin format, it must be 4 - 8 digits long");
		}
		// else check for Tablet type
		if (fPreferences.getBoolean("device_tablet_type", false)) {
			// REUSE_ACCOUNT set to TRUE sends tablets straight to account creation, skipping the
			// stored-account lookup.
			boolean isAccountForceCreate = isAccountForceCreate(event);
			if (isAccountForceCreate) {
				createNewAccount(event);
			} else {
				boolean isAccountPresentForUpdation = checkForAccountUpdation(event);
				if (isAccountPresentForUpdation) {
					// An existing tablet account keeps its stored user name; only the auth hash is
					// recomputed from the new PIN.
					rewriteSessionDetailsIntoPreferences(event);
					String accountName;
					if (event.getProperties() != null
							&& event.getProperties().containsKey("accountName")) {
						accountName = (String) event.getPropertyByName("accountName");
					} else {
						accountName = fContext.getProperty("phoneNumber");
					}
					if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
						Hashtable properties = new Hashtable();
						properties.put("accountName", accountName);
						properties.put("PIN", fPin);
						if (fC2dmId != null) {
							properties.put("C2DM_REG_ID", fC2dmId);
						}
						Event createDeviceEvent = new Event("sp/action/wsgProvision", null, properties);
						fContext.sendEvent(createDeviceEvent);
						// Copying the sub-event's result into the incoming event means the checks
						// below, and the caller, see the outcome of wsgProvision rather than the
						// earlier state.
						event.setResult(createDeviceEvent.getResult());
						if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
							Hashtable restoreProperties = new Hashtable();
							restoreProperties.put("accountName", accountName);
							Event restoreEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE, null,
									restoreProperties);
							fContext.sendEvent(restoreEvent);
							event.setResult(restoreEvent.getResult());
							if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
								setStateProvisioned(accountName);
								event.getResult().getProperties().put("accountName", accountName);
							}
						}
					}
				} else {
					createNewAccount(event);
				}
			}
		}
		// check for phone type
		else {
			// If verification fails, nothing further runs and the verification result stays on the
			// event.
			if (runVerificationForResult(event)) {
				boolean isAccountForceCreate = isAccountForceCreate(event);
				if (isAccountForceCreate) {
					createNewAccount(event);
				} else {
					// checkUserAccount leaves "checkAccountResult" in the event result; TRUE means
					// the account exists and the device is updated, anything else means a new
					// account is created.
					checkUserAccount(event);
					if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
						if (Boolean.TRUE.equals(event.getResult().getPropertyByName("checkAccountResult"))) {
							updateDevice(event);
						} else {
							createNewAccount(event);
						}
					}
				}
			}
		}

	}

	/**
	 * Calls AM task 8 with the PIN and account name, then the restore-schedule-rule event, and
	 * marks the state provisioned only if both succeed. The event result then carries the AM
	 * extras plus the account name.
	 */
	private void updateDevice(Event event) {
		Hashtable props = new Hashtable();
		props.put("PIN", fPin);
		String accountName;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName")) {
			accountName = (String) event.getPropertyByName("accountName");
		} else {
			accountName = fContext.getProperty("phoneNumber");
		}
		props.put("accountName", accountName);
		fLogService.log(800, "ProvisionHandler: Reusing an existing account");
		Hashtable provisioningResultsExtras = runAMOperationForResult(event, 8, props);
		if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
			Hashtable restoreProperties = new Hashtable();
			restoreProperties = new Hashtable();
			restoreProperties.put("accountName", accountName);
			Event restoreEvent = new Event(DataclassConfigHandler.EVENT_RESTORE_SCHEDULE_RULE, null, restoreProperties);
			fContext.sendEvent(restoreEvent);
			event.setResult(restoreEvent.getResult());
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				setStateProvisioned(accountName);
				event.getResult().setProperties(provisioningResultsExtras);
				provisioningResultsExtras.put("accountName", accountName);
			}
		}
	}

	/**
	 * Records the current software version and the provisioned flag that checkInitialState tests,
	 * and stores the session for the account.
	 */
	private void setStateProvisioned(String accountName) {
		fLogService.log(800, "ProvisionHandler: Service state provisioned");
		String currentAppVersion = fContext.getProperty("device_software_version");
		fPreferences.putString(PROVISIONED_SW_VERSION, currentAppVersion);
		// next time we need to send the devinfo to the Sync Manager
		fPreferences.putBoolean("smForceSendDevinfo", true);
		fPreferences.putBoolean("phProvisionState", true);
		fPreferences.putInt("smSupportedDataClasses", 1);
		Hashtable properties = new Hashtable();
		properties.put("accountName", accountName);
		fContext.sendEvent(new Event("sp/action/session/store", null, properties));
	}

	/**
	 * Prefixes "1" unless the MDN already starts with "1" and has at least 10 characters. For
	 * example, "2345678901" becomes "12345678901", "12345678901" stays unchanged, and "123"
	 * becomes "1123".
	 */
	private String getFullPhoneNumber() {
		String phoneNumber = fContext.getProperty("device_mdn");
		StringBuffer fullPhoneNumber = new StringBuffer();
		String country_code = "1";
		if (phoneNumber == null || !phoneNumber.startsWith(country_code) || phoneNumber.length() < 10) {
			fullPhoneNumber.append(country_code).append(phoneNumber);
		} else {
			fullPhoneNumber.append(phoneNumber);
		}
		return fullPhoneNumber.toString();
	}

	/**
	 * Creates the account through an AM task chosen by device type, stores the session data, then
	 * finishes with the store-schedule-rule event on phones or with wsgProvision on tablets. Only
	 * when that final step succeeds is the state marked provisioned.
	 */
	private void createNewAccount(Event event) {
		fLogService.log(800, "-----ProvisionHandler: Creating a new account");
		Hashtable props = new Hashtable();
		props.put("PIN", fPin);
		Boolean allowRequestPin = (Boolean) event.getPropertyByName("ALLOW_PIN_REQUEST");
		if (allowRequestPin == null) {
			allowRequestPin = Actions.DEFAULT_ALLOW_PIN_REQUEST;
		}
		props.put("amPinSms", allowRequestPin);
		String accountName;
		// The mere presence of REUSE_ACCOUNT, whatever its value, makes the account name the full
		// MDN from getFullPhoneNumber.
		if (event.getProperties() != null && event.getProperties().containsKey("REUSE_ACCOUNT")) {
			accountName = getFullPhoneNumber();
		} else if (event.getProperties() != null && event.getProperties().containsKey("accountName")) {
			accountName = (String) event.getPropertyByName("accountName");
		} else {
			accountName = fContext.getProperty("phoneNumber");
		}
		props.put("accountName", accountName);
		int taskId;
		// Phones use task 6, or task 7 when REUSE_ACCOUNT is TRUE; tablets always use task 33 and
		// pass REUSE_ACCOUNT through to the AM.
		if (!fPreferences.getBoolean("device_tablet_type", false)) {
			taskId = 6;
			Boolean isReuseAccount = (Boolean) event.getPropertyByName("REUSE_ACCOUNT");
			if (isReuseAccount != null && isReuseAccount.booleanValue()) {
				taskId = 7;
			}
		} else {
			if (event.getProperties() != null && event.getProperties().containsKey("REUSE_ACCOUNT")) {
				// reuse_account property is to be sent to the account manager
				// for tablet flow.
				props.put("REUSE_ACCOUNT", (Boolean) event.getPropertyByName("REUSE_ACCOUNT"));
			}
			taskId = 33;
		}
		if (!isAccountCreated) {
			Hashtable amResult = runAMOperationForResult(event, taskId, props);
			updateSessionWithAMResult(amResult, accountName);
			// The session is written before this check, so user name data from a failed task may
			// already be stored.
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				isAccountCreated = true;
				if (!fPreferences.getBoolean("device_tablet_type", false)) {
					isAccountCreated = false;
					System.out.println("----------After Create Account------------");
					Hashtable restoreProperties = new Hashtable();
					restoreProperties = new Hashtable();
					restoreProperties.put("accountName", accountName);
					// The phone create flow sends the store-schedule-rule event, whereas the
					// update flows send the restore variant.
					Event restoreEvent = new Event(DataclassConfigHandler.EVENT_STORE_SCHEDULE_RULE, null, restoreProperties);
					fContext.sendEvent(restoreEvent);
					event.setResult(restoreEvent.getResult());
					if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
						setStateProvisioned(accountName);
						event.getResult().setProperties(amResult);
					}
				} else {
					Hashtable properties = new Hashtable();
					properties.put("accountName", accountName);
					properties.put("PIN", fPin);
					if (fC2dmId != null) {
						properties.put("C2DM_REG_ID", fC2dmId);
					}
					if (event.getProperties() != null && event.getProperties().containsKey("REUSE_ACCOUNT")) {
						// reuse_account property is to be sent to the
						// provisioning op
						properties.put("REUSE_ACCOUNT",
								(Boolean) event.getPropertyByName("REUSE_ACCOUNT"));
					}
					Event createDeviceEvent = new Event("sp/action/wsgProvision", null, properties);
					fContext.sendEvent(createDeviceEvent);
					event.setResult(createDeviceEvent.getResult());
					if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
						isAccountCreated = false;
						setStateProvisioned(accountName);
						event.getResult().getProperties().put("accountName", accountName);
					}
				}
			}
		} else {
			// Reached when an earlier tablet request created the account but its wsgProvision step
			// failed; only that step is repeated.
			Hashtable properties = new Hashtable();
			properties.put("accountName", accountName);
			properties.put("PIN", fPin);
			if (fC2dmId != null) {
				properties.put("C2DM_REG_ID", fC2dmId);
			}
			if (event.getProperties() != null && event.getProperties().containsKey("REUSE_ACCOUNT")) {
				// reuse_account property is to be sent to the provisioning op
				properties.put("REUSE_ACCOUNT",
						(Boolean) event.getPropertyByName("REUSE_ACCOUNT"));
			}
			Event createDeviceEvent = new Event("sp/action/wsgProvision", null, properties);
			fContext.sendEvent(createDeviceEvent);
			event.setResult(createDeviceEvent.getResult());
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				isAccountCreated = false;
				setStateProvisioned(accountName);
				event.getResult().getProperties().put("accountName", accountName);
			}
		}
	}

	/**
	 * Throws INVALID_SERVICE_STATE_ERROR when "phProvisionState" is already true.
	 */
	private void checkInitialState() throws SyncplatformServiceException {
		if (isStateProvisioned()) {
			throw new SyncplatformServiceException(ErrorCodes.INVALID_SERVICE_STATE_ERROR,
					"Invalid service state: PROVISIONED");
		}
	}

	/**
	 * Does nothing unless the AM result has "userName". The auth password is a hash of the PIN,
	 * user name and device id, and the auth user name is "userName;deviceId", for example "u1;d9".
	 * Both are written only when the hash is non-null.
	 */
	private void updateSessionWithAMResult(Hashtable amResult, String accountName) {
		if (amResult != null && amResult.containsKey("userName")) {
			String userName = (String) amResult.get("userName");
			String deviceId = fPreferences.getString("device_id", null);
			fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: USER_NAME to Session: " + userName);
			writeIntoAccountsPrefs("userName", userName, accountName);
			String hashedPin = Utils.createAuthHash(fPin, userName, deviceId);

			if (hashedPin != null) {
				StringBuffer sb = new StringBuffer();
				sb.append(userName).append(';').append(deviceId);
				String authUserName = sb.toString();

				writeIntoAccountsPrefs("authPasswd", hashedPin, accountName);
				writeIntoAccountsPrefs("authUsername", authUserName, accountName);

				fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: AUTH_PASSWORD to Session: ***");
				fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: AUTH_USERNAME to Session: " + authUserName);
			}
		}
	}

	private boolean isAccountForceCreate(Event event) {
		return Boolean.TRUE.equals(event.getPropertyByName("REUSE_ACCOUNT"));
	}

	/**
	 * Sends "sp/action/verify" for the resolved account name. Only a failed result is copied into
	 * the incoming event, so on success the event's result is left untouched.
	 */
	private boolean runVerificationForResult(Event event) {
		String accountName;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName")) {
			accountName = (String) event.getPropertyByName("accountName");
		} else {
			accountName = fContext.getProperty("phoneNumber");
		}
		Hashtable props = new Hashtable();
		props.put("accountName", accountName);
		Event vhEvent = new Event("sp/action/verify", null, props);
		fContext.sendEvent(vhEvent);
		boolean result = vhEvent.getResult().getOperationResult() == Event.RESULT_SUCCEEDED;
		if (!result) {
			event.setResult(vhEvent.getResult());
		}
		return result;
	}

	/**
	 * Returns true when a non-empty user name is already stored for the resolved account, which
	 * selects the tablet update path.
	 */
	public boolean checkForAccountUpdation(Event event) {
		boolean accountPresentForUpdation = false;
		String accountName;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName")) {
			accountName = (String) event.getPropertyByName("accountName");
		} else {
			accountName = fContext.getProperty("phoneNumber");
		}
		String userName = readFromAccountsPrefs("userName", accountName);
		if (!userName.equalsIgnoreCase("")) {
			accountPresentForUpdation = true;
		}
		return accountPresentForUpdation;

	}

	/**
	 * Recomputes the auth hash and auth user name from the stored user name and the current PIN,
	 * keeping the stored user name unchanged.
	 */
	private void rewriteSessionDetailsIntoPreferences(Event event) {
		String accountName;
		if (event.getProperties() != null && event.getProperties().containsKey("accountName")) {
			accountName = (String) event.getPropertyByName("accountName");
		} else {
			accountName = fContext.getProperty("phoneNumber");
		}
		String userName = readFromAccountsPrefs("userName", accountName);
		String deviceId = fPreferences.getString("device_id", null);
		fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: AccountName to Session: " + accountName);
		fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: USER_NAME to Session: " + userName);
		String hashedPin = Utils.createAuthHash(fPin, userName, deviceId);

		if (hashedPin != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(userName).append(';').append(deviceId);
			String authUserName = sb.toString();

			writeIntoAccountsPrefs("authPasswd", hashedPin, accountName);
			writeIntoAccountsPrefs("authUsername", authUserName, accountName);

			fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: AUTH_PASSWORD to Session: ***");
			fLogService.log(Integer.MIN_VALUE, "ProvisionHandler|VAR: AUTH_USERNAME to Session: " + authUserName);
		}

	}

	private boolean isStateProvisioned() {
		return fPreferences.getBoolean("phProvisionState", false);
	}
}

/*
 * Detects and resolves a change of the device's phone number (MDN) against the number stored in
 * preferences. handleEventInternal stores the number on verify events; then, unless updateURL is
 * present, it sets isMDNChangeDetected once the service is provisioned and the current full number
 * differs. The flag persists across events until reset or resolution. Phones must then supply a
 * PIN and move the account through AM operations, while tablets check the number with WSG and then
 * update a matching local account, reuse one, or require a PIN. getFullPhoneNumber builds numbers
 * from the device_mdn context property and a dialing code cached in preferences.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.wsg.WsgService;
import com.torsavio.sync.utils.Utils;
import com.torsavio.syncml.sdk.am.CountryInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VerificationHandler extends AbstractAMHandler {
	/**
	 * Preference key caching the dialing code; removing it forces getDialingCode to fetch the
	 * country list again.
	 */
	private static final String DIALING_CODE = "VerificationHandler/dialingCode";
	public static final String VERIFICATION_PID = "verificationHandlerPid";
	/**
	 * Set by checkMDNchange and kept across events, so once a change is seen every later event
	 * without updateURL goes through the PIN or WSG branch until a reset or a resolution clears
	 * it.
	 */
	private boolean isMDNChangeDetected;
	/** Key for storing old account name upon MDN change with PIN. **/
	private static final String oldAccountName = "oldAccountName";

	public VerificationHandler() {
		super("sp/action/verify/complete");
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference sReference) throws Exception {
		// The verify topic first stores the number and account name; reset only clears the flag.
		// Both then still fall through to the change check below.
		if ("sp/action/verify".equals(event.getTopic())) {
			verifyNumber(event);
		} else if ("sp/action/reset".equals(event.getTopic())) {
			isMDNChangeDetected = false;
		}

		// Events carrying updateURL skip both detection and resolution.
		if (event.getPropertyByName("updateURL") == null) {
			checkMDNchange(event);

			if(isMDNChangeDetected){
				// Non-tablet devices resolve the change with a PIN through AM operations 18 and
				// 13; tablets take the WSG branch below.
				if(!fPreferences.getBoolean("device_tablet_type", false)){
				String pin = (String) event.getPropertyByName("PIN");

				// Without a PIN the caller gets MDN_CHANGED with the new full number in
				// MOBILE_DEVICE_NUMBER, so it can prompt for a PIN and resend.
				if (pin == null){
					SyncplatformServiceException pinRequired = new SyncplatformServiceException(ErrorCodes.MDN_CHANGED,
					"MDN change detected, PIN required");
					Hashtable changeProps = new Hashtable();
					changeProps.put("MOBILE_DEVICE_NUMBER", getFullPhoneNumber(event));
					pinRequired.setExceptionProperties(changeProps);
					throw pinRequired;
				}
				if (!Utils.isPinFormatValid(pin)){
					throw new SyncplatformServiceException(ErrorCodes.PIN_FORMAT_INCORRECT,
					"Incorrect pin format, it must be 4 - 8 digits long");
				}

				// Dropping the cached dialing code makes the next getFullPhoneNumber call fetch it
				// again before the new number is rebuilt.
				fPreferences.remove(DIALING_CODE);
				String newNumber = getFullPhoneNumber(event);
				String oldNumber = fPreferences.getString("phoneNumber", null);
				if (newNumber != null) {
					Hashtable requestProperties = new Hashtable();
					requestProperties.put("phoneNumber", newNumber);
					// Looks up the new number with AM operation 18; the per-account preferences
					// stay keyed by the old number, which remains the account name.
					Hashtable checkUserAccResult = runAMOperationForResult(event, 18, requestProperties);

					if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
						checkAmResultNotNull(checkUserAccResult);

						// check if USER_NAME exists - means that user account already exist
						if (checkUserAccResult.containsKey("userName") && !checkUserAccResult.get("userName").equals(readFromAccountsPrefs("userName", oldNumber))) {
							throw new SyncplatformServiceException(ErrorCodes.ACCOUNT_ALREADY_EXISTS, "The account already exists.");
						}
						// update account - create hash
						String userName = readFromAccountsPrefs("userName", oldNumber);
						String authUserName = readFromAccountsPrefs("authUsername", oldNumber);
						String devId = fPreferences.getString("device_id", null);
						// The hash combines the PIN with the stored user name and device id, the
						// same inputs WsgProvisionHandler uses when it writes authPasswd.
						String hashPin = Utils.createAuthHash(pin, userName, devId);
						if (hashPin == null) {
							throw new SyncplatformServiceException(ErrorCodes.MDN_CHANGED, "Cannot hash PIN");
						}
						requestProperties.clear();
						requestProperties.put("amNewNumber", newNumber);
						requestProperties.put("authPasswd", hashPin);
						requestProperties.put("authUsername", authUserName);
						// Operation 13 moves the account to the new number. Only on success are
						// the flag cleared, the new number stored and the new hash saved under the
						// old account name.
						runAMOperationForResult(event, 13, requestProperties);

						if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {	
							isMDNChangeDetected = false;

							fPreferences.putString("phoneNumber", newNumber);
							writeIntoAccountsPrefs("authPasswd", hashPin, oldNumber);

							Hashtable props = new Hashtable();
							props.put("accountName", oldNumber);
							// Both events name the old number as the account, since the account
							// keeps its original name after its number changes.
							Event evnt = new Event("sp/action/updateSettingsMDN", null, props);
							fContext.sendEvent(evnt);
							fContext.sendEvent(new Event("sp/action/session/store", null, null));
						}
					}
				}
				}else{
					// Tablet branch: a first request without PIN, resolveMDNChange or
					// REUSE_ACCOUNT is checked with WSG; a follow-up carrying one of those
					// properties chooses how the change is resolved.
					String pin = (String) event.getPropertyByName("PIN");
					String resolveChange = (String) event.getPropertyByName("resolveMDNChange");
					String newNumber = "";
					String oldNumber = "";
					
					
					// Because && binds tighter than ||, the changePin topic enters this check even
					// when a PIN or another property is present.
					if (pin == null && resolveChange == null && event.getPropertyByName("REUSE_ACCOUNT") == null || "sp/action/changePin".equals(event.getTopic())){

						newNumber = getFullPhoneNumber(event);
						oldNumber = fPreferences.getString("phoneNumber", null);
						// The old number is saved under oldAccountName so a later REUSE_ACCOUNT
						// request can still name the previous account after phoneNumber has been
						// overwritten.
						fPreferences.putString(oldAccountName, oldNumber);
						
						Hashtable checkUserTable = new Hashtable();
						checkUserTable.put("phoneNumber", newNumber);
						checkUserTable.put("accountName", oldNumber);
					
						Hashtable checkUserAccResult = runWsgOperationForResult(event, WsgService.WSG_TASK_CHECK_USER, checkUserTable);
						if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
							
							checkAmResultNotNull(checkUserAccResult);
							// Get the user names of the known accounts
							Event getAccounts =  new Event("sp/action/getAccounts", null, null);						
							fContext.sendEvent(getAccounts);
							Vector userNameVetor = (Vector) getAccounts.getResult().getPropertyByName("getUserNameResult");
							
							if (checkUserAccResult.containsKey("associatedAccountMdn")){
								
								Hashtable associatedAccountMDN = (Hashtable) checkUserAccResult.get("associatedAccountMdn");
								// After getUsername the table maps user name to numeric account
								// name, so local user names can be looked up as keys.
								associatedAccountMDN = getUsername(associatedAccountMDN);
									// The number belongs to another account when no local account is among its
									// associated ones.
									boolean isAccountAlreadyExist = true;
									// Every local user name found among the associated accounts
									// triggers its own WSG transaction (request 6) setting
									// device.mdn to the new number. If none matches, the flag is
									// set again and ACCOUNT_ALREADY_EXISTS is thrown.
									for(int i=0;i<userNameVetor.size();i++){
										if(associatedAccountMDN.containsKey(userNameVetor.elementAt(i))){
											isAccountAlreadyExist = false;
											System.out.println(" Updating account  "+userNameVetor.elementAt(i));
											readFromAccountsPrefs("userName", oldNumber);
											fPreferences.getString("device_id", null);
											checkUserTable.clear();
											Hashtable modify_hashtable= new Hashtable();
											modify_hashtable.put("device.mdn",newNumber);
											checkUserTable.put("accountName", oldNumber);
											checkUserTable.put("modify_hashtable",modify_hashtable);
											Event updateEvent = new Event(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, new Integer(6), checkUserTable);
											fContext.sendEvent(updateEvent);
											// The update's result replaces the caller's result, so
											// a failed update shows on the original event. On
											// success the old number's key also maps to the new
											// number in preferences.
											event.setResult(updateEvent.getResult());
											if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
												fPreferences.putString("phoneNumber", newNumber);
												fPreferences.putString(oldNumber, newNumber);
												Hashtable props = new Hashtable();
												props.put("accountName", oldNumber);
												Event evnt = new Event("sp/action/updateSettingsMDN", null, props);
												fContext.sendEvent(evnt);
												fContext.sendEvent(new Event("sp/action/session/store", null, null));
												fLogService.log(800, "Update phone number complete");
											}
									  }
								}
								if (isAccountAlreadyExist) {
									isMDNChangeDetected = true;
									throw new SyncplatformServiceException(ErrorCodes.ACCOUNT_ALREADY_EXISTS, "The account already exists.");
								}
							}
						}else if (event.getResult().getOperationResult() == Event.RESULT_FAILED && ((Integer)event.getResult().getPropertyByName("resultCode")).equals(new Integer(404))) {
							SyncplatformServiceException spExcep = new SyncplatformServiceException(ErrorCodes.MDN_CHANGED,"MDN change detected, PIN required");
							Hashtable excepProps	=	new Hashtable();
							excepProps.put("MOBILE_DEVICE_NUMBER", newNumber);
							spExcep.setExceptionProperties(excepProps);
							throw spExcep;
						}
					}

					
					// A PIN, when present, must pass Utils.isPinFormatValid before any update; an
					// absent PIN is allowed here.
					if (pin != null && !Utils.isPinFormatValid(pin)){
						throw new SyncplatformServiceException(ErrorCodes.PIN_FORMAT_INCORRECT,
						"Incorrect pin format, it must be 4 - 8 digits long");
					}
					
					fPreferences.remove(DIALING_CODE);
					newNumber = getFullPhoneNumber(event);
					oldNumber = fPreferences.getString("phoneNumber", null);
					
					// resolveMDNChange accepts the new number locally only, with no server
					// request.
					if (resolveChange != null){
						fPreferences.putString("phoneNumber", getFullPhoneNumber(event));
					}
					// REUSE_ACCOUNT adopts the new number and asks settings to reuse the account
					// saved under oldAccountName by an earlier first request.
					if(event.getPropertyByName("REUSE_ACCOUNT") != null) {
						fPreferences.putString("phoneNumber", newNumber);				
						Hashtable props = new Hashtable();
						props.put("accountName", fPreferences.getString(oldAccountName, null));
						props.put("REUSE_ACCOUNT", Boolean.TRUE);
						Event evnt = new Event("sp/action/updateSettingsMDN", null, props);
						fContext.sendEvent(evnt);
						fContext.sendEvent(new Event("sp/action/session/store", null, null));
					}
					else if (newNumber != null && pin != null) {
						
						Hashtable props = new Hashtable();
						props.put("phoneNumber", newNumber);
						props.put("accountName", oldNumber);
						
						String userName = readFromAccountsPrefs("userName", oldNumber);
						String devId = fPreferences.getString("device_id", null);
						String hashPin = Utils.createAuthHash(pin, userName, devId);
						if (hashPin == null) {
						throw new SyncplatformServiceException(ErrorCodes.MDN_CHANGED, "Cannot hash PIN");
						}
						
						props.clear();
						Hashtable modfiyTable = new Hashtable();
						modfiyTable.put("device.mdn",newNumber);
						props.put("accountName", oldNumber);
						props.put("modify_hashtable",modfiyTable);
						Event updateEvent = new Event(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, new Integer(6), props);
						fContext.sendEvent(updateEvent);
						event.setResult(updateEvent.getResult());
						if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {	
							fPreferences.putString("phoneNumber", newNumber);
							writeIntoAccountsPrefs("authPasswd", hashPin, oldNumber);
							Hashtable props2 = new Hashtable();
							props2.put("accountName", oldNumber);
							Event evnt = new Event("sp/action/updateSettingsMDN", null, props2);
							fContext.sendEvent(evnt);
							fContext.sendEvent(new Event("sp/action/session/store", null, null));
						}										
					}
					// Reached on every tablet path that did not throw, whether or not an update
					// succeeded, so detection starts afresh on the next event.
					isMDNChangeDetected = false;
				}
			}
		}
	}

	/**
	 * Detection runs only after provisioning (phProvisionState) and only while no change is
	 * pending, so a detected change is not recomputed on later events.
	 */
	private void checkMDNchange(Event event) throws SyncplatformServiceException {
		if (isMDNChangeDetected || !isStateProvisioned()){
			return;
		}

		String mdn = getFullPhoneNumber(event);
		if (mdn == null) {
			return;
		}

		if (isMDNchanged(mdn)){
			fLogService.i("VerificationHandler: MDN change detected. PIN required, otherwise any operation except RESET going to be failed");
			isMDNChangeDetected = true;
		}
	}
	
	/**
	 * Inverts the associated-account table, keeping only entries whose key is all digits. For
	 * example, {"5551234567": "u1", "alias": "u2"} becomes {"u1": "5551234567"}. If two numeric
	 * keys share a user name, the one enumerated last wins.
	 */
	Hashtable getUsername(Hashtable associatedAccountMDN){
		Hashtable userNameTable = new Hashtable();
		Enumeration enumeration = associatedAccountMDN.keys();
		while(enumeration.hasMoreElements()) {
			String aliasAccount = (enumeration.nextElement()).toString();
			if(containsOnlyNumbers(aliasAccount)){
				userNameTable.put(associatedAccountMDN.get(aliasAccount), aliasAccount);
			}
		}
		return  userNameTable;
	}
	
	/**
	 * An empty string has no non-digit character and so counts as numeric.
	 */
	public boolean containsOnlyNumbers(String choice) {
		   for (int i = 0; i < choice.length(); i++) {
			   if (!Character.isDigit(choice.charAt(i)))
				   return false;
			}

		   return true;
	}

	/**
	 * A missing stored number is never reported as a change; otherwise any difference in the full
	 * string counts, including a different dialing-code prefix.
	 */
	private boolean isMDNchanged(String newNumber) throws SyncplatformServiceException {
		String oldNumber = fPreferences.getString("phoneNumber", null);
		boolean isNumberChanged = oldNumber != null && !newNumber.equals(oldNumber);

		return isNumberChanged;
	}

	private void verifyNumber(Event event) throws SyncplatformServiceException {
		
		// An account name from the event is stored under its own key. A missing number fails only
		// when none was stored before and the event had already succeeded.
		String mdn = getFullPhoneNumber(event);
		String accountName = getAccountName(event);
		if (accountName != null) {
			writeIntoAccountsPrefs("accountName", accountName, accountName);
		}
		if (mdn != null) {
			fPreferences.putString("phoneNumber", mdn);
		}else if (!fPreferences.containsProperty("phoneNumber") && event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				throw new SyncplatformServiceException(ErrorCodes.PARAMETERS_MISSING_ERROR, "device MDN is not defined");
			
		}
	}

	private boolean isStateProvisioned() {
		return fPreferences.getBoolean("phProvisionState", false);
	}

	/**
	 * Numbers that start with 1 and have at least 10 characters are taken as complete, e.g.
	 * "15551234567". Anything else gets the dialing code prepended, so "5551234567" with code "1"
	 * becomes "15551234567". A null device_mdn or missing dialing code yields null. The dialing
	 * code is looked up first in every case, which may cost an AM request when it is not cached.
	 */
	private String getFullPhoneNumber(Event event) throws SyncplatformServiceException {
		String dialingCode = getDialingCode(event);
		String mdn = fContext.getProperty("device_mdn");
		if (mdn == null || !mdn.startsWith("1") || mdn.length() < 10) {
			mdn = (dialingCode != null && mdn != null) ? dialingCode + mdn : null;
		}
		return mdn;
	}

	/**
	 * The cached preference wins; otherwise AM operation 2 returns a country list, and the first
	 * entry's dialing code is both cached and returned. If the operation fails, null is returned
	 * and nothing is cached, so the next call tries again.
	 */
	private String getDialingCode(Event event) throws SyncplatformServiceException {
		String dialingCode = null;
		if (fPreferences.containsProperty(DIALING_CODE)) {
			dialingCode = fPreferences.getString(DIALING_CODE, null);
		} else {
			Hashtable amResult = runAMOperationForResult(event, 2);
			if (event.getResult().getOperationResult() == Event.RESULT_SUCCEEDED) {
				checkAmResultNotNull(amResult);
				Vector cList = (Vector) amResult.get("countries");
				if (cList == null || cList.isEmpty()) {
					throw new SyncplatformServiceException(ErrorCodes.PARAMETERS_MISSING_ERROR, "AM_TASK_RETRIEVE_LONG_CODES country list is null or empty, cannot retrieve dialing code.");
				}
				CountryInfo country = (CountryInfo) cList.elementAt(0);

				fPreferences.putString(DIALING_CODE, country.getDialingCode());

				dialingCode = country.getDialingCode();
			}
		}
		return dialingCode;
	}

	/**
	 * Returns null when the event has no properties or no accountName entry.
	 */
	private String getAccountName(Event event) {
		String accountName = null;
		if ((event.getProperties() != null) && (event.getProperties().containsKey("accountName"))) {
			accountName = (String) event.getProperties().get("accountName");
		}
		return accountName;
	}

}

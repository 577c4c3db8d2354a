/*
 * Runs one WSG web-service transaction for an account and reports its outcome as an Event. The
 * constructor gathers request values from session preferences, then account preferences, then the
 * input table, with input values read last and so taking precedence. execute() then builds one
 * transaction by type and configures the shared WsgManager connection (URL suffix, HTTP method,
 * Basic-style headers). It sends the request and turns the reply or any exception into the event's
 * properties. Each task is single-use, because execute() clears fWsgManager in its finally block.
 */
package com.torsavio.sync.service.wsg;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public class WsgTask implements InterruptRequestor {

	/**
	 * Set by cancel() and checked only once in execute(), just before send(), so it has no effect
	 * once the request is on its way.
	 */
	private boolean fCancelled = false;
	private WsgService fWsgService;
	private Object fUniqueToken;
	/**
	 * Expected to hold an Integer transaction type; execute() rejects null and any other class
	 * with error code 3.
	 */
	private Object fTransactions;
	/**
	 * Receives the transaction and its connection settings; it is null after execute() returns.
	 */
	private WsgManager fWsgManager;

	private String fPlatform;
	private String fPhoneNumber;
	private String fDeviceModel;
	private String fDeviceName;
	private String fClientVersion;
	private String fDeviceBaseModel;
	private String fUserName;
	private String fAuthUserName;
	private String fDeviceId;
	private String fPassword;
	private String fDevicePassword;
	private String fAuthPassword;
	private String fAssocToken;
	private String fAccountName;
	private String fPin;
	private Hashtable fModifyTable;
	private String fC2dmRegId;
	private String fSubscriberId;

	private boolean fPinSms;
	private String fNewPassword;
	private String fNewNumber;
	private String fEmail;
	private String fSchedule;

	public WsgTask(WsgService wsgService, Hashtable inputParameters,
			Object uniqueToken, Object transactions, WsgManager wsgManager) {

		fWsgService = wsgService;
		fUniqueToken = uniqueToken;
		fTransactions = transactions;
		fWsgManager = wsgManager;
		// Registers this task with the manager as its interrupt source before any request is
		// built.
		fWsgManager.setInterruptRequestor(this);

		String accountName = null;
		// The account name chosen here only selects which account preferences are read;
		// fAccountName itself comes from those preferences.
		if (inputParameters != null && inputParameters.containsKey("accountName")) {
			accountName = (String)inputParameters.get("accountName");
		}

		// accountPrefs may be null; each account-backed field below then falls back to "", except
		// fAccountName, which stays null.
		Preferences accountPrefs =  fWsgService.getAccountPreferences(accountName);
		Preferences prefs = fWsgService.getSessionPreferences();
		// Every field read in this block stays null when there is no session, unless the input
		// table below supplies it.
		if (prefs != null) { // session may not be set
			fWsgService.getlogService()
					.log(Integer.MIN_VALUE,
							"WsgTask|VAR: Reading parameters from Session: ");

			fPlatform = prefs.getString("platform", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: platform " + fPlatform);

			fPhoneNumber = prefs.getString("phoneNumber", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: phone number " + fPhoneNumber);

			fDeviceModel = prefs.getString("syncplatform_device_model", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: device model " + fDeviceModel);

			fDeviceName = prefs.getString("device_name", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: device Name " + fDeviceName);

			fClientVersion = prefs.getString(
					"syncplatform_device_software_version", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: client version " + fClientVersion);

			fDeviceBaseModel = prefs
					.getString("syncplatform_device_base_model", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: device base model " + fDeviceBaseModel);

			// User name, passwords and auth name come from the account preferences, while device
			// and platform values come from the session.
			fUserName = accountPrefs == null ? "" : accountPrefs.getString("userName", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: user name " + fUserName);

			fAuthUserName = accountPrefs == null ? "" : accountPrefs.getString("authUsername", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: auth username " + fAuthUserName);

			fDeviceId = prefs.getString("device_id", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: device id " + fDeviceId);

			fPassword = accountPrefs == null ? "" : accountPrefs.getString("PIN", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: password " + maskSecret(fPassword));

			fDevicePassword = accountPrefs == null ? "" : accountPrefs.getString("devicePassword", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: devcie password " + maskSecret(fDevicePassword));

			fAuthPassword = accountPrefs == null ? "" : accountPrefs.getString("authPasswd", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: auth password " + maskSecret(fAuthPassword));

			fAssocToken = prefs.getString("assocToken", "");
			if (accountPrefs != null)
				fAccountName = accountPrefs.getString("accountName", "");
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"AmTask|VAR: account Name " + fAccountName);

		}

		// Values found here override the preference values read above; a key that is absent leaves
		// the earlier value in place. A non-String value under any of these keys makes its cast
		// throw ClassCastException out of the constructor.
		if (inputParameters != null) {
			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask|VAR: Reading parameters from Event: ");

			if (inputParameters.containsKey("PIN")) {
				// "PIN" feeds both fPassword and fPin (set again below); fPin is the value used as
				// the Basic secret when the account name equals the phone number.
				fPassword = (String) inputParameters.get("PIN");
				fWsgService.getlogService().log(Integer.MIN_VALUE,
						"WsgTask|VAR: password " + maskSecret(fPassword));
			}

			if (inputParameters.containsKey("phoneNumber")) {
				fPhoneNumber = (String) inputParameters.get("phoneNumber");
				fWsgService.getlogService().log(Integer.MIN_VALUE,
						"WsgTask|VAR: phone number " + fPhoneNumber);
			}
			if (inputParameters.containsKey("authPasswd")) {
				fAuthPassword = (String) inputParameters.get("authPasswd");
				fWsgService.getlogService().log(Integer.MIN_VALUE,
						"WsgTask|VAR: auth password " + maskSecret(fAuthPassword));
			}

			if (inputParameters.containsKey("authUsername")) {
				fAuthUserName = (String) inputParameters.get("authUsername");
				fWsgService.getlogService().log(Integer.MIN_VALUE,
						"WsgTask|VAR: auth username " + fAuthUserName);
			}

			if (inputParameters.containsKey("assocToken")) {
				fAssocToken = (String) inputParameters.get("assocToken");
				fWsgService.getlogService().log(Integer.MIN_VALUE,
						"WsgTask|VAR: fAssocToken " + maskSecret(fAssocToken));
			}
			
			if (inputParameters.containsKey("PIN")) {
				fPin = (String) inputParameters.get("PIN");
				fWsgService.getlogService().log(Integer.MIN_VALUE,
						"WsgTask|VAR: fAssocToken " + maskSecret(fPin));
			} 
			
			if (inputParameters.containsKey("modify_hashtable")) {
				// Kept as given and later passed to createModifyEndpoints for the modify
				// transaction.
				fModifyTable = (Hashtable) inputParameters.get("modify_hashtable");
				fWsgService.getlogService().log(Integer.MIN_VALUE,
						"WsgTask|VAR: Modifyable" + fModifyTable);
			} 
			
			if (inputParameters.containsKey("C2DM_REG_ID")) {
				fC2dmRegId = (String) inputParameters.get("C2DM_REG_ID");
				fWsgService.getlogService().log(Integer.MIN_VALUE,
						"WsgTask|VAR: fC2dmRegId" + fC2dmRegId);
			} 
			

		}
	}

	// Secret values are never written to the log in clear text
	private static String maskSecret(String secret) {
		// Any non-null value, even an empty string, logs as "***", so its length is not revealed
		// either.
		return secret == null ? "null" : "***";
	}

	@Override
	public boolean isInterruptRequested() {
		// Currently, cancelling a WSG task means setting a flag.
		// This flag is only checked in execute() function, but not sent to the
		// server.
		// The summary is that it's not possible to cancel an ongoing
		// transaction immediately,
		// nor is it possible to stop it before it is sent to the server.
		return false;
	}

	public Event execute() {

		// The "id" entry lets a receiver match this response to the request token.
		Hashtable properties = new Hashtable();
		properties.put("id", getUniqueToken());

		Event result = new Event(
				WsgService.WSG_EVENT_TRANSACTIONS_RESPONSE, null, properties, 0);

		// Only one transaction is ever built, so the index reported on failure is always 0.
		int transactionIndex = 0;

		try {

			if (fTransactions == null) {
				throw new SyncplatformServiceException(
						3,
						"Incorrect event data. An Integer or Vector of integers expected, but received: null");
			}
			// A single Integer is the only accepted form; addTransaction() turns it into exactly
			// one queued transaction.
			if (fTransactions instanceof Integer) {
				transactionIndex = 0;
				addTransaction((Integer) fTransactions);
			} else {
				throw new SyncplatformServiceException(
						3,
						"Incorrect event data. An Integer or Vector of integers expected, but received: "
								+ fTransactions.getClass().getName());
			}

			fWsgService.getlogService().log(Integer.MIN_VALUE,
					"WsgTask: Sending WSG transaction...");

			// Last point at which cancel() can stop the task; the result is then RESULT_CANCELLED
			// with no failure properties.
			if (fCancelled) {
				throw new OperationCancelledException();
			}

			// this is where SDK sends the request
			fWsgManager.send();

			// retrieve the results
			{
				// get(0) returns the transaction queued by addTransaction();
				// getTransactionResult() may throw SyncplatformServiceException, which the first
				// catch then records.
				properties.put(
						"results_0",
						getTransactionResult((Integer) fTransactions,
								fWsgManager.get(0)));
			}

		} catch (SyncplatformServiceException ex) {
			// Leaves an existing failure record untouched rather than overwriting it.
			if (!properties.containsKey("incorrectOperationIndex")) {
				failResultEvent(result, transactionIndex, ex.getErrorCode(), ex);
			}
		} catch (HttpException ex) {
			// 403 is mapped to 31 and 503 to 29. Any other status code is the result code.
			if (ex.getStatusCode() == 403) {
				failResultEvent(result, transactionIndex,
						ErrorCodes.SERVER_FORBIDDEN_ERROR, ex);
			} else if (ex.getStatusCode() == 503) {
				failResultEvent(result, transactionIndex,
						ErrorCodes.SERVER_UNAVAILABLE_ERROR, ex);
			} else {
				failResultEvent(result, transactionIndex,
						ex.getStatusCode(), ex);
			}
		} catch (TransportException ex) {
			// Detail 1 maps to COMMUNICATION_ERROR; any other detail value becomes the result code
			// itself. Both paths use the overload that also records the account name and does not
			// log.
			if (ex.getExceptionDetail() == 1) {
				failResultEvent(result, transactionIndex,
						ErrorCodes.COMMUNICATION_ERROR, ex, fAccountName);
			} else {
				failResultEvent(result, transactionIndex,
						ex.getExceptionDetail(), ex, fAccountName);
			}
		} catch (OperationCancelledException e) {
			result.setOperationResult(Event.RESULT_CANCELLED);
		} catch (Exception ex) {
			failResultEvent(result, transactionIndex,
					ErrorCodes.UNKNOWN_ERROR, ex);
		} finally {
			// Runs on every path, so a second execute() call fails at the first manager access and
			// reports UNKNOWN_ERROR.
			fWsgManager = null;
		}
		return result;
	}

	/**
	 * Marks the event failed, logs at level 1000 with the exception, and stores the failing index,
	 * exception and numeric result code for the receiver.
	 */
	private void failResultEvent(Event result, int transactionIndex,
			int errorCode, Exception ex) {
		result.setOperationResult(Event.RESULT_FAILED);
		fWsgService.getlogService().log(
				1000,
				"WsgTask: AM transaction failure: " + transactionIndex
						+ ", errorCode " + errorCode, ex);

		result.getProperties().put("incorrectOperationIndex",
				new Integer(transactionIndex));
		result.getProperties().put("exception", ex);
		result.getProperties().put("resultCode", new Integer(errorCode));
	}

	/**
	 * Same failure record as the other overload plus "accountName", but written without a log
	 * entry; only transport errors use it.
	 */
	private void failResultEvent(Event result, int transactionIndex,
			int errorCode, Exception ex, String accountName) {
		result.setOperationResult(Event.RESULT_FAILED);
	
		result.getProperties().put("incorrectOperationIndex",
				new Integer(transactionIndex));
		result.getProperties().put("exception", ex);
		result.getProperties().put("accountName", accountName);
		result.getProperties().put("resultCode", new Integer(errorCode));
	}
	/**
	 * Builds the transaction for one type and configures the manager's connection for it. Unknown
	 * types raise code 3, and a ClassCastException while building is also reported as code 3.
	 */
	private void addTransaction(Integer transactionType)
			throws SyncplatformServiceException {

		fWsgService.getlogService().log(Integer.MIN_VALUE,
				"WsgTask: Adding Wsg transaction: " + transactionType);

		try {

			if (transactionType != null) {

				WsgTransaction tx = null;

				switch (transactionType.intValue()) {

				// GET of the account path keyed by phone number, authenticated with fixed shared
				// client credentials rather than any account secret.
				case WsgService.WSG_TASK_CHECK_USER: {

					tx = WsgTransaction.createCheckUser();
					tx.setSubscriberId(fSubscriberId);
					fWsgManager.getWsgConnectionInfo().setAppendURL("/wsg/public/nab/v1/account/" + fPhoneNumber);
					fWsgManager.getWsgConnectionInfo().isPostRequest = false; //this is get request
					fWsgManager.getWsgConnectionInfo().httpRequestType = "GET";
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization", "Basic " + getAuthorizationCode("tablet_user", "YOUR_TABLET_USER_PASSWORD"));
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization-Domain", "torsavio");
					fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Client-Authorization", "Basic " + getXF1ClientAuthorizationCode("shared.tablet", "tablet_client_id", "YOUR_CLIENT_SECRET"));
					
					break;
				}
				
				case WsgService.WSG_TASK_CREATE_TOKEN: {
					
					System.out.println("WSG Task create TOKEN callled...");
					
					// The account name is passed as both arguments; the request is a POST with an
					// XML body.
					tx = WsgTransaction.createToken(fAccountName, fAccountName);		
					tx.setSubscriberId(fSubscriberId);
					
					fWsgManager.getWsgConnectionInfo().setAppendURL("/wsg/public/nab/v1/account/createtoken");
					fWsgManager.getWsgConnectionInfo().isPostRequest = true;//this is a posr request
					fWsgManager.getWsgConnectionInfo().httpRequestType = "POST";
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization", "Basic " + getAuthorizationCode("tablet_user", "YOUR_TABLET_USER_PASSWORD"));
					fWsgManager.getWsgConnectionInfo().headers.put("Content-type", "application/xml");
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization-Domain", "torsavio");
					fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Client-Authorization", "Basic " + getXF1ClientAuthorizationCode("shared.tablet", "tablet_client_id", "YOUR_CLIENT_SECRET"));
					break;
				}
				case WsgService.WSG_TASK_CREATE_DEVICE: {	
					
					// POST that associates this device with the account; the query string asks for
					// account information in the reply.
					tx = WsgTransaction.createAccountAssociation(fAccountName, fAssocToken, fClientVersion, fDeviceModel, fDeviceId, fPhoneNumber, fC2dmRegId, fDeviceName);
					fWsgManager.getWsgConnectionInfo().setAppendURL("/wsg/public/nab/v1/" + fAccountName + "/endpoints?accountInfo=true");
					fWsgManager.getWsgConnectionInfo().isPostRequest = true;//this is a posr request
					fWsgManager.getWsgConnectionInfo().httpRequestType = "POST";
					
					// The comparison ignores case. For example, account name "5551234" with phone
					// number "5551234" sends "5551234:" plus the PIN with type F1:Pin; any other
					// account name sends its association token with type F1:Token.
					if(fAccountName.equalsIgnoreCase(fPhoneNumber)){ //if Phone Number also has to be sent as a username, we use PIN as the token
						fWsgManager.getWsgConnectionInfo().headers.put("Authorization", "Basic " + getAuthorizationCode(fAccountName, fPin));
						fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Authorization-Type", "F1:Pin");
					} else{
						fWsgManager.getWsgConnectionInfo().headers.put("Authorization", "Basic " + getAuthorizationCode(fAccountName, fAssocToken));
						fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Authorization-Type", "F1:Token");
					}
					
					fWsgManager.getWsgConnectionInfo().headers.put("Content-type", "application/xml");
					fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Client-Authorization", "Basic " + getXF1ClientAuthorizationCode("shared.tablet", "tablet_client_id", "YOUR_CLIENT_SECRET"));
					break;
				}
				case WsgService.WSG_TASK_GET_DEVICE_ATTRIBUTES: {

					// GET of the endpoints under fUserName; both Basic and client authorization
					// here use the device password.
					tx = WsgTransaction.createGetDeviceAttributes();
				
					fWsgManager.getWsgConnectionInfo().setAppendURL("/wsg/public/nab/v1/" + fUserName + "/endpoints");
					fWsgManager.getWsgConnectionInfo().isPostRequest = false; //this is get request
					fWsgManager.getWsgConnectionInfo().httpRequestType = "GET";
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization", "Basic " + getAuthorizationCode(fUserName, fDevicePassword));
					fWsgManager.getWsgConnectionInfo().headers.put("Content-type", "application/xml");
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization-Domain", "torsavio");
					fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Client-Authorization", "Basic " + getXF1ClientAuthorizationCode("tablet", fDeviceId, fDevicePassword));
					break;
				}
				case WsgService.WSG_TASK_REMOVE_ACCOUNT_ASSOCIATION: {
	
					// DELETE of this device's endpoint under fAccountName; no Content-type header
					// is added here.
					tx = WsgTransaction.createRemoveAccountAssociation(fPhoneNumber, fClientVersion);					
					fWsgManager.getWsgConnectionInfo().setAppendURL("/wsg/public/nab/v1/" + fAccountName + "/endpoints/" + fDeviceId);
					fWsgManager.getWsgConnectionInfo().isPostRequest = false;
					fWsgManager.getWsgConnectionInfo().httpRequestType = "DELETE";
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization", "Basic " + getAuthorizationCode(fAccountName, fDevicePassword));
					fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Client-Authorization", "Basic " + getXF1ClientAuthorizationCode("tablet", fDeviceId, fDevicePassword));
					break;
				}
				case WsgService.WSG_TASK_MODIFY_ACCOUNT_PROPERTIES: {
					
					// PUT of endpoint changes built from fModifyTable, flagged with isPostRequest
					// true like the POST cases.
					tx = WsgTransaction.createModifyEndpoints(fModifyTable, fDeviceId, fDeviceName);
					fWsgManager.getWsgConnectionInfo().setAppendURL("/wsg/public/nab/v1/" + fUserName + "/endpoints");
					fWsgManager.getWsgConnectionInfo().isPostRequest = true;
					fWsgManager.getWsgConnectionInfo().httpRequestType = "PUT";
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization", "Basic " + getAuthorizationCode(fUserName, fDevicePassword));
					fWsgManager.getWsgConnectionInfo().headers.put("Content-type", "application/xml");
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization-Domain", "torsavio");
					fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Client-Authorization", "Basic " + getXF1ClientAuthorizationCode("tablet", fDeviceId, fDevicePassword));
					break;
				}
				
				case WsgService.WSG_TASK_GET_ACCOUNT_PU: { // "Get account Provisioning URL from Registrar"
					System.out.println("--------WSG_TASK_GET_ACCOUNT_PU Request------------");
					tx = WsgTransaction.createGetAccountPU();
					tx.setSubscriberId(fSubscriberId);
					
					// GET of the registrar's service URLs with the phone number as the "mdn" query
					// value.
					fWsgManager.getWsgConnectionInfo().setAppendURL("/wsg/public/nab/v1/registrar/service-urls?mdn=" + fPhoneNumber);
					fWsgManager.getWsgConnectionInfo().isPostRequest = false; //this is get request
					fWsgManager.getWsgConnectionInfo().httpRequestType = "GET";
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization", "Basic " + getAuthorizationCode("tablet_user", "YOUR_TABLET_USER_PASSWORD"));
					fWsgManager.getWsgConnectionInfo().headers.put("Authorization-Domain", "torsavio");
					fWsgManager.getWsgConnectionInfo().headers.put("X-F1-Client-Authorization", "Basic " + getXF1ClientAuthorizationCode("shared.tablet", "tablet_client_id", "YOUR_CLIENT_SECRET"));
					break;
				}
				

				default:
					throw new SyncplatformServiceException(
							3,
							"Unknown WSG transaction type: "
									+ transactionType.intValue());

				}

				// Platform is set on every queued transaction just before it is handed to the
				// manager.
				if (tx != null) {

					tx.setPlatform(fPlatform);

					fWsgManager.add(tx);
				}
			}

		} catch (ClassCastException ex) {
			throw new SyncplatformServiceException(
					3, ex.getMessage());
		}

	}

	/**
	 * A result of 0 yields a table of output values for the type; any other result is mapped to an
	 * error code and thrown, so execute() records failure at index 0.
	 */
	private Hashtable getTransactionResult(Integer transactionType,
			WsgTransaction tx) throws TransportException,
			OperationCancelledException, SyncplatformServiceException {

		int wsgRes = tx.getResult();

		fWsgService.getlogService().log(
				Integer.MIN_VALUE,
				"WsgTask: Wsg transaction completed, type = "
						+ transactionType.intValue() + ", result = " + wsgRes);

		Hashtable outputParams = new Hashtable();

		if (wsgRes == 0) {

			// Types without a case here (token, remove, modify, provisioning URL) succeed with an
			// empty table.
			switch (transactionType.intValue()) {

			case WsgService.WSG_TASK_CHECK_USER: {

				String userName = tx.getUserName();
				if (userName != null) {
					outputParams.put("userName", userName);
				}

				Hashtable associatedAccount = tx.getAssociatedAccount();
				if (associatedAccount != null) {
					// The associated-account table is copied under "associatedAccountMdn",
					// together with this task's account name.
					outputParams.put("associatedAccountMdn", associatedAccount);
					outputParams.put("deviceAccount", fAccountName);
				}
				break;
			}

			// Server-issued device credentials come back as "deviceUserName"/"devicePassword"; the
			// account credentials reuse the input keys "userName" and "PIN".
			case WsgService.WSG_TASK_CREATE_DEVICE: {

				String deviceUserName = tx.getDeviceUserName();
				if (deviceUserName != null)
					outputParams.put("deviceUserName", deviceUserName);
				String devicePassword = tx.getDevicePassword();
				if (devicePassword != null)
					outputParams.put("devicePassword", devicePassword);
				String f1AccountUserName = tx.getAccountUserName();
				if (f1AccountUserName != null)
					outputParams.put("userName", f1AccountUserName);
				String f1AccountPassword = tx.getAccountPassword();
				if (f1AccountPassword != null)
					outputParams.put("PIN", f1AccountPassword);
				
				break;
			}

			case WsgService.WSG_TASK_GET_DEVICE_ATTRIBUTES: {

				if (tx.getResultsTable() != null) {
					outputParams.put("attribute_result", tx.getResultsTable());
				}
				break;
			}

			}
		} else {

			// if failure then the Event with failure result code is created; no
			// additional data is sent

			int resultCode;

			// Only 1, 4, 5, 6 and 11 have their own codes. For example, 5 becomes DEVICE_LOCKED,
			// while 7 or any other unlisted value becomes CONFIGURATION_ERROR.
			switch (wsgRes) {

			case 1: {
				resultCode = ErrorCodes.RESULT_FAILED;
				break;
			}

			case 4: {
				resultCode = ErrorCodes.OPERATION_NOT_ALLOWED;
				break;
			}

			case 5: {
				resultCode = ErrorCodes.DEVICE_LOCKED;
				break;
			}

			case 6: {
				resultCode = ErrorCodes.USER_NOT_ELIGIBLE;
				break;
			}

			case 11: {
				resultCode = ErrorCodes.ACCOUNT_LOCKED;
				break;
			}

			default:
				resultCode = ErrorCodes.CONFIGURATION_ERROR;
				break;
			}
			
			System.out.println("SYNML-CORE: WSG ErrorCode  "+wsgRes+ "Result Code"+resultCode);
			throw new SyncplatformServiceException(resultCode,
					"WSG transaction failed with the result code: " + wsgRes);

		}

		return outputParams;
	}

	/**
	 * Only a flag; it stops the task only if it lands before execute() reaches its check.
	 */
	public void cancel() {
		fCancelled = true;
	}

	public Object getUniqueToken() {
		return fUniqueToken;
	}
	
	/**
	 * Base64 of "name:secret" using the platform default charset; for example, "a" and "b" give
	 * "a:b", which encodes to "YTpi".
	 */
	private String getAuthorizationCode(String accountName, String assocToken){
		byte[] pass=Base64.encode((accountName + ":" + assocToken).getBytes());
		return new String(pass);
	}
	/**
	 * Encodes twice: "userid:clientId" is Base64-encoded first, then that text plus ":" plus the
	 * password is encoded again. For example, "a" and "b" give the inner "YTpi", and the outer
	 * input is "YTpi:" followed by the password.
	 */
	private String getXF1ClientAuthorizationCode(String userid, String clientId, String Passwd){
		byte[] temp=Base64.encode((userid + ":" + clientId).getBytes());
		byte[] pass=Base64.encode((new String(temp) + ":" + Passwd).getBytes());		
		return new String(pass);
	}
}

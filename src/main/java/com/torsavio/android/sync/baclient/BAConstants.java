/*
 * Shared keys, identifiers and formats for the client: SharedPreferences keys, Intent extra names
 * and actions, dialog ids, request codes for startActivityForResult, sync status codes and
 * validation regexes. Classes read them through this interface, so each value must equal whatever
 * string or number the writing and reading sides use, and renaming a preference key leaves data
 * stored under the old key unread.
 */
package com.torsavio.android.sync.baclient;

/**
 * Every field in an interface is implicitly public, static and final, so the written modifiers add
 * nothing, and implementing classes can use the names unqualified.
 */
public interface BAConstants {

	public static final String BA_EULA_ACCEPTED = "BA_EULA_ACCEPTED";
	/**
	 * Name of the SharedPreferences file that AuthorizePinRetrieval opens with MODE_PRIVATE;
	 * renaming it also requires editing CLIENT_SHARED_FILE_PATH.
	 */
	public static final String BA_APP_PREFERENCES = "BA_APP_PREFERENCES";
	public static final String BA_MOBILE_PHONE_NUMBER = "BA_MOBILE_PHONE_NUMBER";
	/**
	 * Preference key for the stored PIN; AuthorizePinRetrieval reads it with its own fallback of
	 * "" rather than BA_PIN_DEFAULT.
	 */
	public static final String BA_PIN = "BA_PIN";
	/**
	 * Four digits, so it passes ACCEPTABLE_PIN_FORMAT, which allows 4 to 8 digits.
	 */
	public static final String BA_PIN_DEFAULT = "0000";
	public static final String BA_MOBILE_DEVICE_NUMBER = "MOBILE_DEVICE_NUMBER";
	public static final String BA_CURRENT_SCHEDULE = "BA_CURRENT_SCHEDULE";
	/**
	 * Boolean preference written from the checkbox in AuthorizePinRetrieval just before account
	 * creation starts.
	 */
	public static final String PIN_RESTORE_AUTHORIZED = "PIN_RESTORE_AUTHORIZED";
	public static final String BA_INTENT_EXTRAS_ERROR_MESSAGE = "errorMessage";
	public static final String LAUNCH_FROM_SETUP = "launchFromSetup";
	public static final String BA_INTENT_EXTRAS_LINK_RESTORE = "LinkedAccountRestore";
	public static final String BA_INTENT_EXTRAS_ANOTHER_BAAPP = "AnotherBAApp";
	/**
	 * AddAccountOptionsScreen reads this with Bundle.getBoolean, so a missing key counts as false
	 * and the screen offers a new account.
	 */
	public static final String BA_INTENT_EXTRAS_NEW_ACCOUNT_EXIST = "newAccountExist";
	public static final String BA_INTENT_EXTRAS_REUSE_ACCOUNT = "ReuseAccounts";
	public static final String BA_INTENT_EXTRAS_SENT_MDN = "sent_MDN";
	public static final String BA_INTENT_EXTRAS_PREFILL_MDN = "PREFILL_MDN";
	public static final String BA_INTENT_EXTRAS_NEW_LINK_EXISTING = "New_link_existing";
	public static final String BA_INTENT_EXTRAS_SYNC_ACCOUNT_NAME = "com.torsavio.android.sync.extra.ACCOUNT_NAME";
	public static final String SYSTEM_INFO_FILE_NAME = "system.properties";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	public static final String SCREEN_LOCK = "Screen Lock";
	public static final String BA_OPTION_TO_LINK_ACCOUNT = "option_to_link_account";
	public static final String BA_NEED_TO_SHOW_PIN = "show_pin_on_start_up";
	public static final String PARAM_PASSWORD = "PARAM_PASSWORD";
	public static final String PARAM_ACCOUNT_TYPE = "PARAM_ACCOUNT_TYPE";
	public static final String BA_UPDATED_MDN = "updatedMdn";
	/**
	 * Same string as OPERATION_RESULT_ACCOUNT_NAME below, so within one Bundle or Intent the two
	 * names address a single entry.
	 */
	public static final String BA_INTENT_EXTRAS_ACCOUNT_NAME = "accountName";
	public static final String CHECK_ACCOUNT_RESULT_DEVICE_MDN = "userName";
	public static final String CHECK_ACCOUNT_RESULT_ASSOCIATED_ACCOUNT_MDN = "associatedAccountMdn";
	public static final String OPERATION_RESULT_ACCOUNT_NAME = "accountName";
	public static final String KEY_RESULTS_0 = "results_0";
	/**
	 * AddAccountOptionsScreen tests only for presence with hasExtra, so putting this extra with
	 * any value, even false, turns linking on.
	 */
	public static final String ALLOW_LINK_ACCOUNT = "allow_link_account";
	public static final String PARAM_OLD_MOBILE_DEVICE_NUMBER = "OLD_MOBILE_DEVICE_NUMBER";
	public static final String REMOVE_ACCOUNT_CALLBACK = "removeAccountCallback";
	
	public static final String WIFI_DONT_SHOW_MESSAGE_AGAIN = "WIFI_DONT_SHOW_MESSAGE_AGAIN";
	public static final String BA_ACCOUNT_CREATED = "BA_ACCOUNT_CREATED";
	
	// Marks that the app was started after an upgrade
	public static final String ON_UPGRADE = "onUpgrade";
	
	/**
	 * Joined with CLIENT_SHARED_FILE_PATH this gives the other package's preference file,
	 * "/data/data/com.torsavio.android.sync.samsungi800baclient/shared_prefs/BA_APP_PREFERENCES.xml".
	 * The file name must stay equal to BA_APP_PREFERENCES plus ".xml", because Android stores
	 * preferences named X in shared_prefs/X.xml.
	 */
	public static final String BA_CLIENT_PACKAGE_PATH = "/data/data/com.torsavio.android.sync.samsungi800baclient";
	public static final String CLIENT_SHARED_FILE_PATH = "/shared_prefs/BA_APP_PREFERENCES.xml";
	

	// Account settings
	public static final int ACCOUNTS_MENU_OPTION = 0;
	public static final int SCHEDULE_MENU_OPTION = 1;
	public static final int CHANGEPIN_MENU_OPTION = 2;
	public static final int ABOUT_MENU_OPTION = 3;
	
	
	
	// Receiver and action identifiers
	public static final String RECEIVER_ACTION = "com.torsavio.android.sync.baclient.service.ReceiverAction";
	public static final String RESET_RECEIVER = "RESET_RECEIVER";
	public static final String RESET_ACTION = "com.torsavio.android.sync.baclient.service.ResetAction";
	public static final String ACTION_DEVICE_MDN_CHANGE = "com.torsavio.android.sync.service.ACTION_MDN_CHANGE";

	// Constants for the App/Message Handler portion of the AGENT
	public static final String APP_ID = "app";
	public static final String SENDER_ID = "sender";
	public static final String C2DM_REG_ID = "C2DM_REG_ID";
	/**
	 * Status codes are Strings, so compare them with equals, not ==; in numeric order they run
	 * succeeded 0, incomplete 1, cancelled 2, failed 3, which is not the order they are declared
	 * in.
	 */
	public static final String SYNC_STATUS_INCOMPLETE = "1";
	public static final String SYNC_STATUS_SUCCEEDED = "0";
	public static final String SYNC_STATUS_FAILED = "3";
	public static final String SYNC_STATUS_CANCELLED = "2";
	public static final String NATIVE_MDN_UPDATED = "isNativeMdnUpdated";

	// Constants specific to the MessageHandler for BA App
	public static final String BA_TRACKED_ACCOUNT_NAME = "BA_TRACKED_ACCOUNT_NAME";
	public static final String NEW_ACCOUNT_ACTIVITY = "NewAccount";
	public static final String RESTORE_ACCOUNT_ACTIVITY = "RestoreAccount";
	public static final String SEND_TOKEN_ACTIVITY = "SendToken";
	public static final String LINK_EXISTING_ACCOUNT = "LinkExistingAccount";
	public static final String LINKED_ACCOUNT = "LinkedAccount";
	public static final String AUTH_PIN_RETRIVE_ACTIVITY = "AuthorizePinRetrieval";

	public static final String SYNC_RECEIVER = "SYNC_RECEIVER";

	// Constants for BA Client Mode
	public static final String C2DM_GOOGLE_SIGNUP = "c2dm_google_signup";
	public static final String RETRY_AFTER_TIME = "RETRY_AFTER_TIME";
	/**
	 * Same text as the final path segment of BA_CLIENT_PACKAGE_PATH.
	 */
	public static final String BA_INENT = "com.torsavio.android.sync.samsungi800baclient";
	public static final String DEBUG_SHORT_CODE = "#33284";
	public static final String RESET_SHORT_CODE = "##7373822";

	public static final String IS_LINK_ACCOUNT_INVALID_STATE = "IS_LINK_ACCOUNT_INVALID_STATE";

	
	// Setup wizard launch related constants
	
	public static final String SETUP_WIZARD_INTENT = "com.sec.android.app.setupwizard.START_SETUPWIZARD_LANG";
	public static final String SETUP_WIZARD_HOME = "launchSetupWizardHome";
	public static final String GOOGLE_LOGIN_INTENT = "com.sec.android.app.setupwizard.START_GOOGLE_SERVICE_LOGIN";
	public static final String LAUNCH_FROM_EULA = "launchfromEula";
	
	// Validation related constants
	public static final String ACCEPTABLE_MDN_FORMAT = "\\d{10,11}";
	/**
	 * Under whole-input matching this accepts 4 to 8 digits: "1234" and "12345678" pass, "123" and
	 * "123456789" fail.
	 */
	public static final String ACCEPTABLE_PIN_FORMAT = "\\d{4,8}";
	public static final String ACCEPTABLE_TOKEN_FORMAT = "\\w";
	public static final long MAX_WAIT_FOR_SERVICE = 70000;
	
	// Update check constants
	
	public static final int UPDATE_NOTREQUIRED= 0;
	public static final int UPDATE_OPTIONAL= 1;
	public static final int UPDATE_MANDATORY= 2;
	public static final String UPDATE_URL = "failure.updUrl";
	public static final String UPDATE_CHECK_RESULT_STATUS = "failure.status";
	
	// Dialog box related constants
	public static final String MDN_CHANGED_HANDLED = "mdn_changed_for_acc:";
	/**
	 * MDN_CHANGED_DIALOG and GOOGLE_SIGN_UP_OPTIONAL_DLG share the value 10; onCreateDialog
	 * receives only the number, so one activity can serve just one of them.
	 */
	public static final int MDN_CHANGED_DIALOG = 10;
	public static final int GOOGLE_SIGN_UP_OPTIONAL_DLG = 10;
	public static final int GOOGLE_SIGN_UP_MANDATORY_DLG = 20;
	public static final int NEW_PIN_CONFIRM_ERROR_DLG_ID = 200;
	public static final int PIN_FORMAT_ERROR_DLG_ID = 300;
	/**
	 * Dialog ids are scoped to an activity and are separate from request codes, so the 100 here
	 * does not collide with BA_EULA_ACCEPT_REQUEST.
	 */
	public static final int ACCOUNT_EXISTS_ERROR_DLG_ID = 100;
	public static final int BA_CANNOT_RUN_ERROR_DLG_ID = 900;
	public static final int INCORRECT_PIN_ERROR_DLG_ID = 700;
	public static final int CHANGE_PIN_SAMEVALUE_ERROR_DLG_ID = 800; 
	public static final int RESTORE_OP_COMPLETED_DLG_ID = 400;
	public static final int SYNC_IN_PROGRESS_DLG_ID = 500;
	public static final int UPDATE_FAILED_DLG_ID = 5;
	public static final int SELECT_SYNC_SCHEDULE_DLG_ID = 600;
	public static final int MDN_INVALID_ERROR_DLG_ID = 1800;
	public static final int MDN_EMPTY_ERROR_DLG_ID = 1400;
	public static final int MDN_FORMAT_ERROR_DLG_ID = 1300;
	public static final int TOKEN_FORMAT_ERROR_DLG_ID = 1500;
	public static final int TOKEN_EXPIRED_ERROR_DLG_ID = 1600;
	public static final int NEW_ACCOUNT_DIALOG = 1200;
	public static final int ACCOUNT_EXIST_ONDEVICE_ERROR_DLG_ID = 1900; 
	public static final int INVALID_MODEL_DIALOG = 1000;
	public static final int PREINSTALLED_MODEL_DIALOG = 1100;
	public static final int ALLOW_RETAIN_LINK_CONTACTS_DLG = 2100;
	public static final int INVALID_ACCOUNT = 2000;

	// Activity request IDs
	public static final int BA_EULA_ACCEPT_REQUEST = 100;
	public static final int RESTORE_ACTIVITY_REQUEST = 200;
	public static final int NEW_ACCOUNT_ACTIVITY_REQUEST = 300;
	public static final int AUTHORIZE_PIN_RETRIEVE_ACTIVITY_REQUEST = 400;
	public static final int CHANGE_PIN_AUTHENTICATE_ACTIVITY_REQUEST = 500;
	public static final int CHANGE_PIN_NEWPIN_ACTIVITY_REQUEST = 600;
	public static final int MDN_CHANGED_REQUEST = 800;
	public static final int PIN_CHANGED_REQUEST = 900;
	public static final int SOFTWARE_UPDATE_REQUEST = 1000;
	public static final int MULTIPLE_ACCOUNT_REQUEST = 1100;
	public static final int SEND_TOKEN_REQUEST = 1200;
	public static final int RESTORE_BOTH_ACCOUNTS_REQUEST = 1300;
	public static final int RESTORE_ASSOCIATED_ACCOUNT_REQUEST = 1400;
	public static final int LINK_EXISTING_ACCOUNT_REQUEST = 1600;
	public static final int FORCE_NEW_ACCOUNT_REQUEST = 700;
	public static final int BA_ACCOUNT_LIST_REQUEST = 1800;
	public static final int STARTUP_ERROR_MESSAGE = 1900;
	public static final int ADD_ACCOUNT_REQUEST = 1700;
	/**
	 * AddAccountOptionsScreen uses 1500 for all three screens it launches and treats a RESULT_OK
	 * from any of them the same way.
	 */
	public static final int ADD_ACCOUNT_OPTIONS_SCREEN_REQUEST = 1500;
}

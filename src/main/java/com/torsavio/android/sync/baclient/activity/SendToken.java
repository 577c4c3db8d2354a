/*
 * Takes the token the user types after a code was sent to a phone number and uses it to create the
 * associated account through the bound BA sync manager service. The account is then registered
 * with the Android AccountManager and the contacts provider. onCreate reads the number and restore
 * flag from the intent and wires the OK button, which starts CreateAssociatedAccountTask. That
 * task shows a progress dialog and holds a screen-dim wake lock until onPostExecute or onDestroy
 * releases them. It then either finishes with the account name or starts a forced full sync, whose
 * SyncProgressListener fills the shared item counters the dialogs display.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.rpc.ErrorCodes;
import com.torsavio.android.sync.rpc.WSGErrorCodes;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is the enter token activity class for system.
 * 
 */
public class SendToken extends AccountAuthenticatorActivity {

	private Button okButton;
	
	/**
	 * Kept so the inner task and listeners can reach the activity for dialogs, system services and
	 * preferences.
	 */
	Context ctx = this;
	/**
	 * Phone number from the "sent_MDN" extra; it becomes the first task parameter and stays null
	 * when the extra is absent.
	 */
	private String mdnNum = null;
	Map<String, Object> configuration = null;
	/**
	 * Starts as the typed-for phone number and is replaced by the server's "accountName" extra
	 * when one comes back; the result intent and any retry use this latest value.
	 */
	String accountName = null;
	private EditText tokenET;
	private TextView tokenTV;
	private BASyncManagerClientHelper baSrvcMgrClntHlpr ;
	private	ErrorDisplayer errorDisplayer;
	/**
	 * Total items expected while receiving, shown as the "of" figure in the progress message.
	 */
	private int itemChanges;
	/**
	 * Counted up by the sync listener; added to receivingItemsCount for the completion dialog.
	 */
	private int sendingItemsCount;
	private int receivingItemsCount;
	private ProgressDialog progressDialog;
	/**
	 * Chooses the "restoring" progress text over "authenticating" and keeps the same-number
	 * message from replacing INVALID_PARAMETERS_ERROR text.
	 */
	private boolean isLinkRestore = false;
	/**
	 * The running task, or null; onDestroy uses it to release the dialog and wake lock and to
	 * cancel.
	 */
	private CreateAssociatedAccountTask createAssociatedAccountTask = null; 
	
	/**
	 * This method is the entry point of the activity.
	 * 
	 * Initializes the display by setting the layout
	 * and creates the elements in the screen
	 * 
	 * @param savedInstanceState  - Bundle object containing application data
	 * 
	 * @return void
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Creates the service helper first so the binder is available before any click can start
		// the task.
		super.onCreate(savedInstanceState);
		
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
		
		//displays error messages on the screen
		errorDisplayer = new ErrorDisplayer(this);
		
		//setting the layout for the enter token screen.
		setContentView(R.layout.enter_token);
		
		BAUtility.setWindowTitle(getWindow());

		//get the reference to elements in display to set the text
		tokenTV = (TextView) findViewById(R.id.TokenInfoTitleTV2);

		
		// The heading with the number is only filled in when both the view and the "sent_MDN"
		// extra exist; otherwise mdnNum stays null.
		if (tokenTV != null) {
			//get the mdn number sent to token text.
			if(getIntent() != null) {
				if ((getIntent().hasExtra("sent_MDN"))) {
					mdnNum =  getIntent().getExtras().getString("sent_MDN");
					tokenTV.setText(getText(R.string.token_information_txt01) + " " + BAUtility.changeMDNtoDisplay(mdnNum) + getText(R.string.token_information_txt02));
				}
			}	
		}
		
		//check whether this is a linked account restore
		if (getIntent() != null && getIntent().hasExtra("LinkedAccountRestore")) {
			isLinkRestore = getIntent().getExtras().getBoolean("LinkedAccountRestore");
		}
		
		tokenET = (EditText) findViewById(R.id.TokenET);
		// Plain text input with no transformation, so the token is shown as typed rather than
		// masked.
		tokenET.setInputType(InputType.TYPE_CLASS_TEXT);
		tokenET.setTransformationMethod(null);

		
		//get the OK button reference and set to display.
		okButton = (Button)findViewById(R.id.panelCenterButton);
		okButton.setEnabled(true);
		okButton.setText(R.string.rightButtonDefaultText);

		//set an Listener to the OK "text" button 
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String tokenNum = tokenET.getText().toString();
				
				// Accepts 8 to 10 characters inclusive: "1234567" (7) and an empty field show the
				// format dialog, while "12345678" starts the task with the number and the token.
				if (tokenNum.length() == 0) 
					showDialog(BAConstants.TOKEN_FORMAT_ERROR_DLG_ID);
				else if (tokenNum != null && tokenNum.length() <= 10 && tokenNum.length() >= 8) {
					// A new task is created per click because an AsyncTask instance can run only
					// once.
					createAssociatedAccountTask = new SendToken.CreateAssociatedAccountTask();
					createAssociatedAccountTask.execute(mdnNum, tokenNum);
				} else
					showDialog(BAConstants.TOKEN_FORMAT_ERROR_DLG_ID);
			}});		
	}
	
	@Override
	protected Dialog onCreateDialog(int dlgId) {
		// Every dialog built here is made non-cancelable and gets DialogsKeyListener; an unknown
		// id returns null.
		AlertDialog lAlertDialog;
		AlertDialog.Builder lBuilder = null;
		switch(dlgId) {

		case BAConstants.TOKEN_FORMAT_ERROR_DLG_ID:
			lBuilder = new AlertDialog.Builder(SendToken.this);
			lBuilder.setMessage(R.string.token_format_error);
			lBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					//On clicking OK, closing the dialog.
					dialog.dismiss();	
				}
			});
			lAlertDialog = lBuilder.create();
			break;
			
		case BAConstants.RESTORE_OP_COMPLETED_DLG_ID:
			lBuilder = new AlertDialog.Builder(SendToken.this);
			// The two ints are added before the string is joined, so 3 sent and 4 received give "7
			// " followed by the completion text.
			lBuilder.setMessage(sendingItemsCount + receivingItemsCount + " "+ getString(R.string.restoreCompletedDlgText));
			lBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					//On clicking OK, finishing the activity.
					dialog.dismiss();
						// Hands the account name back to the caller as RESULT_OK, the same result
						// the setup path and the created-account communication error return.
						Intent mdnIntent = new Intent();
						mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", accountName);
						SendToken.this.setResult(Activity.RESULT_OK, mdnIntent);
						SendToken.this.finish();	

					
				}
			});
			lAlertDialog = lBuilder.create();
			break;
			
		case BAConstants.TOKEN_EXPIRED_ERROR_DLG_ID:

			lBuilder = new AlertDialog.Builder(SendToken.this);

			lBuilder.setMessage(R.string.token_expired);

			lBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					//On clicking OK, closing the dialog.
					dialog.dismiss();	
				}
			});
			lAlertDialog = lBuilder.create();
			break;

		default:
			lAlertDialog = null;
			break;
		}
		if(lAlertDialog != null) {
			lAlertDialog.setOnKeyListener(new DialogsKeyListener());
			lAlertDialog.setCancelable(false);
		}
		return lAlertDialog;

	}
	
	/*
	 *
	 *
	 * The ASYNCK call to invoke the CreateAssociatedAccount to BA Server
	 * 
	 */
	public class CreateAssociatedAccountTask extends AsyncTask <String, String, BAException> {
		String token = null;
		PowerManager.WakeLock wl;
		boolean isAccountCreated = false;

		@Override
		protected void onPreExecute() {
			//when the async call is done then show the progress dialog
			if (isLinkRestore)
				//start the progrss dialog
				progressDialog = ProgressDialog.show(ctx, "", getString(R.string.restoringAccount), true, false);
			else 
				//start the progrss dialog
				progressDialog = ProgressDialog.show(ctx, "", getString(R.string.authenticating), true, false);

			progressDialog.setOnKeyListener(new DialogsKeyListener());
			
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			// The screen-dim wake lock keeps the device awake during the server calls; it is
			// released only in onPostExecute.
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Screen Lock");
			wl.acquire();
			
		}

		@Override
		public BAException doInBackground(String... params) {
			// Returns null on success or the caught BAException; either way onPostExecute only
			// dismisses the dialog and releases the lock.
			BAException retval = null;

			// Parameters are the phone number then the token; a null entry leaves the earlier
			// field value in place.
			if (params[0] != null) {
			   accountName = params[0]; 
			}
			
			if (params[1] != null){
				token = params[1];
			}

			try {

				configuration = new HashMap<String, Object>();
				
				if(accountName != null)
					configuration.put("accountName", accountName);
				
				configuration.put("TOKEN", String.valueOf(token));
				configuration.put("accountName", accountName);

				if (getIntent().hasExtra("ReuseAccounts")) {
					configuration.put("REUSE_ACCOUNT", getIntent().getExtras().getBoolean("ReuseAccounts"));
				}	
					
				if (getIntent().hasExtra("resolveMDNChange")) {
					configuration.put("resolveMDNChange", Boolean.TRUE);
				}
				// The server may return a different account name in the result extras, which then
				// replaces the phone number for everything below.
				OperationResult opResult = baSrvcMgrClntHlpr.getBASyncManager().createAssociatedAccount(configuration);
				if (opResult != null) {
					Map<String, Object> extras = opResult.getExtras();
					if (extras != null && extras.get("accountName") != null) {
						accountName = (String)extras.get("accountName");
					}
				}
				
				// Save that account in the AccountManager.
				final Account account = new Account(accountName, getString(R.string.account_type));
				AccountManager am = AccountManager.get(ctx);
				// addAccountExplicitly returns false when the account cannot be added, for example
				// when it already exists; then the sync settings are skipped and isAccountCreated
				// stays false.
				if (am.addAccountExplicitly(account, token, null)) {
					// Set the account as syncable so that syncing can be turned on for the account 
					// on the contacts page.
					ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
					ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
					// Set the account authenticator result in the intent to give to the Android account manager specifying what account
					// and account type have been successfully authenticated.
					Bundle result = new Bundle();
					result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
					// This bundle becomes the authenticator response that the AccountManager
					// receives when the activity finishes.
					setAccountAuthenticatorResult(result);

					// Add and entry in the ContentResolver for this new account in the CONTENT_URI that can be 
					// queried to get sync status for accounts.
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
					values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
					values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
					values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
					getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
					isAccountCreated = true;
				}
				
				if (getIntent() != null) {
					// Association is updated only when the linked account differs from this one;
					// an existing different name is passed so the server can replace it.
					if (getIntent().hasExtra("allow_link_account")) {

						String exitingLinkAccountName = BAUtility.getLinkedAccount(ctx);
						if (exitingLinkAccountName == null || ! exitingLinkAccountName.equals(accountName)) {
							//Invoke the allow link accession of BA		
							Map<String, Object> configuration = new HashMap<String, Object>();
							
							configuration.put("accountName", accountName);

							if (exitingLinkAccountName != null)
								configuration.put("EXISTING_LINK_ACCOUNT_NAME", exitingLinkAccountName);
								
							baSrvcMgrClntHlpr.getBASyncManager().updateExistingAccountAssociation(configuration);
						}
					}
				}  
				
				//Clears the IS_LINK_ACCOUNT_INVALID_STATE preference 
				final SharedPreferences prefs = getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
				final SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.remove("IS_LINK_ACCOUNT_INVALID_STATE" );
				prefEditor.commit();

				// Setup launches, or an account whose number changed, finish at once with the
				// account name instead of syncing.
				if ((getIntent().hasExtra("launchFromSetup"))|| (prefs.contains("mdn_changed_for_acc:" + accountName))) {
						runOnUiThread(new Runnable() {

							public void run() {
								// The dismiss runs on the UI thread because the task is still in
								// the background here.
								if(progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
									Intent mdnIntent = new Intent();
									mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", accountName);
									SendToken.this.setResult(Activity.RESULT_OK, mdnIntent);
									SendToken.this.finish();	
							}
						});	

				} else {

					publishProgress(getString(R.string.syncingNow));

					Map<String, Object> configuration = new HashMap<String, Object>();

					configuration.put("accountName", accountName);

					if( getClass().getSimpleName().equalsIgnoreCase("NewAccount")) {
						configuration.put("PIN", String.valueOf(token));
					}
					// A forced full sync is requested; its listener drives the progress text
					// through the shared counters.
					configuration.put("FORCEFULL_SYNC", new Boolean(true));
					baSrvcMgrClntHlpr.getBASyncManager().initiateSyncNow(configuration, new SyncProgressListener());

					// The completion dialog is queued after initiateSyncNow returns and shows the
					// counters as they stand when it is built.
					runOnUiThread(new Runnable() {
						public void run() {
							showDialog(BAConstants.RESTORE_OP_COMPLETED_DLG_ID);
						}
					});
				}
				
				// Wi-Fi is turned back on after success, and the catch block does the same after a
				// failure.
				baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
				
			} catch(BAException bae) {
				try {
					baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// A cancelled task, as after onDestroy, shows no error dialog.
				if(! isCancelled()) {

					final BAException bae1 = bae;

					runOnUiThread(new Runnable() {
						public void run() {
							if(progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

							// Token errors show the exception as-is; the two device-link cases
							// have their message rebuilt around the display form of the account
							// name.
							if(bae1.getErrorCode() == WSGErrorCodes.TOKEN_NOT_VALID || bae1.getErrorCode() == WSGErrorCodes.TOKEN_EXPIRED){
								errorDisplayer.showErrorDialog(bae1);
							} else if(bae1.getErrorCode() == WSGErrorCodes.DEVICE_LINK_NOT_ALLOWED) {	
								bae1.setErrorMessage(getString(R.string.WSG_EMS_DEVICE_LINK_NOT_ALLOWED_1) + " " +
										BAUtility.changeMDNtoDisplay(accountName) + getString(R.string.WSG_EMS_DEVICE_LINK_NOT_ALLOWED_2));
								errorDisplayer.showErrorDialog(bae1);
							} else if(bae1.getErrorCode() == WSGErrorCodes.DEVICE_LINK_LIMIT_REACHED) {
								
								bae1.setErrorMessage(getString(R.string.WSG_EMS_DEVICE_LINK_LIMIT_REACHED_1) + " "+ 
										BAUtility.changeMDNtoDisplay(accountName) + getString(R.string.WSG_EMS_DEVICE_LINK_LIMIT_REACHED_2));
								errorDisplayer.showErrorDialog(bae1);
							} else if(bae1.getErrorCode() == WSGErrorCodes.UNPROCESSABLE_ENTITY) { 

								bae1.setErrorMessage(getString(R.string.WSG_EMSG_MDN_IN_USE));
								errorDisplayer.showErrorDialog(bae1);
							} else if(bae1.getErrorCode() == ErrorCodes.COMMUNICATION_ERROR) {
								// After a communication error the result depends on whether the
								// local account was already added: if so, OK still finishes with
								// RESULT_OK, otherwise the dialog just closes.
								if (isAccountCreated) {
									errorDisplayer.showErrorDialog(bae1, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface arg0, int arg1) {
											errorDisplayer.getErrorDialog().dismiss();
												Intent mdnIntent = new Intent();
												mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", accountName);
												SendToken.this.setResult(Activity.RESULT_OK, mdnIntent);
												SendToken.this.finish();	
										}

									});

								} else {
									errorDisplayer.showErrorDialog(bae1, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface arg0, int arg1) {
											errorDisplayer.getErrorDialog().dismiss();
										}

									});

								}
							} else {

								// Every remaining code, including these two with replaced
								// messages, restarts the account creation when the dialog is
								// dismissed.
								if(bae1.getErrorCode() == WSGErrorCodes.ACCOUNT_LOCKED)
									bae1.setErrorMessage(getString(R.string.WSG_EMS_ACCOUNT_LOCKED));

								if(bae1.getErrorCode() == ErrorCodes.INVALID_PARAMETERS_ERROR && !isLinkRestore)
									bae1.setErrorMessage(getString(R.string.account_same_mdn));

								// Retry the account creation once the error dialog is dismissed
								errorDisplayer.showErrorDialog(bae1, null, new DialogInterface.OnDismissListener() {

									public void onDismiss(DialogInterface arg0) {
										try {
											// Wi-Fi is turned off before the retry task runs with
											// the current account name and token.
											baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);

											createAssociatedAccountTask = new SendToken.CreateAssociatedAccountTask();
											createAssociatedAccountTask.execute(accountName, token);

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						}
					});
				}
				retval = bae;
			}
			return retval;
		}

		protected void onProgressUpdate(String...values) {
	        super.onProgressUpdate(values);
	        // Only the first published value is used as the message.
	        progressDialog.setMessage(values[0]);
	    }

		
	    /**
	     * Releases what onPreExecute acquired; also called directly from onDestroy, so the dialog
	     * check and isHeld guard make a second call harmless.
	     */
	    protected void onPostExecute(BAException result) {
			if(progressDialog.isShowing()) {
	    		progressDialog.dismiss();
	    	}
			
			if(wl.isHeld()) {
				wl.release();
			}
	    }
	}	
	
	
	/**
	 * This method is for the resource clean up for the current activity
	 * currently destroys the binder connection.
	 * 
	 * @return void
	 */
	@Override
	protected void onDestroy() {
		
		if ( createAssociatedAccountTask != null) {
			// A cancelled task never reaches onPostExecute, so its dialog and wake lock are
			// released here.
			createAssociatedAccountTask.onPostExecute(null);
			createAssociatedAccountTask.cancel(true);
			createAssociatedAccountTask = null;
		}
		
		// Unbinding errors are swallowed so super.onDestroy always runs in the finally block.
		try{
			//unbind the  service object here.
			baSrvcMgrClntHlpr.unbindBASyncManager();
		}catch (Throwable e) {
			//ignored
		}finally{
			super.onDestroy();
		}
	}
	
	private class SyncProgressListener  extends ISyncProgressListener.Stub {

		public void receivedChangesEstimation(String dataclass, int changes)
		throws RemoteException {
			// The expected total includes items already received: with 5 received and an estimate
			// of 10, the next item shows "Receiving: 6 of 15".
			itemChanges = receivingItemsCount + changes;
		}

		public void receivingItem(String dataclass) throws RemoteException {
			
			// increment the number of items have been recvd so far.
			receivingItemsCount++;
			
			//update the progressbar information 
			runOnUiThread(new Runnable() {
				public void run() {
					// The dialog may not exist yet, so updates are skipped while it is null.
					if (progressDialog != null) {
						progressDialog.setMessage(getString(R.string.receiving) 
								+ ": " + receivingItemsCount + " of " + itemChanges);   
						
					}
				}
			});

		}

		public void sendingItem(String dataclass) throws RemoteException {
			sendingItemsCount++;
			//update the progressbar information 
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.setMessage(getString(R.string.sending) 
								+ ": " + sendingItemsCount);
					}
				}
			});
			
		}

		public void stateChanged(int state) throws RemoteException {
			//state changes are not handled
		}
		
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    { 
    	super.onRestoreInstanceState(savedInstanceState);
    	// Runs after the saved state has been restored by the superclass call.
    	BAUtility.clearTopActivities(ctx);
    } 

}

/*
 * Creates a sync account on a background thread while a non-cancelable progress dialog and a
 * dim-screen wake lock stay up. doInBackground takes an account name, PIN and PIN-request flag.
 * When the host activity's simple class name is NewAccount, it asks the BA sync manager to create
 * the account. It then registers the account with AccountManager, enables contacts sync and starts
 * a forced full sync unless the intent carries launchFromSetup. Progress text reaches the dialog
 * through publishProgress and through the nested listener's UI-thread callbacks, and onPostExecute
 * finishes the activity with the account name on success and releases the wake lock.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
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

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.rpc.ErrorCodes;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters are account name, PIN and allow-PIN-request as text, in that order; the result is
 * null on success or the caught BAException.
 */
public class CreateNewAccountTask extends AsyncTask<String, String, BAException>
{
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	private ProgressDialog progressDialog;
	PowerManager.WakeLock wl;
	private ErrorDisplayer errorDisplayer;
	Activity activity;
	Map<String,Object> configuration = null;
	String accountName = null;
	String newPin = null;
	/**
	 * These counters are updated by the sync listener's callbacks and read on the UI thread to
	 * build the progress message.
	 */
	private int receivingItemsCount;
	private int sendingItemsCount;
	private int itemChanges;
	/**
	 * Set only after addAccountExplicitly succeeds; it decides which dialog a communication error
	 * shows.
	 */
	boolean isAccountCreated = false;
	boolean isAllowPinRequest =false;
	/**
	 * Must run on the UI thread because it shows the dialog; the wake lock acquired here is
	 * released only in onPostExecute.
	 */
	CreateNewAccountTask(Activity act, BASyncManagerClientHelper baSrvcMgrClntHlpr){

		this.baSrvcMgrClntHlpr = baSrvcMgrClntHlpr;
		errorDisplayer = new ErrorDisplayer(act);
		this.activity = act;
		progressDialog = ProgressDialog.show(activity, "", 
				activity.getString(R.string.authenticating), true,false);


		progressDialog.setOnKeyListener(new DialogsKeyListener());

		PowerManager pm = (PowerManager)act.getSystemService(Context.POWER_SERVICE);

		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Screen Lock");
		
		wl.acquire();
	}

	@Override
	public BAException doInBackground(String... params) {
		BAException retval = null;
		OperationResult opResult = null;
		// All three entries are read by index, so the array needs at least three; a null entry
		// leaves the field's current value.
		if(params[0]!=null){
			accountName = params[0];
		}
		if(params[1]!=null){
			newPin = params[1];
		}
		if(params[2] != null){
		// Boolean.valueOf yields true only for "true" in any case, so any other text gives false.
		isAllowPinRequest = Boolean.valueOf(params[2]);
		}
		try {
			SharedPreferences baPreferences = activity.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);

			configuration = new HashMap<String,Object>();
			if(accountName != null)
			{
				configuration.put("accountName", accountName);

			}
			// The account is created on the server only for NewAccount; otherwise opResult stays
			// null and the passed name is used.
			if (activity.getClass().getSimpleName().equalsIgnoreCase("NewAccount")) {
				// String.valueOf turns a null PIN into the text "null".
				configuration.put("PIN", String.valueOf(newPin));
				configuration.put("ALLOW_PIN_REQUEST", isAllowPinRequest);
				if(activity.getIntent().hasExtra("ReuseAccounts"))
					configuration.put("REUSE_ACCOUNT", activity.getIntent().getExtras().getBoolean("ReuseAccounts"));
				opResult = baSrvcMgrClntHlpr.getBASyncManager().createAccount(configuration);
				if (activity.getClass().getSimpleName().equalsIgnoreCase("NewAccount")) {
					SharedPreferences.Editor prefEdit = baPreferences.edit();
					prefEdit.putBoolean("show_pin_on_start_up", true);
					prefEdit.putBoolean("option_to_link_account", true);
					prefEdit.commit();
				}
			}		

			// The server may return a different account name in its extras, which then replaces
			// the passed one.
			if (opResult != null){
				Map<String,Object> extras = opResult.getExtras();
				if (extras != null) {
					if (extras.get("accountName") != null) {
						accountName = (String) extras.get("accountName");
					}
				}
			}

			// When reusing accounts, a saved updatedMdn preference wins over both the passed and
			// the server-returned names.
			if(activity.getIntent().hasExtra("ReuseAccounts")){
				configuration.put("REUSE_ACCOUNT", activity.getIntent().getExtras().getBoolean("ReuseAccounts"));
				if(activity.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE).contains("updatedMdn") && activity.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE).getString("updatedMdn","")!=null)
					accountName = activity.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE).getString("updatedMdn","");
			}

			final Account account = new Account(accountName,
					activity.getString(R.string.account_type));

			AccountManager am = AccountManager.get(activity);

			// The PIN becomes the account password; if the account already exists this returns
			// false, so registration is skipped but the sync below still starts.
			if (am.addAccountExplicitly(account, newPin, null)) {
				// Inform the system that this account supports sync
				ContentResolver.setIsSyncable(account,
						ContactsContract.AUTHORITY, 
						1);

				//Inform the system that this account is eligible for auto sync
				ContentResolver.setSyncAutomatically(account, 
						ContactsContract.AUTHORITY, true);

				// The cast requires the host to be an AccountAuthenticatorActivity; this bundle is
				// returned to whoever requested the account.
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

				//Set the authenticator result.
				((AccountAuthenticatorActivity)activity).setAccountAuthenticatorResult(result);

				// Set contacts sync for this account.
				ContentValues values = new ContentValues();
				// With SHOULD_SYNC and UNGROUPED_VISIBLE set to 1, this account's contacts sync
				// and show even when not in a group.
				values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
				values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
				values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
				values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
				activity.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
				isAccountCreated = true;
			}
			//Start a full sync unless launched from setup.
			if(!activity.getIntent().hasExtra("launchFromSetup")) {
				publishProgress(new String[]{activity.getString(R.string.syncingNow)});

				// This local map shadows the field, so the sync request carries only the reuse
				// flag, the name and the forced full sync.
				Map<String,Object> configuration = new HashMap<String,Object>();
				if(activity.getIntent().hasExtra("ReuseAccounts")){
					configuration.put("REUSE_ACCOUNT", activity.getIntent().getExtras().getBoolean("ReuseAccounts"));
				}
				configuration.put("accountName", accountName);
				configuration.put("FORCEFULL_SYNC", new Boolean(true));

				baSrvcMgrClntHlpr.getBASyncManager().initiateSyncNow(configuration, new SyncProgressListener());

			}

			// Wi-Fi is enabled on both the success and the error path, undoing the
			// setWifiEnabled(false) issued before a retry.
			baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);

		} catch (BAException bae) {

			try {
				baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// When cancelled, no dialog is shown but the exception is still returned.
			if(!this.isCancelled()){

				//We post the exception so we can show the Dialog and handle errors.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(progressDialog.isShowing()){

							progressDialog.dismiss();
						}
						// A communication error shows a dialog and ends without retrying.
						if(bae.getErrorCode() == ErrorCodes.COMMUNICATION_ERROR){

							// Once the account exists, dismissing the error finishes with
							// RESULT_OK and the name as on success; otherwise the NewAccount
							// screen is reset for another try.
							if(isAccountCreated){
								errorDisplayer.showErrorDialog(bae, new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										errorDisplayer.getErrorDialog().dismiss();
										Intent mdnIntent = new Intent();
										mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", accountName);
										activity.setResult(Activity.RESULT_OK,mdnIntent);
										activity.finish();
									}

								});
							}else{
								errorDisplayer.showErrorDialog(bae, new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										errorDisplayer.getErrorDialog().dismiss();
										((NewAccount) activity).resetScreen();
									}

								});
							}
						}else{
							// Any other error code retries on dismissal: Wi-Fi is turned off and a
							// new task runs with the same name, PIN and flag, bringing its own
							// dialog and wake lock.
							errorDisplayer.showErrorDialog(bae, null, new DialogInterface.OnDismissListener(){

								@Override
								public void onDismiss(DialogInterface arg0) {
									try {
										baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);
										CreateNewAccountTask createNewAccountTask = new CreateNewAccountTask(activity, baSrvcMgrClntHlpr);
										createNewAccountTask.execute(new String[]{accountName,newPin,String.valueOf(isAllowPinRequest)});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				});
			}

			// A non-null result keeps onPostExecute from finishing the activity, leaving that to
			// the dialogs above.
			retval = bae;

		}

		return retval;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values); 

		// Only the first string is shown.
		progressDialog.setMessage(values[0]);
	}

	@Override
	protected void onPostExecute(final BAException result) {

		if(progressDialog.isShowing()){

			progressDialog.dismiss();
		}
		// Only a null result means success and closes the activity with the final account name.
		if (result == null) {
			Intent mdnIntent = new Intent();
			mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", accountName);
			activity.setResult(Activity.RESULT_OK,mdnIntent);
			activity.finish();

		}
		// Released whether or not the task failed; isHeld guards against releasing a lock that is
		// not held.
		if(wl.isHeld()){

			wl.release();
		}
	}

	/**
	 * Binder callbacks arrive off the UI thread, so they update counters there and touch the
	 * dialog only through runOnUiThread.
	 */
	private class SyncProgressListener extends ISyncProgressListener.Stub{


		@Override
		public void receivedChangesEstimation(String dataclass,int changes)
		throws RemoteException
		{
			// The estimate is added to the items already received, e.g. 3 received plus 10
			// estimated gives 13, shown as "4 of 13" on the next item.
			itemChanges = receivingItemsCount + changes;
		}


		@Override
		public void receivingItem(String dataclass) throws RemoteException
		{
			receivingItemsCount++;
			
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					
					if (progressDialog != null) {
						
						progressDialog.setMessage(activity.getString(R.string.receiving) 	+ ": " 
									+receivingItemsCount+ " of "
									+ itemChanges);
					}
					
				}
			});
		}


		@Override
		public void sendingItem(String dataclass) throws RemoteException
		{
			// Sending has no estimate, so only the running count is shown.
			sendingItemsCount++;
			
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					
					if (progressDialog != null) {
						
						progressDialog.setMessage(activity.getString(R.string.sending) 	+ ": " 
									+ sendingItemsCount );
					}
					
				}
			});
		}


		/**
		 * State changes are ignored.
		 */
		@Override
		public void stateChanged(int state) throws RemoteException
		{
			
		}

	}

}

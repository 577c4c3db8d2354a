/*
 * Makes a new PIN in the background, shows it to the user, and then creates the account with it.
 * GetNewPINTask is built in onCreate, which at once shows a progress dialog the user can't cancel,
 * and it is run in onResume only while it is still PENDING. When it succeeds it stores the PIN in
 * newPIN, reveals the PIN text and the checkbox, and enables Next. Next saves the PIN and the
 * checkbox state to BA_APP_PREFERENCES and starts CreateNewAccountTask with the service helper
 * that the PIN task made. Both tasks are cancelled in onDestroy and when saved state is restored.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

/*
 * Generates a new PIN and creates a new Account with it
 * 
 */
public class NewAccount extends AccountAuthenticatorActivity   {

	private CheckBox authorizePinRestoreCB;
	private Button nextButton;
	private BASyncManager baSyncManager = null;
	private String newPIN = null;
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;

	private GetNewPINTask mGetNewPINTask = null;

	private ErrorDisplayer errorDisplayer;
	private CreateNewAccountTask createNewAcctTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_account);
		BAUtility.setWindowTitle(this.getWindow());

		errorDisplayer = new ErrorDisplayer(NewAccount.this);
		
		authorizePinRestoreCB = (CheckBox) findViewById(R.id.eulaAuthorizePINRetrievalCB);
		// Retrieval of the PIN is authorised by default; the user has to untick the box to refuse.
		authorizePinRestoreCB.setChecked(true);

		nextButton = (Button) findViewById(R.id.panelCenterButton);
		nextButton.setText(R.string.rightButtonDefaultText);
		nextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences baPreferences = getSharedPreferences("BA_APP_PREFERENCES", 0);
				SharedPreferences.Editor prefEditor = baPreferences.edit();
				// newPIN is written only by GetNewPINTask, so it stays null until that task has
				// finished.
				prefEditor.putString("BA_PIN", newPIN);
				prefEditor.putBoolean("PIN_RESTORE_AUTHORIZED",authorizePinRestoreCB.isChecked());
				prefEditor.commit();
				prefEditor.commit();
				// baSrvcMgrClntHlpr is created inside GetNewPINTask.doInBackground, so the task
				// reuses the helper bound while the PIN was generated.
				createNewAcctTask = new CreateNewAccountTask( NewAccount.this, baSrvcMgrClntHlpr );
				// The arguments go in this order: null, the PIN, then "true" or "false" from the
				// checkbox.
				createNewAcctTask.execute(new String[] { null, newPIN, String.valueOf(authorizePinRestoreCB.isChecked()) } );
			}
		});

		mGetNewPINTask = new GetNewPINTask();
	}

	@Override
	protected Dialog onCreateDialog(int dlgId) {
		Dialog newDialog = null;

		switch (dlgId) {
		case 0: break;
		}

		if( newDialog != null ) {
			newDialog.setOnKeyListener( new DialogsKeyListener( ) );
			newDialog.setCancelable(false);
		}
		
		return newDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Passes ReuseAccounts and launchFromSetup on to AuthorizePinRetrieval; any exception raised
	 * while starting it is shown through errorDisplayer rather than thrown.
	 */
	private void delegateToNextActivity() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, AuthorizePinRetrieval.class);
			if (getIntent().hasExtra("ReuseAccounts")) {
				i.putExtra("ReuseAccounts", true);
			}
			if (getIntent().hasExtra("launchFromSetup")) {
				i.putExtra("launchFromSetup", true);
			}
			startActivityForResult(i, BAConstants.AUTHORIZE_PIN_RETRIEVE_ACTIVITY_REQUEST);
		} catch (Exception e) {
			errorDisplayer.showErrorDialog(e);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// An AsyncTask can run only once, so a task that is no longer PENDING (after a second
		// resume) or was set to null (after a restore) is never run again.
		if (mGetNewPINTask != null
				&& mGetNewPINTask.getStatus() == GetNewPINTask.Status.PENDING) {
			mGetNewPINTask.execute((Void[]) null);
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("NewAccount", "onDestroy");
		if (mGetNewPINTask != null) {
			mGetNewPINTask.cancel(true);
			mGetNewPINTask = null;
		}
		if( createNewAcctTask != null) {
			createNewAcctTask.cancel(true);
			createNewAcctTask = null;
		}
		// If the PIN task never reached doInBackground, the helper is still null, and the
		// exception this raises is caught here.
		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable tr) {}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		Log.i("orientation chnaged", "config changed");
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
		// This runs after onCreate and before onResume, so cancelling the new PIN task and setting
		// it to null stops onResume from running it; a recreated screen therefore doesn't generate
		// another PIN.
		if (mGetNewPINTask != null) {
			mGetNewPINTask.cancel(true);
			mGetNewPINTask = null;
		}
		if( createNewAcctTask != null) {
			createNewAcctTask.cancel(true);
			createNewAcctTask = null;
		}
		BAUtility.clearTopActivities( NewAccount.this );
	}
	
	public void resetScreen() {
		nextButton.setEnabled( true );
	}
	
	/**
	 * Reports failure by returning the BAException instead of throwing it, so that onPostExecute
	 * can deal with it on the UI thread.
	 */
	private class GetNewPINTask extends AsyncTask<Void, Void, BAException> {
		ProgressDialog progDlg = null;

		GetNewPINTask() {
			// The dialog is shown from the constructor, so it appears during onCreate; it is
			// indeterminate and can't be cancelled.
			progDlg = ProgressDialog.show(NewAccount.this, "", getString(R.string.generating_pin), true, false);
			progDlg.setOnKeyListener( new DialogsKeyListener( ) );
		}

		@Override
		protected void onCancelled (){
			super.onCancelled();
			if (progDlg.isShowing()) {
				progDlg.dismiss();
			}
		}
		
		@Override
		public BAException doInBackground(Void... v) {
			BAException e = null;

			try {
				// The helper is created on the background thread and kept in the activity field
				// for CreateNewAccountTask and for onDestroy.
				baSrvcMgrClntHlpr = new BASyncManagerClientHelper(NewAccount.this);
				if( baSyncManager == null ) {
					baSyncManager = baSrvcMgrClntHlpr.getBASyncManager(true);
				}
				newPIN = baSrvcMgrClntHlpr.getBASyncManager().generatePIN();
			} catch( BAException bae ) {
				e = bae;
			}
			return e;
		}

		@Override
		public void onPostExecute( BAException bae ) {
			if (progDlg.isShowing()) {
				progDlg.dismiss();
			}
			// On failure, the error dialog's button closes the whole screen; on success, the PIN
			// is shown, for example 4821 becomes the eulaNewPINText1 text followed by " 4821.".
			if( bae != null ) {
				errorDisplayer.showErrorDialog(bae, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						errorDisplayer.getErrorDialog().dismiss();
						finish();
					}
				});
			} else {
				TextView newPINTV = (TextView) findViewById(R.id.eulaAutoPINTextTV);
				newPINTV.setText(getString(R.string.eulaNewPINText1) + " " + newPIN + ".");
				newPINTV.setVisibility(View.VISIBLE);
				authorizePinRestoreCB.setVisibility(View.VISIBLE);
				nextButton.setEnabled(true);
			}
		}
	}
}

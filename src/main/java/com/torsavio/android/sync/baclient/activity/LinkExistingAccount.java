/*
 * Collects a mobile number, validates it, and asks the sync manager to create an
 * account-association token before handing off to SendToken. The OK button strips non-digits and
 * runs validateMDN, which may write a "1" prefix into mobilePhoneNumber. It then either reports an
 * account already on the device or starts CreateTokenTask. The task calls the sync manager on a
 * worker thread behind a progress dialog. Dismissing an error dialog retries with the same number,
 * and success starts SendToken, whose OK result is returned to this activity's caller.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.rpc.ErrorCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class  LinkExistingAccount extends Activity {

	private EditText mdnET;
	private Button okButton;
	Context ctx = this;
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	/**
	 * Holds the digits-only number, possibly with a "1" prefix added by validateMDN; the
	 * account-exists and invalid-number dialogs build their text from it.
	 */
	private String mobilePhoneNumber = null;
	/**
	 * Rebuilt on each task run with "accountName" and, when the launching intent has the
	 * resolveMDNChange extra, that flag.
	 */
	Map<String, Object> configuration = null;
	Dialog dialogScreen;
	private CreateTokenTask createTokenTask;
	private ErrorDisplayer errorDisplayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		errorDisplayer = new ErrorDisplayer(this);
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
		setContentView(R.layout.link_existing_account);
		BAUtility.setWindowTitle(this.getWindow());
		initializeView();
		
	}

	void initializeView() {
		mdnET = (EditText) findViewById(R.id.MDNET);
		mdnET.setInputType(InputType.TYPE_CLASS_PHONE);
		mdnET.setTransformationMethod(null);
		mdnET.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		okButton = ((Button) findViewById(R.id.panelCenterButton));
		okButton.setEnabled(true);
		okButton.setText(R.string.rightButtonDefaultText);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mobilePhoneNumber = mdnET.getText().toString().toLowerCase();
				// Removing every non-digit turns an entry such as "(555) 123-4567" into
				// "5551234567" before validation.
				mobilePhoneNumber = mobilePhoneNumber.replaceAll("\\D", "");	
				InputMethodManager mgr = (InputMethodManager)getSystemService("input_method");
				mgr.hideSoftInputFromWindow(mdnET.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// validateMDN writes any prefix into the field, so the existence check and the
				// task below use the prefixed number.
				if (validateMDN(mobilePhoneNumber)) {
					
					// An account already on the device for this number blocks the flow unless the
					// launching intent carries PREFILL_MDN or allow_link_account.
					if (BAUtility.doesAccountExists(ctx,mobilePhoneNumber) && !getIntent().hasExtra("PREFILL_MDN") && !getIntent().hasExtra("allow_link_account")){
						// Removing the dialog first makes onCreateDialog run again, because this
						// dialog's text embeds the current number and a reused dialog would show
						// an older one.
						removeDialog(BAConstants.ACCOUNT_EXIST_ONDEVICE_ERROR_DLG_ID);
						showDialog(BAConstants.ACCOUNT_EXIST_ONDEVICE_ERROR_DLG_ID);
					}else{
							createTokenTask = new CreateTokenTask();
							
		                	createTokenTask.execute(new String[] { mobilePhoneNumber });
					}
				}
			}
		});
	}
	
	
	/**
	 * Validates the entered number and prefixes 10-digit numbers with "1".
	 */
	public Boolean validateMDN(String mdnNum) {

		// An empty string shows the empty-number dialog; every other accepted input needs 10 or 11
		// digits.
		if (mdnNum.length() == 0) {
			showDialog(BAConstants.MDN_EMPTY_ERROR_DLG_ID);
			return false;

		} else if (mdnNum != null && mdnNum.length() >= 10
				&& (Pattern.matches("\\d{10,11}", mdnNum))) {

			// Eleven digits must start with 1, so "15551234567" passes and "25551234567" shows the
			// invalid-number dialog, rebuilt for the same reason as in onClick.
			if (mdnNum.length() == 11 && !(mdnNum.startsWith("1"))) {
				removeDialog(BAConstants.MDN_INVALID_ERROR_DLG_ID);
				showDialog(BAConstants.MDN_INVALID_ERROR_DLG_ID);

				return false;

			} else if (mdnNum.length() == 11 && mdnNum.startsWith("1")) {
				return true;

			} else if (mdnNum.length() == 10 && (mdnNum.startsWith("1"))) {
				// Ten digits starting with 1, such as "1555123456", are rejected as a format error
				// rather than prefixed.
				showDialog(BAConstants.MDN_FORMAT_ERROR_DLG_ID);
				return false;

			} else {
				// Ten digits not starting with 1 are stored in the field as eleven, so
				// "5551234567" becomes "15551234567"; the argument itself is left unchanged.
				if (mdnNum.length() == 10 && !((mdnNum.startsWith("1")))) {
					mobilePhoneNumber = "1" + mdnNum;
				}
				return true;
			}
		} else {
			// Fewer than 10 digits or more than 11 end here as a format error.
			showDialog(BAConstants.MDN_FORMAT_ERROR_DLG_ID);
			return false;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	protected Dialog onCreateDialog(int id) {		
		Dialog dialog;
		switch (id) {
		case BAConstants.MDN_FORMAT_ERROR_DLG_ID: {

			AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
			lBuilder.setMessage(R.string.mobilePhoneNumber_format_error);
			lBuilder.setPositiveButton("OK",
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = lBuilder.create();
			break;
		}
		case BAConstants.ACCOUNT_EXIST_ONDEVICE_ERROR_DLG_ID: {
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
			lBuilder.setMessage(getString(R.string.mobilePhoneNumber_invalidTV01)
					+ BAUtility.changeMDNtoDisplay(mobilePhoneNumber)
					+ " "
					+ getString(R.string.mobilePhoneNumber_invalidTV03));
			lBuilder.setPositiveButton("OK",
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = lBuilder.create();
			break;
		}
		case BAConstants.MDN_EMPTY_ERROR_DLG_ID: {
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
			lBuilder.setMessage(R.string.mobilePhoneNumber_empty);
			lBuilder.setPositiveButton("OK",
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = lBuilder.create();
			break;
		}
		case BAConstants.MDN_INVALID_ERROR_DLG_ID: {
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
			lBuilder.setMessage(getString(R.string.mobilePhoneNumber_invalidTV01)
					+ BAUtility.changeMDNtoDisplay(mobilePhoneNumber)
					+ " "
					+ getString(R.string.mobilePhoneNumber_invalidTV02));
			lBuilder.setPositiveButton("OK",
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = lBuilder.create();
			break;
		}
		default:
			dialog = null;
		}
		// Every dialog gets the same key listener and is made non-cancelable, so only its OK
		// button closes it.
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogsKeyListener());
			dialog.setCancelable(false);
		}
		
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful SendToken result is forwarded, with the number it returns passed to
		// this activity's caller; other results leave the screen open.
		if (requestCode == BAConstants.SEND_TOKEN_REQUEST && resultCode == Activity.RESULT_OK) {
			Intent mdnIntent = new Intent();
			mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", data.getExtras()
					.getString("BA_MOBILE_PHONE_NUMBER"));
			
			setResult(Activity.RESULT_OK, mdnIntent);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog and cancels the task with interruption, so onPostExecute
		// does not start SendToken for a destroyed activity.
		if (createTokenTask != null) {
			if (createTokenTask.createTokenDialog != null && createTokenTask.createTokenDialog.isShowing()) {
				createTokenTask.createTokenDialog.dismiss();
			}
			createTokenTask.cancel(true);
			createTokenTask = null;
		}
		
		 try
			{
				baSrvcMgrClntHlpr.unbindBASyncManager();
			} catch (Throwable t){
			}
		super.onDestroy();		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		BAUtility.clearTopActivities(ctx);

	}
	
	private class CreateTokenTask extends
	AsyncTask<String, Void, BAException> {

		ProgressDialog createTokenDialog;
		String accountName = null;
		
		protected void onPreExecute() {
		
			// Shows an indeterminate, non-cancelable progress dialog on the main thread before the
			// background call.
			createTokenDialog = ProgressDialog.show(ctx, null,
					getString(R.string.creatingToken), true, false);
			createTokenDialog
					.setOnKeyListener(new DialogsKeyListener());

		}
		
		
		@Override
		protected BAException doInBackground(String... params) {
			// accountName keeps the number so that a retry after an error can reuse it; only
			// params[0] is read.
			accountName = params[0];
			BAException result = null;
			try {
				configuration = new HashMap<String, Object>();
				configuration.put("accountName", accountName);
				if (getIntent().hasExtra("resolveMDNChange")){
					configuration.put("resolveMDNChange", Boolean.TRUE);
	
				}
				baSrvcMgrClntHlpr.getBASyncManager().createAssociateAccountToken(
						configuration);
				baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);

			} catch (final BAException bae) {

				// The error handling touches dialogs, so it is posted to the main thread while
				// doInBackground returns the exception.
				runOnUiThread(new Runnable() {
					public void run() {
						if (createTokenDialog.isShowing()) {
							createTokenDialog.dismiss();
						}
						
						try {

							baSrvcMgrClntHlpr.getBASyncManager()
									.setWifiEnabled(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// INVALID_PARAMETERS_ERROR gets the same-MDN message in place of its own.
						if (bae.getErrorCode() == ErrorCodes.INVALID_PARAMETERS_ERROR){ // Enter old account's MDN again while creating a new account.
							bae.setErrorMessage(getString(R.string.account_same_mdn));
							
						}
						errorDisplayer
								.showErrorDialog(
										bae,
										null,
										new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(
													DialogInterface arg0) {

												// retry creating the token
												try {
													// Dismissing the error dialog is the retry path.
													// setWifiEnabled(false) is called and a fresh task
													// replaces the field, so onDestroy cancels the
													// newest run.
													baSrvcMgrClntHlpr.getBASyncManager()
															.setWifiEnabled(false);
													createTokenTask = new CreateTokenTask();
													
								                	createTokenTask.execute(new String[] { accountName, null });
												} catch (Exception e) {

													e.printStackTrace();
												}

											}
										});

					}
				});
				result = bae;
			}

			return result;

		}

		protected void onPostExecute(BAException result) {
			if (createTokenDialog.isShowing())
				createTokenDialog.dismiss();
			// A null result means the token call succeeded. After an exception, the retry is
			// driven from the error dialog, so nothing more happens here.
			if (result == null) {
				if (dialogScreen != null
						&& dialogScreen.isShowing()) {
					dialogScreen.dismiss();
				}
				// SendToken receives the number as sent_MDN, LinkedAccountRestore false, and the
				// launchFromSetup, allow_link_account and resolveMDNChange extras when this
				// activity's intent has them.
				Intent sendTokenIntent = new Intent(ctx,
						SendToken.class);
				if (getIntent() != null
						&& getIntent().hasExtra(
								"launchFromSetup")) {
					sendTokenIntent.putExtra(
							"launchFromSetup", true);
				}
				
				if (getIntent() != null
						&& getIntent().hasExtra(
								"allow_link_account")) {
					sendTokenIntent.putExtra(
							"allow_link_account", true);
				}
				
				sendTokenIntent.putExtra("LinkedAccountRestore", false);
				
				sendTokenIntent.putExtra(
						"sent_MDN",
						accountName);
				if (getIntent().hasExtra("resolveMDNChange")){
					sendTokenIntent.putExtra("resolveMDNChange", Boolean.TRUE);

				}
				// onActivityResult matches this request code.
				startActivityForResult(sendTokenIntent, BAConstants.SEND_TOKEN_REQUEST);
			}
		}
		
	}
	

}

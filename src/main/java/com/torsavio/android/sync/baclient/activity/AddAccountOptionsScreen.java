/*
 * Asks one yes/no question about adding an account and routes the answer. The incoming Intent sets
 * the wording and the path: NEW_ACCOUNT_EXIST chooses between linking an existing account and
 * creating a new one, ALLOW_LINK_ACCOUNT enables the retain-contacts dialog, and an optional phone
 * number is handed back on No. Every child screen is started with
 * ADD_ACCOUNT_OPTIONS_SCREEN_REQUEST, and only a RESULT_OK from it closes this screen, forwarding
 * any phone number to the caller. The sync-manager helper is created in onCreate and unbound in
 * onDestroy.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

public class AddAccountOptionsScreen extends Activity {

	private TextView addAccountTV;
	private Button yesButton;
	private Button noButton;
	/**
	 * The true default is always replaced in onCreate before any click can read it.
	 */
	private boolean newAccountexist = true;
	private boolean allowLinkAccount = false;
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	Context context = this;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
		setContentView(R.layout.add_account_options_screen);
		BAUtility.setWindowTitle(getWindow());
		addAccountTV = (TextView) findViewById(R.id.add_account_OptionsTV);

		// getExtras() is null when the Intent carries no extras, which would throw here, so
		// callers must always pass a Bundle; a missing key yields false.
		newAccountexist = getIntent().getExtras().getBoolean(
				BAConstants.BA_INTENT_EXTRAS_NEW_ACCOUNT_EXIST);

		allowLinkAccount = false;
		if (getIntent().hasExtra(BAConstants.ALLOW_LINK_ACCOUNT)) {
			allowLinkAccount = true;
		}

		if (newAccountexist) {
			addAccountTV.setText(R.string.add_linked_account_TV);
		} else {
			addAccountTV.setText(R.string.add_new_account_TV);
		}
		yesButton = (Button) findViewById(R.id.panelRightButton);

		yesButton.setEnabled(true);
		yesButton.setText("Yes");

		yesButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				// Example: with NEW_ACCOUNT_EXIST true, ALLOW_LINK_ACCOUNT present and a linked
				// account on the device, the retain-contacts dialog opens; with no linked account
				// the same flags go straight to LinkExistingAccount; with NEW_ACCOUNT_EXIST false
				// the other flags are ignored and NewAccount starts.
				if (newAccountexist && allowLinkAccount && BAUtility.doesLinkedAccountExists(context)) {
					
					showDialog(BAConstants.ALLOW_RETAIN_LINK_CONTACTS_DLG);
				} 
				else if (newAccountexist) {
					startActivityForResult(new Intent(Intent.ACTION_VIEW,
							Uri.EMPTY, context, LinkExistingAccount.class),
							BAConstants.ADD_ACCOUNT_OPTIONS_SCREEN_REQUEST);
				} else {
					startActivityForResult(new Intent(Intent.ACTION_VIEW,
							Uri.EMPTY, context, NewAccount.class),
							BAConstants.ADD_ACCOUNT_OPTIONS_SCREEN_REQUEST);
				}
			}
		});

		noButton = (Button) findViewById(R.id.panelLeftButton);

		noButton.setEnabled(true);
		noButton.setText("No");

		noButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// No returns RESULT_OK only when the caller supplied BA_MOBILE_PHONE_NUMBER; if
				// that extra is present but null, RESULT_OK is still returned, with an Intent that
				// holds no number.
				if (getIntent().hasExtra(BAConstants.BA_MOBILE_PHONE_NUMBER)) {
					Intent mdnIntent = new Intent();
					if (getIntent()
							.getExtras()
							.getString(BAConstants.BA_MOBILE_PHONE_NUMBER) != null) {
						mdnIntent
								.putExtra(
										BAConstants.BA_MOBILE_PHONE_NUMBER,
										getIntent()
												.getExtras()
												.getString(
														BAConstants.BA_MOBILE_PHONE_NUMBER));
					}
					setResult(RESULT_OK, mdnIntent);
					finish();
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}

			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		
		// A cancelled child leaves this screen open so the user can answer again; a null data
		// Intent still produces RESULT_OK, just without a number.
		if (requestCode == BAConstants.ADD_ACCOUNT_OPTIONS_SCREEN_REQUEST
				&& resultCode == RESULT_OK) {
			Intent mdnIntent = new Intent();
			if ((data != null)
					&& data.hasExtra(BAConstants.BA_MOBILE_PHONE_NUMBER)) {
				mdnIntent.putExtra(BAConstants.BA_MOBILE_PHONE_NUMBER, data
						.getExtras().getString(
								BAConstants.BA_MOBILE_PHONE_NUMBER));
			}
			setResult(RESULT_OK, mdnIntent);
			finish();
			
		} 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any failure while unbinding is swallowed so that destruction always completes.
		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable t) {
			// Ignore everything here
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog dialog = null;

		if (id == BAConstants.ALLOW_RETAIN_LINK_CONTACTS_DLG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the dialog closes only through one of its two buttons.
			builder.setCancelable(false);
			builder.setTitle(R.string.app_name);

			builder.setMessage(R.string.retain_linked_account_contacts);
			// The negative button carries the yes label: it keeps the linked account and passes
			// its name to LinkExistingAccount as invalid_accountName, together with
			// ALLOW_LINK_ACCOUNT.
			builder.setNegativeButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent linkExistingAccountIntent = new Intent(
									Intent.ACTION_VIEW, Uri.EMPTY, context,
									LinkExistingAccount.class);
							linkExistingAccountIntent.putExtra(
									BAConstants.ALLOW_LINK_ACCOUNT, true);
							linkExistingAccountIntent.putExtra(
									"invalid_accountName",
									BAUtility.getLinkedAccount(context));
							startActivityForResult(
									linkExistingAccountIntent,
									BAConstants.ADD_ACCOUNT_OPTIONS_SCREEN_REQUEST);
						}
					});
			builder.setPositiveButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// The no path removes the first account of this app's type whose name
							// equals the linked account, and a null linked name skips removal;
							// with a null callback and handler, removeAccount runs asynchronously
							// and is not awaited before LinkExistingAccount starts.
							String accountName = BAUtility.getLinkedAccount(context);
							if(accountName != null) {
								AccountManager am = AccountManager.get(context);
								Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));
								for (int i = 0; i < baAccounts.length; i++) {
									if (accountName.equals(baAccounts[i].name)) {
										am.removeAccount(baAccounts[i], null, null);
										break;
									}
								}
							}
							Intent linkExistingAccountIntent = new Intent(
									Intent.ACTION_VIEW, Uri.EMPTY, context,
									LinkExistingAccount.class);
							startActivityForResult(
									linkExistingAccountIntent,
									BAConstants.ADD_ACCOUNT_OPTIONS_SCREEN_REQUEST);
						}
					});
			dialog = builder.create();
		} 
		// Any other id returns null, so no dialog is built for it.
		return dialog;
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			BAUtility.clearTopActivities(context);
	}
	
}

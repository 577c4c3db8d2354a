/*
 * Runs the relink step for a phone number. The screen text depends on whether the launching intent
 * carries PREFILL_MDN or sent_MDN, and the single button starts CreateTokenTask with that number.
 * The task builds the shared configuration map, asks the sync manager to create an
 * associate-account token and enables Wi-Fi; on success it opens SendToken for a result. When
 * SendToken returns RESULT_OK, the phone number it reports is passed back to this activity's
 * caller and the activity finishes. onDestroy cancels any running task and unbinds from the sync
 * manager.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import java.util.HashMap;
import java.util.Map;

public class LinkedAccount extends Activity {

	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	private TextView linkedAccountTV;
	private ErrorDisplayer errorDisplayer;
	private Button addButton;
	/**
	 * associatedMDN is set only from the sent_MDN extra, and the button sends it when PREFILL_MDN
	 * is absent.
	 */
	String associatedMDN = null, mdnString = null;
	Context context = this;
	/**
	 * Rebuilt on the background thread at each CreateTokenTask run and handed to
	 * createAssociateAccountToken.
	 */
	Map<String, Object> configuration = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
		errorDisplayer = new ErrorDisplayer(this);
		setContentView(R.layout.linked_account);
		BAUtility.setWindowTitle(getWindow());
		linkedAccountTV = (TextView) findViewById(R.id.LinkedAccountTV);
		addButton = (Button) findViewById(R.id.panelCenterButton);
		addButton.setEnabled(true);
		addButton.setText(R.string.restore_button_label);
		initializeView();
	}

	void initializeView() {

		// PREFILL_MDN takes priority over sent_MDN. A re-link intent shows the number-changed
		// title and an OK label in place of the restore label set in onCreate.
		if ((getIntent() != null) && (getIntent().hasExtra("PREFILL_MDN"))) {
			TextView titleTV = (TextView) findViewById(R.id.titleTV);
			titleTV.setText(R.string.mdnChanged);
			addButton.setText(R.string.ok);
			linkedAccountTV.setText(R.string.re_linktxt);

		} else if ((getIntent() != null) && (getIntent().hasExtra("sent_MDN"))) {

			associatedMDN = getIntent().getExtras().getString("sent_MDN");
			// Landscape joins the formatted number to the prefix with a space and portrait with a
			// line break; any other orientation value leaves the text view as it was.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				linkedAccountTV.setText(getText(R.string.linked_accountTV01)
						+ " "
						+ BAUtility.changeMDNtoDisplay(associatedMDN)
						+ getText(R.string.linked_accountTV02));
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				linkedAccountTV.setText(getText(R.string.linked_accountTV01)
						+ "\n"
						+ BAUtility.changeMDNtoDisplay(associatedMDN)
						+ getText(R.string.linked_accountTV02));

		}
		// Registered again on every initializeView call, including after rotation, and each call
		// replaces the earlier listener.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the same extra as initializeView, so the number sent matches the text
				// shown: PREFILL_MDN if present, otherwise associatedMDN from sent_MDN, which is
				// null if neither extra exists.
				if (getIntent().getStringExtra("PREFILL_MDN") != null) {
					createTokenTask = new CreateTokenTask();
					createTokenTask.execute(getIntent().getStringExtra(
							"PREFILL_MDN"));
				} else {

					createTokenTask = new CreateTokenTask();
					createTokenTask.execute(associatedMDN);
				}

			}
		});

	}

	/**
	 * Holds the latest task so onDestroy can cancel it; the error-retry path overwrites it with a
	 * fresh instance.
	 */
	private CreateTokenTask createTokenTask;

	private class CreateTokenTask extends
			AsyncTask<String, Void, BAException> {
		ProgressDialog createTokenDialog;
		String accountName = null;

		@Override
		protected void onPreExecute() {
			createTokenDialog = ProgressDialog.show(context, null,
					getString(R.string.creatingToken), true, false);

			createTokenDialog.setOnKeyListener(new DialogsKeyListener());
		}

		@Override
		protected BAException doInBackground(String... params) {
			// Kept in a field so onPostExecute and the retry listener reuse the same number.
			accountName = params[0];
			BAException result = null;
			try {

				configuration = new HashMap<String, Object>();
				configuration.put("accountName",
						accountName);
				// Forwarded so the token request, and later SendToken, both see the
				// change-resolution case.
				if (getIntent().hasExtra("resolveMDNChange"))
					configuration.put("resolveMDNChange", true);
				baSrvcMgrClntHlpr.getBASyncManager()
						.createAssociateAccountToken(configuration);
				baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
			} catch (final BAException bae) {
				// The error UI must run on the main thread. The progress dialog may already be
				// dismissed here, which is why onPostExecute checks isShowing first.
				runOnUiThread(new Runnable() {

					@Override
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
						errorDisplayer.showErrorDialog(bae,
								null,
								new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(
											DialogInterface arg0) {
										try {
											baSrvcMgrClntHlpr
													.getBASyncManager()
													.setWifiEnabled(false);
											// Dismissing the error dialog disables Wi-Fi and
											// retries with the same accountName in a new task,
											// because an AsyncTask instance can execute only once.
											createTokenTask = new CreateTokenTask();
											createTokenTask
													.execute(
															accountName,
															null);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
					}
				});
				// A non-null result tells onPostExecute not to advance to SendToken.
				result = bae;
			}
			return result;
		}

		@Override
		protected void onPostExecute(BAException result) {
			if (createTokenDialog.isShowing()) {
				createTokenDialog.dismiss();
			}
			if (result == null) {
				Intent sendTokenIntent = new Intent(context, SendToken.class);
				if (getIntent() != null
						&& getIntent().hasExtra("launchFromSetup")) {
					sendTokenIntent.putExtra("launchFromSetup", true);
				}
				// SendToken always receives the number as sent_MDN plus the restore flag. It gets
				// launchFromSetup and resolveMDNChange only when this activity received them.
				sendTokenIntent.putExtra("LinkedAccountRestore", true);
				sendTokenIntent.putExtra("sent_MDN", accountName);
				if (getIntent().hasExtra("resolveMDNChange"))
					sendTokenIntent.putExtra("resolveMDNChange", true);
				startActivityForResult(sendTokenIntent,
						BAConstants.SEND_TOKEN_REQUEST);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BAConstants.SEND_TOKEN_REQUEST) {
			// Any other result code leaves this activity open on the same screen.
			if (resultCode == RESULT_OK) {
				Intent mdnIntent = new Intent();
				// Copies BA_MOBILE_PHONE_NUMBER from SendToken's reply into this activity's own
				// result.
				mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", data.getExtras()
						.getString("BA_MOBILE_PHONE_NUMBER"));
				setResult(RESULT_OK, mdnIntent);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (createTokenTask != null) {
			createTokenTask.cancel(true);
			createTokenTask = null;
		}
		try {
			// Errors from unbinding are ignored so that super.onDestroy still runs.
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the text so the space or line-break form matches the new orientation.
		initializeView();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		BAUtility.clearTopActivities(context);
	}

}

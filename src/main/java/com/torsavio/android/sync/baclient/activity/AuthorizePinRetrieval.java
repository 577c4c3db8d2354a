/*
 * Records whether the user allows PIN restore and then starts account creation. Next reads the
 * saved PIN from the private BA_APP_PREFERENCES file, stores the checkbox state as
 * PIN_RESTORE_AUTHORIZED, and runs a CreateNewAccountTask given this activity, the sync-manager
 * helper and that PIN; Back returns RESULT_CANCELED. onDestroy cancels the task and then unbinds
 * the helper.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

/**
 * Asks the user to authorize PIN retrieval and then creates the account.
 * 
 */
public class AuthorizePinRetrieval extends AccountAuthenticatorActivity {

	private CheckBox authorizePinRestoreCB;
	Button nextButton;
	Button backButton;
	ProgressDialog progDlg;
	private ImageView pinAuthGreenImage;
	private ImageView pinAuthGreen2Image;
	Context c = this;
	private CreateNewAccountTask mCreateNewAcctTask;
	public static final String TAG = "AuthorizePinRetrieval";
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.authorize_pin_restore);
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
		pinAuthGreenImage = (ImageView) findViewById(R.id.pinRestoreGreenLineImage);
		pinAuthGreenImage.setImageResource(R.drawable.green_line);
		pinAuthGreen2Image = (ImageView) findViewById(R.id.pinRestoreGreenLine2Image);
		pinAuthGreen2Image.setImageResource(R.drawable.green_line);

		authorizePinRestoreCB = (CheckBox) findViewById(R.id.authorizePinRestoreCB);
		// Checked by default, so pressing Next without touching it stores true.
		authorizePinRestoreCB.setChecked(true);
		nextButton = (Button) findViewById(R.id.panelRightButton);
		nextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences baPreferences = getSharedPreferences(
						BAConstants.BA_APP_PREFERENCES, Context.MODE_PRIVATE);
				// Falls back to an empty string when no PIN has been saved; the value is passed on
				// without any format check here.
				String newPin = baPreferences.getString(BAConstants.BA_PIN, "");
				System.out.println(authorizePinRestoreCB.isChecked());

				SharedPreferences.Editor prefEditor = baPreferences.edit();
				prefEditor.putBoolean(BAConstants.PIN_RESTORE_AUTHORIZED,
						authorizePinRestoreCB.isChecked());
				// commit writes synchronously, so the flag is stored before the task below starts.
				prefEditor.commit();
				// Create the account with the stored PIN
				mCreateNewAcctTask = new CreateNewAccountTask(
						AuthorizePinRetrieval.this, baSrvcMgrClntHlpr);
				mCreateNewAcctTask.execute(new String[] { null, newPin });

			}
		});

		backButton = (Button) findViewById(R.id.panelLeftButton);
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();

			}
		});
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt a running task, and it happens before the helper that the
		// task was given is unbound.
		if (mCreateNewAcctTask != null) {
			mCreateNewAcctTask.cancel(true);
			mCreateNewAcctTask = null;
		}
		
		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable t) {
			// Ignore everything here
		}
		super.onDestroy();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Called only for changes named in this activity's configChanges in the manifest; other
		// changes recreate the activity instead. Here it only logs.
		Log.i("orientation chnaged",
				"config changed");
	}

}

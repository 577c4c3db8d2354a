/*
 * Checks the typed PIN against the one saved in the app's private preferences and, on a match,
 * starts the new-PIN screen for a result. The Next handler checks the format and disables input.
 * On a bad format or a wrong PIN it opens an error dialog whose OK button turns input back on and
 * clears the field. When the new-PIN screen returns OK, its result intent is passed unchanged to
 * this activity's caller and the activity finishes; a cancel only re-enables input.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import java.util.regex.Pattern;

/**
 * First step of the change PIN flow. Asks the user for the current PIN before a new one can be chosen.
 *
 */
public class ChangePinAuthenticate extends Activity
{
	/**
	 * Created in onCreate and used here only to unbind in onDestroy.
	 */
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	private Button nextButton;
	private Button backButton;
	private EditText pinET;
	private CheckBox showPassCB;
	private ErrorDisplayer errorDisplayer;
	private static final String TAG = "ChangePinAuthenticate";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.restore_account);
		errorDisplayer = new ErrorDisplayer(this);
		setTitle(R.string.app_name);
		((TextView) findViewById(R.id.restoreAccountsLabel)).setText(R.string.changePINTitle);
		((TextView) findViewById(R.id.restorePinTV)).setText(R.string.Pin_Box_01);
		BAUtility.setWindowTitle(this.getWindow());
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);

		pinET = (EditText) findViewById(R.id.restorePinET);
		// The phone input type brings up a numeric keypad, and the transformation set below masks
		// the digits.
		pinET.setInputType(InputType.TYPE_CLASS_PHONE);

		// Kept in a final local so the show-PIN checkbox can put the same mask back later.
		final PasswordTransformationMethod passTraMet = PasswordTransformationMethod.getInstance();
		pinET.setTransformationMethod(passTraMet);

		nextButton = (Button) findViewById(R.id.panelRightButton);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				String pin = pinET.getText().toString().toLowerCase();
				// Accepts 4 to 8 digits only: "1234" and "12345678" pass, "123" fails on length
				// and "12a4" fails the pattern.
				if(pin == null || pin.length() < 4 || pin.length() > 8
						|| Pattern.matches("\\d{4,8}", pin) == false )
				{
					showDialog(BAConstants.PIN_FORMAT_ERROR_DLG_ID);
				}
				else
				{
					try
					{
						// Input stays disabled on the wrong-PIN path until the dialog's OK
						// re-enables it. On the success path it stays disabled until the new-PIN
						// screen is canceled.
						nextButton.setEnabled(false);
						pinET.setEnabled(false);

						// Obtain the registered PIN number from the BA preference.
						SharedPreferences info = getSharedPreferences("BA_APP_PREFERENCES", Activity.MODE_PRIVATE);
						// Compared as plain strings, so the typed PIN must equal the stored value
						// exactly.
						String currentPin = info.getString("BA_PIN", "");

						if (!currentPin.equals(pin) )
						{
							showDialog(BAConstants.INCORRECT_PIN_ERROR_DLG_ID);
						}
						else
						{
							InputMethodManager mgr =  (InputMethodManager) ChangePinAuthenticate.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							// The keyboard is hidden before the next screen starts so it does not
							// stay over it.
							mgr.hideSoftInputFromWindow(pinET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							startActivityForResult(new Intent(ChangePinAuthenticate.this, ChangePinNewPin.class), BAConstants.CHANGE_PIN_NEWPIN_ACTIVITY_REQUEST);
						}
					}
					catch(NumberFormatException nfe)
					{
						Log.i(TAG, "ChangePinAuthenticate", nfe);
						errorDisplayer.showErrorDialog(nfe);
					}
				}
			}
		});

		backButton = (Button) findViewById(R.id.panelLeftButton);
		backButton.setVisibility(View.GONE);

		showPassCB = (CheckBox) findViewById(R.id.showPasswordRestoreCB);
		showPassCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean bln)
			{
				if (bln)
				{
					pinET.setTransformationMethod(null);
					// The cursor is placed at the end of the text after each toggle, in both
					// branches.
					pinET.setSelection(pinET.getText().length(), pinET.getText().length());
				}
				else
				{
					pinET.setTransformationMethod(passTraMet);
					pinET.setSelection(pinET.getText().length(), pinET.getText().length());
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int dlgId)
	{
		Dialog newDialog = null;
		// Both error dialogs share this OK handler. Android builds each id's dialog once and then
		// reuses it, so the handler resets the field state on every press.
		AlertDialog.Builder lbuilder = new AlertDialog.Builder(this);
		lbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				nextButton.setEnabled(true);
				pinET.setEnabled(true);
				// Clears the rejected PIN and returns focus so the user can type again at once.
				pinET.setInputType(InputType.TYPE_CLASS_PHONE);
				pinET.setText("");
				pinET.requestFocus();
			}
		});

		switch (dlgId)
		{
		case BAConstants.PIN_FORMAT_ERROR_DLG_ID:
			lbuilder.setMessage(getString(R.string.pin_format_error));
			newDialog = lbuilder.create();
			break;
		case BAConstants.INCORRECT_PIN_ERROR_DLG_ID:
			lbuilder.setMessage(getString(R.string.changePINIncorrectPIN));
			newDialog = lbuilder.create();
			break;
		default:
			break;
		}
		if (newDialog != null)
		{
			newDialog.setOnKeyListener(new DialogsKeyListener());
			newDialog.setCancelable(false);
		}
		return newDialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		}
		catch (Throwable e) {
			//Do Nothing
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case BAConstants.CHANGE_PIN_NEWPIN_ACTIVITY_REQUEST:
			if(resultCode == RESULT_OK)
			{
				// Forwards the new-PIN intent, with its BA_PIN extra, to this activity's caller;
				// this activity does not save the PIN itself.
				setResult(RESULT_OK,data);
				finish();
			}

			if(resultCode==RESULT_CANCELED)
			{
				// The field keeps the matched PIN, so Next can be pressed again without retyping.
				nextButton.setEnabled(true);
				pinET.setEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// BAUtility.clearTopActivities runs whenever the activity is rebuilt from saved state.
		BAUtility.clearTopActivities(this);
	}
}

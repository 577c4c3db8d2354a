/*
 * Takes a new PIN and its confirmation, checks them, and returns the new PIN to the caller in a
 * result intent under BA_PIN. The checks run in order: format (4 to 8 digits), then that both
 * entries match, then that the PIN differs from the one saved in the app's private preferences.
 * The first failure opens its own error dialog. All inputs are disabled as soon as Next is
 * pressed, and only the dialog's OK button turns them back on and clears both fields.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import java.util.regex.Pattern;

/**
 * Second step of the change PIN flow. Lets the user enter and confirm the new PIN.
 *
 */
public class ChangePinNewPin extends Activity
{
	private Button nextButton;
	private EditText pinET;
	private EditText pinConfirmET;
	private CheckBox showPassCB;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.change_pin_newpin);
		BAUtility.setWindowTitle(this.getWindow());

		pinET = (EditText) findViewById(R.id.pinET);
		pinConfirmET =  (EditText) findViewById(R.id.pinConfirmET);
		pinET.setInputType(InputType.TYPE_CLASS_PHONE);
		pinConfirmET.setInputType(InputType.TYPE_CLASS_PHONE);
		pinET.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pinConfirmET.setTransformationMethod(PasswordTransformationMethod.getInstance());
		System.out.println("CHange PIn 1");
		nextButton = (Button) findViewById(R.id.panelCenterButton);
		nextButton.setText("Next");
		System.out.println("CHange PIn 2");
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Disabled before any check, so every failure path relies on the dialog's OK
				// handler to re-enable these controls.
				nextButton.setEnabled(false);
				pinET.setEnabled(false);
				pinConfirmET.setEnabled(false);

				String pin = pinET.getText().toString().toLowerCase();
				String pinconfirm = pinConfirmET.getText().toString().toLowerCase();

				// Example: "1234" with confirmation "1234" passes the first two checks. "1234"
				// with "1235" fails the match check. "12" fails the format check before the match
				// is looked at.
				if(pin == null || pin.length() < 4 || pin.length() > 8
						|| Pattern.matches("\\d{4,8}", pin) == false)
				{
					showDialog(BAConstants.PIN_FORMAT_ERROR_DLG_ID);
				}
				else if (!pin.equals(pinconfirm))
				{
					showDialog(BAConstants.NEW_PIN_CONFIRM_ERROR_DLG_ID);
				}
				else
				{
					SharedPreferences info = getSharedPreferences("BA_APP_PREFERENCES", Activity.MODE_PRIVATE);
					String existingPin = info.getString("BA_PIN", "");
					// Rejects a new PIN equal to the saved one; e.g. saved "1234" and new "1234"
					// opens the same-value dialog.
					if(existingPin.equals(pin) )
					{
						showDialog(BAConstants.CHANGE_PIN_SAMEVALUE_ERROR_DLG_ID);
					}
					else
					{
						Intent newPinDataIntent =  new Intent();
						// Reads the field again rather than the lower-cased copy; for a PIN of
						// digits both are the same text.
						newPinDataIntent.putExtra("BA_PIN", pinET.getEditableText().toString());
						ChangePinNewPin.this.setResult(RESULT_OK, newPinDataIntent);
						finish();
					}
				}
			}
		});

		showPassCB = (CheckBox) findViewById(R.id.showPasswordNewCB);
		showPassCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton cb, boolean bln)
			{
				if (bln)
				{
					// Both fields are unmasked or masked together, and each cursor is moved to the
					// end of its own text.
					pinET.setTransformationMethod(null);
					pinET.setSelection(pinET.getText().length(), pinET.getText().length());
					pinConfirmET.setTransformationMethod(null);
					pinConfirmET.setSelection(pinConfirmET.getText().length(), pinConfirmET.getText().length());
				}
				else
				{
					pinET.setTransformationMethod(PasswordTransformationMethod.getInstance());
					pinET.setSelection(pinET.getText().length(), pinET.getText().length());
					pinConfirmET.setTransformationMethod(PasswordTransformationMethod.getInstance());
					pinConfirmET.setSelection(pinConfirmET.getText().length(), pinConfirmET.getText().length());
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int dlgId) {
		Dialog retDialog = null;

		// The three error dialogs share one OK handler. Android builds each id's dialog once and
		// reuses it, so the handler resets the fields on every press rather than at creation.
		AlertDialog.Builder newDialogBuilder = new AlertDialog.Builder(this);
		newDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				nextButton.setEnabled(true);
				pinET.setEnabled(true);
				pinConfirmET.setEnabled(true);
				pinET.setInputType(InputType.TYPE_CLASS_PHONE);
				pinET.setText("");
				// Both entries are cleared so a mismatch cannot leave an old confirmation in
				// place.
				pinConfirmET.setText("");
				pinET.requestFocus();
			}
		});

		switch (dlgId)
		{
		case BAConstants.NEW_PIN_CONFIRM_ERROR_DLG_ID:
			newDialogBuilder.setMessage(R.string.pin_confirm_error);
			retDialog = newDialogBuilder.create();
			break;
		case BAConstants.PIN_FORMAT_ERROR_DLG_ID:
			newDialogBuilder.setMessage(R.string.pin_format_error);
			retDialog = newDialogBuilder.create();
			break;
		case BAConstants.CHANGE_PIN_SAMEVALUE_ERROR_DLG_ID:
			newDialogBuilder.setMessage(R.string.changePINSameAsOldPINError);
			retDialog = newDialogBuilder.create();
			break;
		default:
			break;
		}

		if (retDialog != null)
		{
			retDialog.setOnKeyListener(new DialogsKeyListener());
			// Non-cancelable, so OK, which restores input, is the expected way to close it.
			retDialog.setCancelable(false);
		}
		return retDialog;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// BAUtility.clearTopActivities runs whenever the activity is rebuilt from saved state.
		BAUtility.clearTopActivities(this);
	}
}

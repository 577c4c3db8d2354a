/*
 * Asks the user to re-enter the PIN, checks it through PinChecker, and saves it once it is
 * correct. A summary screen comes first: one button switches to the PIN entry layout, the other
 * cancels. A submitted PIN must be 4 to 8 digits before it is passed to PinChecker.doPinCheck, and
 * the result comes back through the IPinCheck callbacks this activity implements: a correct PIN is
 * saved to BA_APP_PREFERENCES and finishes with OK, a new-account request starts NewAccount, and a
 * retrieved PIN returns to the entry layout. The layouts are inflated once and swapped with
 * setContentView, and a single dialog field tracks the dialog on screen so that each new one
 * dismisses the previous one.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.PinChecker;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import java.util.regex.Pattern;

public class PinChanged extends Activity implements  IPinCheck {
	
	private View pinScreenLay,summaryScreenLay;
	private CheckBox showPassCB;
	private EditText pinET;
	private InputMethodManager imm;
	private Context context;
	private static final int DIALOG_COMMUNICATION_EXCEPTION_ID = 1;
	/**
	 * Id that shows again whatever dialog is held in the dialog field.
	 */
	private static final int DIALOG_DISPLAY = 0;
	private static final int DIALOG_ACCOUNTEXISTS = 3;
	private static final String TAG = "PINChanged";
	private PinChecker pinChecker;
	/**
	 * Passed to PinChecker in onCreate, so that PinChecker reports its results back to this
	 * activity.
	 */
	private IPinCheck pinCheck = this;
	/**
	 * The single dialog being tracked; dismissDialogue closes it before another one replaces it.
	 */
	private Dialog dialog;
	private BASyncManagerClientHelper baSrvcMgrClntHlpr;


	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		context = this;
		pinChecker = new PinChecker(pinCheck);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Both layouts are inflated once and kept; every screen switch in this class is a
		// setContentView with one of these views or with PinChecker's forgot-PIN view.
		pinScreenLay = LayoutInflater.from(this).inflate(R.layout.single_pin_box, null);
		summaryScreenLay = LayoutInflater.from(this).inflate(R.layout.pin_changedscreen, null);
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(context);
		setContentView(summaryScreenLay);
		BAUtility.setWindowTitle(getWindow());  
		showWindow(getWindow(),false);
		pinET = (EditText) pinScreenLay.findViewById(R.id.pinET);
		// Phone input gives a digit keypad, and the password transformation masks the digits until
		// showPassCB is ticked.
		pinET.setInputType(InputType.TYPE_CLASS_PHONE);
		pinET.setTransformationMethod(PasswordTransformationMethod.getInstance());

		// Switches from the summary screen to the PIN entry screen
		View btnChangePIN = summaryScreenLay.findViewById(R.id.panelRightButton);
		btnChangePIN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the entry layout with an empty, focused field and asks for the soft
				// keyboard.
				setContentView(pinScreenLay);
				showWindow(getWindow(), true);
				getWindow().setTitle(getString(R.string.app_name)); 
				pinET.setText("");
				pinET.requestFocus();
				pinET.setSelection(0, 0);
				imm.updateCursor(pinET, 0, 0, 0, 0);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pinET.bringToFront();				
			}
		});

		summaryScreenLay.findViewById(R.id.panelLeftButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pinChecker.reset();
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});


		pinScreenLay.findViewById( R.id.panelRightButton).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Lower-casing doesn't change digits; the regex alone enforces both the length and
				// the digits-only rule, for example "123" and "12a4" get the format dialog while
				// "12345" goes on to the check.
				String pin = pinET.getText().toString().toLowerCase();
				if( pin != null && pin.length() >= 4 &&
						pin.length() <= 8 &&
						Pattern.matches("\\d{4,8}", pin )) {
					try {
						((Button) v).setEnabled(false);
						pinChecker.doPinCheck(pin);
					} catch( NumberFormatException nfe ) {
						Log.i(TAG, TAG, nfe);
					}
				} else {
					showDialog(BAConstants.PIN_FORMAT_ERROR_DLG_ID);
				}
			}
		});
		
		((Button) pinScreenLay.findViewById( R.id.panelLeftButton)).setText(getString(R.string.forgot_pin_title));
		// Replaces the content with the forgot-PIN layout that PinChecker supplies.
		pinScreenLay.findViewById( R.id.panelLeftButton).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				getWindow().setTitle(context.getString(R.string.app_name));
				showWindow(getWindow(),true);
				setContentView(pinChecker.getForgetPinLL()); 
			}
		});

		showPassCB = (CheckBox) pinScreenLay.findViewById(R.id.pincheckBox);
		showPassCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					// The cursor is moved to the end after each change of transformation, so it
					// stays after the last digit.
					pinET.setTransformationMethod(null);
					pinET.setSelection(pinET.getText().length(), pinET.getText().length());
				}
				else
				{
					pinET.setTransformationMethod(PasswordTransformationMethod.getInstance());
					pinET.setSelection(pinET.getText().length(), pinET.getText().length());
				}
			}
		});
	}

	private void showWindow(Window window,boolean focus)
	{
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FORCE_NEW_ACCOUNT_REQUEST is the NewAccount flow started from onNewAccount; its success
		// completes this screen with OK.
		if(requestCode == BAConstants.FORCE_NEW_ACCOUNT_REQUEST && resultCode == RESULT_OK ){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Closes the tracked dialog before building another, so no more than one of this class's
		// dialogs is open at once.
		dismissDialogue();

		switch (id) {
		case DIALOG_DISPLAY:
			if(dialog!=null)
				dialog.show();
			break;
			case DIALOG_ACCOUNTEXISTS:
				// Acknowledging that the account already exists ends this screen with a cancelled
				// result.
				AlertDialog.Builder builderdialog = new AlertDialog.Builder(context);
				builderdialog
						.setMessage(R.string.account_existstxt)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
				dialog = builderdialog.show();
				break;
		// The PIN-format error is raised by the submit button.
		case BAConstants.PIN_FORMAT_ERROR_DLG_ID:
			AlertDialog.Builder builderNewACC = new AlertDialog.Builder(context);
			builderNewACC
					.setMessage(R.string.pin_format_error)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builderNewACC.show();
			break;
		default:
			break;
		}
		if( dialog != null ) {
			dialog.setOnKeyListener( new DialogsKeyListener() );
		}
		return dialog;
	}
	private void dismissDialogue() {
		if(dialog!=null)
		dialog.dismiss();
	}

	public Context getContext() {
		return this;
	}

	public void reset() {
		pinET.setText("");
		pinET.requestFocus();
		pinET.setEnabled(true);  //enable pin box on reset
		pinET.setSelection(0, 0);
		imm.updateCursor(pinET, 0, 0, 0, 0);
		pinET.bringToFront();
		pinET.setInputType(InputType.TYPE_CLASS_PHONE);
		pinScreenLay.findViewById(R.id.panelRightButton).setEnabled(true); 
	}
	/**
	 * Takes a dialog built somewhere else and shows it, recording it in the dialog field so that
	 * the next dialog dismisses it.
	 */
	public void showDialog(Dialog dialog) {
		dismissDialogue();
		this.dialog=dialog;
		dialog.show();
	}
	/**
	 * A null view sends the screen back to the PIN entry layout; otherwise the given view is
	 * shown.
	 */
	public void resetLayout(View view)
	{
		System.out.println("ResetLayout");
		if(null != view)
		{
			showWindow(getWindow(), true);
			getWindow().setTitle(getString(R.string.app_name));
			setContentView(view);
		}
		else
		{
			getWindow().setTitle(getString(R.string.app_name));
			showWindow(getWindow(), true);
			setContentView(pinScreenLay);
		}
	}

	/**
	 * Errors from unbinding are swallowed so that PinChecker is still destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable tr) {
		}
		pinChecker.destroy();
	}

	/*
	*From here on there are methods needed to support IPinCheck
	 */
	@Override
	public void onPinCancelled() {
			// Pauses the UI thread for 250 ms before ending with a cancelled result.
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setResult(Activity.RESULT_CANCELED);
			finish();
	}

	@Override
	public void onCorrectPinEntered() {
		SharedPreferences baPreferences = getSharedPreferences("BA_APP_PREFERENCES", 0);
		SharedPreferences.Editor prefEditor = baPreferences.edit();
		// Saves the text that was entered under BA_PIN, the same key NewAccount writes its
		// generated PIN to.
		prefEditor.putString("BA_PIN", pinET.getEditableText().toString());
		prefEditor.commit();
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onNewAccount() {
		Intent newAccountIntent = new Intent(this,NewAccount.class);
		// NewAccount passes ReuseAccounts on to AuthorizePinRetrieval; the result comes back under
		// FORCE_NEW_ACCOUNT_REQUEST.
		newAccountIntent.putExtra("ReuseAccounts", true);
		startActivityForResult(newAccountIntent, BAConstants.FORCE_NEW_ACCOUNT_REQUEST);
	}

	@Override
	public void onPinRetreivedOk() {
		// Enables submit again (it was disabled on submit) and returns to an empty, focused entry
		// field.
		pinScreenLay.findViewById(R.id.panelRightButton).setEnabled(true);
		getWindow().setTitle(getString(R.string.app_name));
		showWindow(getWindow(), true);
		setContentView(pinScreenLay);
		pinET.clearFocus();
		pinET.setText("");
		pinET.requestFocus();
	}

	@Override
	public void onRetryOk() {

	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;
		// Back pressed while PinChecker is on its PIN or forgot-PIN layout clears both flags and
		// returns to the entry layout, and the key is consumed by returning true; any other Back
		// ends the screen with a cancelled result before the superclass handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (pinChecker.isPinLayout || pinChecker.isForgotPinLayout)) {
			pinChecker.isPinLayout = false;
			pinChecker.isForgotPinLayout = false;
			showWindow(getWindow(), true);
			getWindow().setTitle(getString(R.string.pin_changedtxt));
			setContentView(pinScreenLay);
		} else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!pinChecker.isPinLayout && !pinChecker.isForgotPinLayout) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			returnVal = super.onKeyDown(keyCode, event);
		} else
			returnVal = super.onKeyDown(keyCode, event);

		return returnVal;
	}


	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		BAUtility.clearTopActivities(this);
	}
}

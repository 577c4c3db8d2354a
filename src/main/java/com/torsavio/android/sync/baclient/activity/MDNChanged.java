/*
 * Walks the user through confirming a changed phone number with their PIN. The summary screen
 * leads to a PIN screen, and a well-formed PIN goes to PinChecker, which reports back through the
 * IPinCheck methods here. onCorrectPinEntered starts UpdateDeviceMDNTask unless a comparison with
 * the stored PIN fails. That task asks the sync manager to update the native number, then waits
 * for the removeAccountCallback preference before reporting success. Success from the task, or
 * from NewAccount launched by onNewAccount, sets isNativeMdnUpdated and finishes with RESULT_OK,
 * while the cancel paths finish with RESULT_CANCELED.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.baclient.util.PinChecker;
import com.torsavio.android.sync.motorolaflemingbaclient.R;

import java.util.regex.Pattern;

public class MDNChanged extends Activity implements IPinCheck {

	private InputMethodManager imm;
	private CheckBox showPassCB;

	private ErrorDisplayer errorDisplayer;
	private Context context;

	private BASyncManagerClientHelper baSrvcMgrClntHlpr;

	/**
	 * Passed to PinChecker so that its outcomes arrive through this activity's callback methods.
	 */
	IPinCheck pinCheck = this;
	PinChecker pinChecker;

	private EditText pinET;
	/**
	 * Holds the single dialog currently shown; showDialog(Dialog) and onCreateDialog dismiss it
	 * before replacing it.
	 */
	private Dialog dialog;

	private static final int DIALOG_DISPLAY = 0;
	private static final int DIALOG_COMMUNICATION_EXCEPTION_ID = 1;
	private static final int DIALOG_ACCOUNTEXISTS = 3;
	/**
	 * Both layouts are inflated once in onCreate and swapped with setContentView, so the PIN field
	 * keeps its listeners and settings across screen changes.
	 */
	private View pinScreenLay, summaryScreenLay;

	private static final String TAG = "UpdateAccount";

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		context = this;
		pinChecker = new PinChecker(pinCheck);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		pinScreenLay = LayoutInflater.from(MDNChanged.this).inflate(
				R.layout.single_pin_box, null);
		summaryScreenLay = LayoutInflater.from(MDNChanged.this).inflate(
				R.layout.mdn_changedscreen, null);
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper(context);
		errorDisplayer = new ErrorDisplayer(this);

		setContentView(summaryScreenLay);
		BAUtility.setWindowTitle(getWindow());
		showWindow(getWindow(), false);

		pinET = (EditText) pinScreenLay.findViewById(R.id.pinET);
		pinET.setInputType(InputType.TYPE_CLASS_PHONE);
		pinET.setTransformationMethod(PasswordTransformationMethod.getInstance());

		// The summary screen's right button moves to PIN entry with an emptied field.
		summaryScreenLay.findViewById(R.id.panelRightButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						setContentView(pinScreenLay);
						showWindow(getWindow(), true);
						getWindow().setTitle(getString(R.string.app_name));
						pinET.setText("");
					}
				});

		summaryScreenLay.findViewById(R.id.panelLeftButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Resets pinChecker before leaving with RESULT_CANCELED.
						pinChecker.reset();
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		pinScreenLay.findViewById(R.id.panelRightButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Accepted only when it is 4 to 8 characters long and all digits. For
						// example, "1234" and "12345678" pass, while "123" or "12a4" open the
						// format-error dialog.
						String pin = pinET.getText().toString().toLowerCase();
						if (pin == null || pin.length() < 4 || pin.length() > 8
								|| !Pattern.matches("\\d{4,8}", pin)) {
							showDialog(BAConstants.PIN_FORMAT_ERROR_DLG_ID);
						} else {
							try {
								((Button) v).setEnabled(true);
								((Button) v).invalidate();
								// The outcome comes back through the IPinCheck callbacks such as
								// onCorrectPinEntered or onNewAccount; a NumberFormatException
								// raised by the check is only logged.
								pinChecker.doPinCheck(pin);
							} catch (NumberFormatException e) {

								Log.i(TAG, TAG, e);

							}

						}

					}
				});

		((Button) pinScreenLay.findViewById(R.id.panelLeftButton))
				.setText(getString(R.string.forgot_pin_title));
		// Forgot-PIN swaps in the layout supplied by pinChecker. Back returns to the PIN screen
		// while pinChecker reports a PIN or forgot-PIN layout.
		pinScreenLay.findViewById(R.id.panelLeftButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						getWindow()
								.setTitle(context.getString(R.string.app_name));
						showWindow(getWindow(), true);
						setContentView(pinChecker.getForgetPinLL());
					}
				});

		showPassCB = (CheckBox) pinScreenLay.findViewById(R.id.pincheckBox);
		showPassCB
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton cb, boolean bln) {
						// After switching between plain and masked display, the cursor is placed
						// back at the end of the typed PIN.
						if (bln) {
							pinET.setTransformationMethod(null);
							pinET.setSelection(pinET.getText().length(), pinET
									.getText().length());

						} else {
							pinET.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
							pinET.setSelection(pinET.getText().length(), pinET
									.getText().length());

						}
					}
				});

			}

	private void showWindow(Window window, boolean full) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FORCE_NEW_ACCOUNT_REQUEST is the NewAccount request from onNewAccount. Success sets
		// isNativeMdnUpdated, the same flag the update task sets.
		if (requestCode == BAConstants.FORCE_NEW_ACCOUNT_REQUEST) {
			if (resultCode == RESULT_OK) {

				SharedPreferences baPreferences = getSharedPreferences(
						"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = baPreferences.edit();
				prefEditor.putBoolean("isNativeMdnUpdated", true);
				prefEditor.commit();
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any dialog already held is dismissed before a new one is built, so only one shows at a
		// time.
		dismissDialogue();
		switch (id) {

		// Shows again whatever dialog was last stored, for example one passed to
		// showDialog(Dialog).
		case DIALOG_DISPLAY:
			if (dialog != null) {
				dialog.show();
			}
			break;

		case DIALOG_ACCOUNTEXISTS:

			// Acknowledging the account-exists message ends the flow with RESULT_CANCELED.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.account_existstxt)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									setResult(RESULT_CANCELED);
									finish();
								}
							});
			dialog = builder.show();
			break;

		case BAConstants.PIN_FORMAT_ERROR_DLG_ID:

			builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.pin_format_error)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			dialog = builder.show();
			break;
		}

		// For ids not handled above, the dialog stored earlier, which may be null, is returned and
		// gets the key listener.
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogsKeyListener());
		}
		return dialog;

	}

	private void dismissDialogue() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public Context getContext() {
		return this;
	}

	/**
	 * IPinCheck callback that clears the PIN field and re-enables both the field and the submit
	 * button.
	 */
	public void reset() {
		pinET.setText("");
		pinET.setEnabled(true);
		pinET.setSelection(0, 0);
		((Button) pinScreenLay.findViewById(R.id.panelRightButton))
				.setEnabled(true);

	}

	public void showDialog(Dialog dialog) {
		dismissDialogue();
		this.dialog = dialog;
		dialog.show();
	}

	/**
	 * A null layout falls back to the PIN entry screen.
	 */
	public void resetLayout(View layout) {
		System.out.println("ResetLayout");
		if (layout != null) {
			showWindow(getWindow(), true);
			getWindow().setTitle(getString(R.string.app_name));
			setContentView(layout);
		} else {
			getWindow().setTitle(getString(R.string.app_name));
			showWindow(getWindow(), true);
			setContentView(pinScreenLay);
		}
	}

	@Override
	protected void onDestroy() {
		// Unbind errors are swallowed so pinChecker.destroy still runs.
		super.onDestroy();
		try {
			baSrvcMgrClntHlpr.unbindBASyncManager();
		} catch (Throwable e) {
		}
		pinChecker.destroy();
	}

	public void onPinCancelled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private class UpdateDeviceMDNTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(context, null, "Updating Number",
					true, false);
			pd.setOnKeyListener(new DialogsKeyListener());
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			String pin = arg0[0];
			try {
				// Runs off the main thread. On BAException, Wi-Fi is enabled and the error dialog
				// is shown unless the task was cancelled; dismissing that dialog disables Wi-Fi
				// and runs a new task with the same PIN.
				baSrvcMgrClntHlpr.getBASyncManager().updateNativeMDN(pin);
				SharedPreferences baPreferences = context.getSharedPreferences(
						"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
				boolean removeAcc =false;
				// Wait until the account removal callback has been recorded
				do{
					 // Re-reads removeAccountCallback in a loop that exits only once the value is
					 // true.
					 removeAcc =baPreferences.getBoolean(
							"removeAccountCallback", false);
				}while(!removeAcc);
					// Removing the flag makes the next update wait for a new callback instead of
					// seeing this one.
					if (removeAcc) {
						SharedPreferences.Editor prefEditor = baPreferences.edit();
						prefEditor.remove("removeAccountCallback");
						prefEditor.commit();						
					}					
			} catch (final BAException e1) {
				try {
					baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!isCancelled()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (pd.isShowing()) {
								pd.dismiss();
							}

							errorDisplayer.showErrorDialog(e1,
									null,
									new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(
												DialogInterface arg0) {
											try {
												baSrvcMgrClntHlpr
														.getBASyncManager()
														.setWifiEnabled(false);
											} catch (Exception e) {
												e.printStackTrace();
											}
											UpdateDeviceMDNTask upTask = new UpdateDeviceMDNTask();
											upTask.execute(pin);
										}
									});
						}
					});
				}
				// False keeps onPostExecute from finishing; the error dialog's retry drives the
				// flow from here.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Sets the same flag and result as the NewAccount success path in onActivityResult.
			if (result) {
				SharedPreferences baPreferences = getSharedPreferences(
						"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = baPreferences.edit();
				prefEditor.putBoolean("isNativeMdnUpdated", true);
				prefEditor.commit();
				setResult(RESULT_OK);
				finish();
			}
		}

	}

	public void onCorrectPinEntered() {
		SharedPreferences baPreferences = context.getSharedPreferences(
				"BA_APP_PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to true when the preference is missing, and in that case the entered PIN is not
		// compared with BA_PIN.
		Boolean pinRetrieve = baPreferences.getBoolean(
				"PIN_RESTORE_AUTHORIZED", true);
		String enteredPin = pinET.getText().toString().trim();
		if (pinRetrieve) {
			new UpdateDeviceMDNTask().execute(enteredPin);
		} else {
			// The trimmed entered PIN must equal the stored BA_PIN exactly; a mismatch shows
			// pinChecker's dialog instead of starting the update.
			String existingPin = baPreferences.getString("BA_PIN", "");
			if (!existingPin.equals(enteredPin)) {
				showDialog(pinChecker.dialog);
			} else {
				new UpdateDeviceMDNTask().execute(enteredPin);
			}
		}
	}

	/**
	 * The result arrives in onActivityResult under FORCE_NEW_ACCOUNT_REQUEST.
	 */
	public void onNewAccount() {
		Intent intent;
		intent = new Intent(this, NewAccount.class);
		intent.putExtra("ReuseAccounts", true);
		startActivityForResult(intent,
				BAConstants.FORCE_NEW_ACCOUNT_REQUEST);
	}

	/**
	 * Returns to the PIN screen with an empty, unfocused field and the submit button enabled.
	 */
	public void onPinRetreivedOk() {
		((Button) pinScreenLay.findViewById(R.id.panelRightButton))
				.setEnabled(true);

		getWindow().setTitle(getString(R.string.app_name));
		showWindow(getWindow(), true);
		setContentView(pinScreenLay);
		pinET.clearFocus();
		pinET.setText("");
	}

	public void onRetryOk() {
	}

	public Activity getActivity() {
		return this;
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back from a PIN or forgot-PIN layout flagged by pinChecker clears both flags,
			// returns to the PIN entry screen and consumes the key. Otherwise back cancels and
			// finishes, and the key still goes to super.
			if (pinChecker.isPinLayout || pinChecker.isForgotPinLayout) {
				pinChecker.isPinLayout = false;
				pinChecker.isForgotPinLayout = false;
				showWindow(getWindow(), true);
				getWindow().setTitle(getString(R.string.app_name));
				setContentView(pinScreenLay);
				return true;
			} else {
				if (!pinChecker.isPinLayout && !pinChecker.isForgotPinLayout) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, msg);
	}
	

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		BAUtility.clearTopActivities(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden each time the activity resumes.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

}

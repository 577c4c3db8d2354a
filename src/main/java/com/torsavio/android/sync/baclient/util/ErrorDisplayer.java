/*
 * Shows error dialogs on the host Activity for failures from account, PIN and sync operations,
 * choosing the message text and what the OK button does from the exception's error code. One
 * AlertDialog.Builder is reused for nearly every dialog. A listener passed through the overloads
 * is held in clickListener and replaces the default OK action for the next dialog that uses it,
 * which then clears it. Some codes do more than show a dialog: they write shared preferences,
 * launch the software-update, MDN-changed or PIN-changed activities, remove an account through
 * BAMain, or end the process. changeParam is cleared at the start of each BAException display and
 * set to "PIN" by the MDN and PIN paths.
 */
package com.torsavio.android.sync.baclient.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.MDNChanged;
import com.torsavio.android.sync.baclient.activity.PinChanged;
import com.torsavio.android.sync.baclient.activity.SoftwareUpdateActivity;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.rpc.ErrorCodes;
import com.torsavio.android.sync.rpc.WSGErrorCodes;

public class ErrorDisplayer {

	/**
	 * Host activity: every dialog is built on it, several OK handlers finish it, and the follow-up
	 * activities are started from it for a result.
	 */
	private  Activity activity;
	/**
	 * Task ids, distinct values 0 through 14; CURRENT_SERVICE_TASK holds one of them and starts at
	 * NO_TASK.
	 */
	public static final int NO_TASK                    = 0;
	public static final int CHECK_ACCOUNT_TASK         = 1;
	public static final int CHECK_PIN_TASK             = 2;
	public static final int CREATE_ACCOUNT_TASK        = 3;
	public static final int SYNCRONIZE_TASK            = 4;
	public static final int RESET_TASK                 = 5;
	public static final int UPDATE_PIN_TASK            = 6;
	public static final int UPDATE_SCHEDULE_TASK       = 7;
	public static final int UPDATE_SERVICE_TASK        = 8;
	public static final int UNDO_SETTINGS              = 9;
	public static final int REQUEST_PIN                = 10;
	public static final int CANCEL_SYNC                = 11;
	public static final int CHANGE_PIN_TASK            = 12;
	public static final int APPLY_SETTINGS             = 13;
	public static final int SOFTWARE_UPDATE_CHECK_TASK = 14;
	
	/**
	 * Current executing task variable
	 */
	
	public int CURRENT_SERVICE_TASK = ErrorDisplayer.NO_TASK;
	/**
	 * Shared builder. Each show() makes a new dialog from the builder's current message and
	 * positive button, so every branch sets both before calling show() to avoid carrying text or a
	 * handler over from an earlier error.
	 */
	AlertDialog.Builder errorDailogBuilder;
	/**
	 * One-shot OK handler. It is set only when a non-null listener is passed to an overload. It is
	 * nulled by the branch that uses it. Branches that never read it (MDN_CHANGED,
	 * WIFI_IS_ENABLED, DEVICE_MDN_NOT_FOUND, and USER_NOT_FOUND when the account is removed) leave
	 * it pending for the next call.
	 */
	DialogInterface.OnClickListener clickListener;
	/**
	 * Rebuilt on each WIFI_IS_ENABLED error. It is kept in a field so its button handler and the
	 * three-argument overload can reach the current instance.
	 */
	Dialog wifiEnabledDialog;
	private Context _context;
	/**
	 * Built once in the constructor and only handed out through getErrorDialog; nothing in this
	 * class shows it.
	 */
	private Dialog errorDialog;
	/**
	 * Null after each BAException display unless the MDN-changed or PIN-changed path sets it to
	 * "PIN".
	 */
	public String changeParam;
	public ErrorDisplayer(Activity activity) {
		this.activity = activity;
		_context = this.activity;
		
		errorDialog = new Dialog(_context);
		errorDialog.setTitle(R.string.errorDialogTitle);
		errorDialog.setContentView(R.layout.custom_txt_dialog);
		errorDialog.setCancelable(false);
		errorDialog.setOnKeyListener(new DialogsKeyListener());
		
		// Non-cancelable, so Back or an outside touch cannot close these dialogs; only the OK
		// button's handler does.
		errorDailogBuilder = new AlertDialog.Builder(activity);
		errorDailogBuilder.setCancelable(false);
		errorDailogBuilder.setTitle(R.string.errorDialogTitle);
	
	}
	/**
	 * Chooses the branch by e.getErrorCode(). Most branches show the shared builder with an OK
	 * button; the others launch activities or remove an account with no dialog.
	 */
	public void showErrorDialog(BAException e) {
	
		// Cleared first so that a "PIN" value left from an earlier error does not survive into
		// this one.
		changeParam=null;
		System.out.println("Error message: "+ e.getErrorMessage());
		System.out.println("ErrorCode: "+e.getErrorCode());
			switch(e.getErrorCode()) {
				case ErrorCodes.INVALID_PARAMETERS_ERROR:
					errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + e.getErrorMessage());
					// Pending caller handler wins and is consumed here. Otherwise OK only
					// dismisses.
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case ErrorCodes.AUTHENTICATION_ERROR:
					
					// The state is read before the dialog is shown. When it equals 1, the
					// PIN-changed activity is started as well.
					Integer old_state = Settings.SettingsTable.getIntSetting(_context.getContentResolver(), "app.state");
					// Uses getMessage() rather than getErrorMessage(), unlike most branches.
					errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + e.getMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								activity.finish();
							}
						});
					}
					// show() does not wait for the user, so the activity launched below starts
					// while this dialog is on screen.
					errorDailogBuilder.show();

					// Example: with app.state = 1 the user sees the dialog, PinChanged is started
					// for PIN_CHANGED_REQUEST, and changeParam becomes "PIN".
					if(old_state.intValue() == 1) {
						startPINChangedActivity();
					}
	
					break;
					
					
					
				case ErrorCodes.UPDATE_REQUIRED:
					errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						// Default OK launches the software-update activity for a result, then
						// dismisses.
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startSoftwareUpdateActivity();
								dialog.dismiss();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case ErrorCodes.MDN_CHANGED:
					
					// The new number arrives in the operation result's extras under
					// MOBILE_DEVICE_NUMBER and is cast to String.
					OperationResult result = e.getOperationResult();
					String updatedMdn = (String)result.getExtras().get("MOBILE_DEVICE_NUMBER");

					// Saves the new number in the app's private preferences so it can be read
					// after this call returns.
					SharedPreferences baPreferences = activity.getSharedPreferences("BA_APP_PREFERENCES",Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = baPreferences.edit();
					prefEditor.putString("updatedMdn", updatedMdn);
					prefEditor.commit();
					
					AccountManager am = AccountManager.get(activity);
					Account[] baAccounts = am.getAccountsByType(activity.getString(R.string.account_type));
					
					// Sets the per-account flag to false for every account of the app's account
					// type, committing after each write. With no accounts the loop does nothing.
					for (int i = 0; i < baAccounts.length; i++){
						
						prefEditor.putBoolean("mdn_changed_for_acc:" + baAccounts[i].name, false);
						prefEditor.commit();

					}
					
					// check if any native account exists
					if(BAUtility.doesNativeAccountExists(activity)){
					
						// Passes false, so the intent carries no "Native" extra.
						startMDNChangedActivity(false);

						
					}else if(baAccounts.length > 0 && !BAUtility.isNativeAccount(activity, baAccounts[0].name) &&
							(activity instanceof BAMain)){
						
						((BAMain)activity).startAssociatedAccountActivity(baAccounts[0].name);
						
						
					}

					changeParam="PIN";
					break;
					
					
					
				case ErrorCodes.ACCOUNT_ALREADY_EXISTS:
					errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								activity.finish();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case ErrorCodes.SYNC_UNAUTHORIZED_ERROR:
						// Shows a fixed string resource after the code instead of the server's
						// message.
						errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + activity.getString(R.string.EMSG_INVALID_ACCOUNT_ERROR));
						if(clickListener != null) {
							errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
							clickListener = null;
						} else {
							errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									activity.finish();
								}
							});
						}
						errorDailogBuilder.show();
						break;
					
					
					
				case ErrorCodes.WIFI_IS_ENABLED:
					// Separate dialog with its own layout. It ignores clickListener, and OK saves
					// the "don't show again" choice.
					wifiEnabledDialog = new Dialog(_context);
					wifiEnabledDialog.setCancelable(false);
					wifiEnabledDialog.setOnKeyListener(new DialogsKeyListener());
					wifiEnabledDialog.setTitle(R.string.networkErrorDialogTitle);
					wifiEnabledDialog.setContentView(R.layout.wifi_enabled_dialog);
					final CheckBox wifiMessageShowAgainCBox = (CheckBox) wifiEnabledDialog.findViewById(R.id.wifiMessageShowAgainCB);
					((TextView) wifiEnabledDialog.findViewById(R.id.dialogTV )).setText(Integer.toString(e.getErrorCode()) + ": " + e.getErrorMessage());
					((Button) wifiEnabledDialog.findViewById(R.id.panelCenterButton)).setText(R.string.ok);
					// The box starts unchecked on every display, so the saved preference is only
					// true if the user ticks it this time.
					wifiMessageShowAgainCBox.setChecked(false);
					((Button) wifiEnabledDialog.findViewById(R.id.panelCenterButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Get the state of the check box and store it in shared prefs.
							SharedPreferences prefs = _context.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = prefs.edit();
							// Written before dismiss so the choice is stored even when the dismiss
							// listener reacts to the close.
							prefsEditor.putBoolean("WIFI_DONT_SHOW_MESSAGE_AGAIN", wifiMessageShowAgainCBox.isChecked());
							prefsEditor.commit();
		
							wifiEnabledDialog.dismiss();
						}
					});
					wifiEnabledDialog.show();
					break;
					
					
					
				// These five codes share one outcome: code-prefixed message, and a default OK that
				// also finishes the activity.
				case ErrorCodes.INVALID_ACCOUNT_STATE:
				case WSGErrorCodes.AUTHENTICATION_FALIED:
				case WSGErrorCodes.AUTHORIZATION_FALIED:
				case WSGErrorCodes.ACCOUNT_IS_DISABLED:
				case WSGErrorCodes.ACCOUNT_IS_DEACTIVATED:
					
					errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								activity.finish();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case ErrorCodes.CONTACTS_SYNC_DISABLED:
					// Message comes from resources only, without the error code.
					errorDailogBuilder.setMessage(_context.getString(R.string.EMSG_CONTACT_SYNC_DISABLED));
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case ErrorCodes.DEVICE_MDN_NOT_FOUND:
					
					errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + e.getErrorMessage());
					// Always installs its own handler and never reads clickListener. OK ends the
					// whole process with System.exit(0).
					errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							System.out.println("------------Exit APP-------------");
							System.exit(0);
						}
					});
					errorDailogBuilder.show();
					break;
					
					
					
				case WSGErrorCodes.ACCOUNT_NOT_EXISTS:
					// Server message shown as is, with no code prefix; the same holds for the WSG
					// branches below except USER_NOT_FOUND.
					errorDailogBuilder.setMessage(e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case WSGErrorCodes.DEVICE_LINK_NOT_ALLOWED:
					errorDailogBuilder.setMessage(e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								activity.finish();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case WSGErrorCodes.DEVICE_LINK_LIMIT_REACHED:
					errorDailogBuilder.setMessage(e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								activity.finish();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				// When the named account exists and is not native, no dialog is shown. BAMain is
				// asked to remove the account, and any other host gets no action at all.
				case WSGErrorCodes.USER_NOT_FOUND:
					
					// an existing non-native account is removed instead of showing the error
					if(BAUtility.doesAccountExists(_context, e.getAccountName())
							&& !BAUtility.isNativeAccount(_context, e.getAccountName())) {
						if(activity instanceof BAMain) ((BAMain)activity).RemoveAccountAfterSync(e.getAccountName());
						break;
					}
						// Reached only for a missing or native account; code plus getMessage(),
						// and default OK finishes the activity.
						errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + e.getMessage());
						if(clickListener != null) {
							errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
							clickListener = null;
						} else {
							errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									activity.finish();
								}
							});
						}
						errorDailogBuilder.show();
					break;
					
					
					
				case WSGErrorCodes.PASSWORD_NOT_VALID:
					// Default OK only dismisses, so the activity stays open. The same is true for
					// TOKEN_NOT_VALID and ACCOUNT_LOCKED, while TOKEN_EXPIRED finishes the
					// activity.
					errorDailogBuilder.setMessage(e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case WSGErrorCodes.TOKEN_EXPIRED:
					errorDailogBuilder.setMessage(e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								activity.finish();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case WSGErrorCodes.TOKEN_NOT_VALID:
					errorDailogBuilder.setMessage(e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					}
					errorDailogBuilder.show();
					break;
					
					
					
				case WSGErrorCodes.ACCOUNT_LOCKED:
					errorDailogBuilder.setMessage(e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					}
					errorDailogBuilder.show();
					break;


				// Any unlisted code: code-prefixed message, OK only dismisses unless a handler is
				// pending.
				default:
					errorDailogBuilder.setMessage(Integer.toString(e.getErrorCode()) + ": " + e.getErrorMessage());
					if(clickListener != null) {
						errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
						clickListener = null;
					} else {
						errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					}
					errorDailogBuilder.show();
			}
		
	}
	
	/**
	 * Returns the constructor-built dialog, which is non-cancelable and uses the custom_txt_dialog
	 * layout.
	 */
	public Dialog getErrorDialog() {
		return errorDialog;
	}
	
	/**
	 * Uses the exception's plain message, and the stored clickListener for OK when one is pending;
	 * otherwise OK only dismisses.
	 */
	public void showErrorDialog(Exception e) {
		// Plain exceptions carry no code, so the message is shown without a prefix.
		errorDailogBuilder.setMessage(e.getMessage());
		if(clickListener != null) {
			errorDailogBuilder.setPositiveButton(R.string.ok, clickListener);
			clickListener = null;
		} else {
		errorDailogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		}
		errorDailogBuilder.show();
	}

	/**
	 * A null listener leaves any handler already pending in place rather than clearing it.
	 */
	public void showErrorDialog(Exception e, DialogInterface.OnClickListener listener) {
		if(listener != null) this.clickListener = listener;		
		showErrorDialog(e);
	}
	
	public void showErrorDialog(BAException e, DialogInterface.OnClickListener listener) {
		if(listener != null) this.clickListener = listener;		
		showErrorDialog(e);
	}
	
	/**
	 * The dismiss listener is attached after showErrorDialog has created and shown the new Wi-Fi
	 * dialog, so it applies to that instance. For any other code the dismiss listener is ignored.
	 */
	public void showErrorDialog(BAException e, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
		if(listener != null) this.clickListener = listener;
		showErrorDialog(e);
		if(e.getErrorCode() == ErrorCodes.WIFI_IS_ENABLED && dismissListener != null) wifiEnabledDialog.setOnDismissListener(dismissListener);
	}
	
	private void startSoftwareUpdateActivity() {
		
		Intent appUpdateIntent = new Intent(_context, SoftwareUpdateActivity.class);
		// The result comes back to the host activity's onActivityResult under
		// SOFTWARE_UPDATE_REQUEST.
		activity.startActivityForResult(appUpdateIntent,BAConstants.SOFTWARE_UPDATE_REQUEST);
		Log.i("ErrorDispalyer","Software_Update");
	}

	/**
	 * When isNative is true, the intent carries "Native" = true. The only call here passes false.
	 */
	private void startMDNChangedActivity(Boolean isNative) {
	
		Intent mdnchangedintent = new Intent(_context, MDNChanged.class);
		if(isNative){
			
			mdnchangedintent.putExtra("Native", true);
			
		}
		// The result returns to the host under MDN_CHANGED_REQUEST. changeParam is set right after
		// the launch, which does not block.
		activity.startActivityForResult(mdnchangedintent,BAConstants.MDN_CHANGED_REQUEST);
		changeParam="PIN";
		Log.i("ErrorDispalyer","MDN Changed");
	}

	private void startPINChangedActivity() {

		// Starts PinChanged for PIN_CHANGED_REQUEST. The log tag and text below match the MDN
		// path, so log lines alone do not tell the two apart.
		Intent serviceIntent = new Intent(_context, PinChanged.class);
		activity.startActivityForResult(serviceIntent,BAConstants.PIN_CHANGED_REQUEST);
		changeParam="PIN";
		Log.i("ErrorDispalyer","MDN Changed");
	}
}

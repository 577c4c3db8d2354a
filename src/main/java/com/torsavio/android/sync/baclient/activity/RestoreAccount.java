/*
 * Restores an account from a PIN. The user types a 4 to 8 digit PIN, and a background
 * CreateNewAccountTask checks it through PinChecker. On success the task either reuses an account
 * already on the device or asks the sync manager to create one, then registers it with
 * AccountManager and contacts sync. Unless the activity was started with a "launchFromSetup"
 * extra, the task then starts a forced full sync. The activity implements IPinCheck so PinChecker
 * can call back to swap layouts, reset the form or cancel the screen. The task, the remote
 * SyncProgressListener and the dialogs share accountName, syncPrgDlg and the item counters, so UI
 * changes made from worker threads are posted through runOnUiThread.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BALogger;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.baclient.util.PinChecker;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.rpc.ErrorCodes;
import com.torsavio.android.sync.rpc.WSGErrorCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as the IPinCheck host for its own PinChecker. As an AccountAuthenticatorActivity it can
 * hand an account result back to the caller that asked AccountManager for it.
 */
public class RestoreAccount extends AccountAuthenticatorActivity implements IPinCheck {
    private static final String TAG = "RestoreAccount";
    /**
     * The activity itself, captured at construction and used wherever BAUtility needs a Context.
     */
    private Context context = this;
    /**
     * Null until the task reads an existing native account name or the "accountName" extra
     * returned by createAccount. It is returned to callers as the "BA_MOBILE_PHONE_NUMBER" extra
     * and is also the account that the sync targets.
     */
    private String accountName = null;
    private BASyncManagerClientHelper baSrvcMgrClntHlpr;
    private Button backButton;
    private Button nextButton;
    private Button hashButton;
    private ErrorDisplayer errorDisplayer;
    /**
     * Holds only the task started from the Restore button, which onDestroy cancels. Tasks
     * restarted from error dialog dismiss listeners are not stored here.
     */
    private CreateNewAccountTask createNewAccTask;
    private PinChecker pinChecker;

    private CheckBox showPassCB;
    private EditText pinET;
    private View restorAccountLL;

    /**
     * Replaced by each new CreateNewAccountTask, since its constructor opens a fresh dialog. The
     * sync listener and onProgressUpdate write their messages into whichever dialog is current.
     */
    private ProgressDialog syncPrgDlg;
    /**
     * Expected total shown as "X of itemChanges" while receiving. The listener recomputes it as
     * items already received plus the latest estimate.
     */
    private int itemChanges;
    /**
     * Both counters only grow during the activity's lifetime. Their sum is the number reported in
     * the restore-completed dialog.
     */
    private int receivingItemsCount;
    private int sendingItemsCount;

    /**
     * Receives progress callbacks from the sync manager. These can arrive off the UI thread, so
     * dialog text is posted with runOnUiThread rather than set directly.
     */
    private class SyncProgressListener extends ISyncProgressListener.Stub {
        @Override
        public void stateChanged(int state) throws RemoteException {
            // Not doing anything about state chage now...
            debug("SyncProgressListener: stateChanged() Method invoked, new state=" + state);
        }

        @Override
        public void receivedChangesEstimation(String dataclass, int changes)
                throws RemoteException {
            debug("---------------Received Changes Estimation " + changes);
            Log.i(TAG, "Changes---" + changes);
            // Adding the count already received keeps the "of" total ahead of progress. For
            // example, with 3 items received and an estimate of 10 changes, itemChanges becomes
            // 13, so the next item shows "4 of 13".
            itemChanges = receivingItemsCount + changes;
        }

        @Override
        public void receivingItem(String dataclass) throws RemoteException {
            receivingItemsCount++;
            debug("----------------Receiving 1 item-total received=" + receivingItemsCount);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog may not exist yet, so the update is skipped rather than
                    // failing.
                    if (syncPrgDlg != null) {
                        syncPrgDlg.setMessage(getString(R.string.receiving) + ": "
                                + receivingItemsCount + " of " + itemChanges);
                    }
                }
            });
        }

        @Override
        public void sendingItem(String dataclass) throws RemoteException {
            sendingItemsCount++;
            debug("------------sending 1 item-total sent=" + sendingItemsCount);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sending has no estimate, so only the running count is shown, for example
                    // "Sending: 2".
                    if (syncPrgDlg != null) {
                        syncPrgDlg.setMessage(getString(R.string.sending) + ": "
                                + sendingItemsCount);
                    }
                }
            });
        }

    }

    /**
     * Inflates the restore layout once and keeps the view, so it can be put back after PinChecker
     * swaps in its own layouts. PinChecker is given this activity as its host.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restorAccountLL = LayoutInflater.from(this).inflate(R.layout.restore_account, null);
        setContentView(restorAccountLL);
        // Set window title
        BAUtility.setWindowTitle(getWindow());
        baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
        errorDisplayer = new ErrorDisplayer(this);
        pinChecker = new PinChecker(this);
        initializeViews();
    }

    /**
     * Looks views up in the current restorAccountLL and attaches their listeners. It must run
     * again whenever that layout is re-inflated, as resetLayout and onKeyDown do, or the fields
     * would point at a discarded view tree.
     */
    public void initializeViews() {
        pinET = (EditText)restorAccountLL.findViewById(R.id.restorePinET);

        // Show digit key pad, if pin is numeric
        pinET.setInputType(InputType.TYPE_CLASS_PHONE);

        // Hide pin
        pinET.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Restore button
        nextButton = (Button)restorAccountLL.findViewById(R.id.panelRightButton);
        // The right panel button acts as Restore. It validates the PIN locally and then hands off
        // to the background task.
        nextButton.setText(getString(R.string.restore_button_label));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes the soft keyboard before a dialog or the progress spinner appears over
                // it.
                InputMethodManager mgr =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(pinET.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // Lowercasing leaves digits unchanged. The regex accepts only 4 to 8 ASCII digits,
                // so "0123" passes while "12a4" and "123" open the format error dialog.
                String pin = pinET.getText().toString().toLowerCase();
                // check for pin format
                if (pin == null || pin.length() < 4 || pin.length() > 8
                        || !Pattern.matches("\\d{4,8}", pin)) {
                    showDialog(BAConstants.PIN_FORMAT_ERROR_DLG_ID);
                    return;
                }

                // The button and field stay disabled until reset() or onPinRetreivedOk re-enables
                // them. This stops a second task from starting while one is running.
                try {
                    // disabling next button untill result is finished
                    nextButton.setEnabled(false);
                    pinET.setEnabled(false);
                    // Verifying PIN, creating new account and retrieving account
                    // with new PIN in background
                    createNewAccTask = new CreateNewAccountTask(RestoreAccount.this);
                    createNewAccTask.execute(pin);
                } catch (NumberFormatException e) {
                    Log.i(TAG, "RestoreAccount", e);
                }
            }
        });

        // The left panel button is relabelled as "forgot PIN" and switches to PinChecker's
        // forgot-PIN layout. The Back key or resetLayout brings the restore form back.
        backButton = (Button)restorAccountLL.findViewById(R.id.panelLeftButton);
        backButton.setText(getString(R.string.forgot_pin_title));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager mgr =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(pinET.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                setContentView(pinChecker.getForgetPinLL());

            }
        });

        showPassCB = (CheckBox)restorAccountLL.findViewById(R.id.showPasswordRestoreCB);
        // Shows or hides the PIN by swapping the transformation method and re-applies the phone
        // input type in both states. The selection is moved to the end afterwards so the cursor
        // stays after the last digit.
        showPassCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean bln) {
                if (bln) {
                    pinET.setInputType(InputType.TYPE_CLASS_PHONE);
                    pinET.setTransformationMethod(null);
                    pinET.setSelection(pinET.getText().length(), pinET.getText().length());
                } else {
                    pinET.setInputType(InputType.TYPE_CLASS_PHONE);
                    pinET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    pinET.setSelection(pinET.getText().length(), pinET.getText().length());
                }
            }
        });
    }

    /**
     * Re-applies whichever layout PinChecker's flags mark as current. The pin layout wins if both
     * flags are set, and the restore form is the fallback. A showing PinChecker dialog is
     * dismissed first and shown again after the content view is replaced.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i("orientation chnaged", "config changed");
        boolean dialogShown = false;
        if (null != pinChecker.dialog && pinChecker.dialog.isShowing()) {
            pinChecker.dialog.dismiss();
            dialogShown = true;
        }
        if (pinChecker.isPinLayout) {
            getWindow().setTitle(getString(R.string.app_name));
            setContentView(pinChecker.pinRetrievalLayout);

        } else if (pinChecker.isForgotPinLayout) {
            setContentView(pinChecker.forgetPinLL);
        } else {
            setContentView(restorAccountLL);
        }
        if (dialogShown)
            pinChecker.dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the forced NewAccount flow is acted on. Its returned intent is
        // copied into this activity's result and the screen closes. Any other result leaves this
        // screen open.
        if (requestCode == BAConstants.FORCE_NEW_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
            Intent newIntent = new Intent();
            newIntent.fillIn(data, Intent.FILL_IN_DATA);
            setResult(RESULT_OK, newIntent);
            finish();
        }
    }

    /**
     * Runs only when the activity is recreated with saved state, and then asks BAUtility to clear
     * activities above it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        BAUtility.clearTopActivities(context);
    }

    /** Override to prepare for showDialog(int) calls */
    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog dialog = null;

        switch (dlgId) {
            case BAConstants.PIN_FORMAT_ERROR_DLG_ID: {
                AlertDialog.Builder builder;
                {
                    builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.pin_format_error)
                            .setCancelable(false)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    dialog = builder.create();
                }
                break;
            }
            case BAConstants.RESTORE_OP_COMPLETED_DLG_ID: {
                AlertDialog.Builder builder;
                {

                    builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    // For example, 2 items sent and 5 received give "7 " followed by the completed
                    // text.
                    builder.setMessage((sendingItemsCount + receivingItemsCount) + " "
                            + getString(R.string.restoreCompletedDlgText));
                    builder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming the completion returns OK with the account name
                                    // to the caller and ends the screen.
                                    dialog.dismiss();
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("BA_MOBILE_PHONE_NUMBER", accountName);
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    finish();
                                }
                            });
                    dialog = builder.create();
                }
                break;
            }
            case BAConstants.SYNC_IN_PROGRESS_DLG_ID: {
                AlertDialog.Builder builder;
                {
                    builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.syncingNow).setCancelable(false)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    dialog = builder.create();
                }
                break;
            }
        }
        // Every dialog built here gets the shared key listener and is made non-cancelable.
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogsKeyListener());
            dialog.setCancelable(false);
        }
        return dialog;
    }

    /**
     * Called from the task's worker thread. It returns true as soon as any account of this app's
     * account type is a native account according to BAUtility, and false when there are none.
     */
    public boolean checkingAccountOnDevice() {
        AccountManager am = AccountManager.get(getApplicationContext());
        Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));
        if (null != baAccounts) {
            for (int i = 0; i < baAccounts.length; i++) {
                if (BAUtility.isNativeAccount(context, baAccounts[i].name)) {
                    return true;
                }

            }

        }
        return false;

    }

    /**
     * cancel(true) interrupts the stored task's worker thread, and the PinChecker dialog is closed
     * and released. Any failure while unbinding from the sync manager is swallowed so destruction
     * always completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        if (null != createNewAccTask) {
            createNewAccTask.cancel(true);
            createNewAccTask = null;
        }
        pinChecker.dismissDialog();
        pinChecker.destroy();
       
        try {
            baSrvcMgrClntHlpr.unbindBASyncManager();
        } catch (Throwable th) {

        }
    }

    /**
     * Called from the task's worker thread once the PIN checks out. When checkPinResult is false,
     * the typed PIN is saved in private preferences under "BA_PIN", and commit writes
     * synchronously, which is acceptable off the UI thread. Otherwise PinChecker's dialog is
     * closed and the screen is cancelled.
     */
    @Override
    public void onCorrectPinEntered() {
        if (!pinChecker.checkPinResult) {
            SharedPreferences baPreferences = getSharedPreferences("BA_APP_PREFERENCES",
                    MODE_PRIVATE);

            SharedPreferences.Editor prefEditor = baPreferences.edit();
            prefEditor.putString("BA_PIN", pinET.getEditableText().toString());
            prefEditor.commit();
        } else

        if (pinChecker.checkPinResult) {
            // After showing dialog, cancel the activity
            pinChecker.dismissDialog();
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Returns the form to an editable, empty state after an error that lets the user try again. It
     * does not touch the progress dialog, which onPostExecute closes.
     */
    @Override
    public void reset() {
        Log.i(TAG, "reset");
        pinET.setText("");
        pinET.setEnabled(true);
        pinET.setInputType(InputType.TYPE_CLASS_PHONE);
        nextButton.setEnabled(true);
    }

    /**
     * A null view means "go back to the restore form". The layout is then re-inflated and
     * initializeViews rebinds the fields, which drops any typed PIN. A non-null view is shown as
     * given.
     */
    @Override
    public void resetLayout(View view) {
        if (null != view) {
            if (pinChecker.isPinRetreived)
                getWindow().setTitle(getString(R.string.app_name));
            else
                getWindow().setTitle(getString(R.string.app_name));
            setContentView(view);
        } else {
            getWindow().setTitle(getString(R.string.app_name));
            restorAccountLL = LayoutInflater.from(this).inflate(R.layout.restore_account, null);
            setContentView(restorAccountLL);
            initializeViews();
        }

    }

    /**
     * Always shows PinChecker's own dialog. The argument is not used, and the caller in this file
     * passes that same dialog.
     */
    @Override
    public void showDialog(Dialog dialog) {
        pinChecker.dialog.show();
    }

    /**
     * Returns to the kept restore view rather than a new inflation, so the existing field
     * references stay valid, and then clears the form.
     */
    @Override
    public void onPinRetreivedOk() {
        nextButton.setEnabled(true);
        getWindow().setTitle(getString(R.string.app_name));
        setContentView(restorAccountLL);
        pinET.clearFocus();
        reset();
    }

    @Override
    public void onPinCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Starts NewAccount with "ReuseAccounts" set. Its outcome arrives in onActivityResult under
     * FORCE_NEW_ACCOUNT_REQUEST.
     */
    @Override
    public void onNewAccount() {
        Intent newAccountIntent = new Intent(this, NewAccount.class);
        newAccountIntent.putExtra("ReuseAccounts", true);
        startActivityForResult(newAccountIntent, BAConstants.FORCE_NEW_ACCOUNT_REQUEST);

    }

    @Override
    public void onRetryOk() {
        // we don't have to call it here.
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Checks the PIN, creates or reuses the account and optionally starts the sync, all off the UI
     * thread. The String input is the PIN, progress values are messages for syncPrgDlg, and the
     * result is true when an account is ready.
     */
    private class CreateNewAccountTask extends AsyncTask<String, String, Boolean> {
        Context newAccCtxt;

        /**
         * Kept on the task so error dialogs can restart a new task with the same PIN.
         */
        String newPin = null;

        /**
         * Must be constructed on the UI thread because it opens the progress dialog. Every call
         * site in this file satisfies that: the button click and dialog dismiss listeners.
         */
        CreateNewAccountTask(Context c) {
            newAccCtxt = c;
            nextButton.setEnabled(false);
            // Indeterminate and not cancelable, so it stays until onPostExecute or an error path
            // dismisses it.
            syncPrgDlg = ProgressDialog.show(newAccCtxt, "",
                    getString(R.string.checkingPin), true, false);
            syncPrgDlg.setOnKeyListener(new DialogsKeyListener());
        }

        @Override
        public Boolean doInBackground(String... params) {

            newPin = params[0];
            boolean baAccountExists = false;
            int pinCheckerResult;
            Boolean retVal = false;
            try {
                // Result codes from PinChecker drive the branches below. 0 shows PinChecker's
                // dialog, 1 continues with the restore, and a thrown BAException is mapped to -1,
                // which makes the task return false.
                pinCheckerResult = pinChecker.pinCheckerCheckPin(newPin, true);
            } catch (final BAException bae) {
                try {
                    baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
                } catch (BAException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A communication error only clears the form. Any other error restarts the
                        // whole task with the same PIN when its dialog closes, because the button
                        // here only dismisses and never finishes the screen.
                        if (bae.getErrorCode() == ErrorCodes.COMMUNICATION_ERROR) {
                            errorDisplayer.showErrorDialog(bae, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    errorDisplayer.getErrorDialog()
                                            .dismiss();
                                    reset();
                                }
                            });
                        } else {
                            errorDisplayer.showErrorDialog(bae, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    errorDisplayer.getErrorDialog()
                                            .dismiss();
                                }
                            }, new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    try {

                                        baSrvcMgrClntHlpr.getBASyncManager()
                                                .setWifiEnabled(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    CreateNewAccountTask t = new CreateNewAccountTask(RestoreAccount.this);
                                    t.execute(newPin);
                                }
                            });
                        }

                    }
                });

                // Forces the -1 branch so the task returns false and onPostExecute closes the
                // progress dialog. The error dialog queued above is then shown on its own.
                pinCheckerResult = -1;
            }

            // createDialog and showing must run on the UI thread, so both are posted together. The
            // task still returns false and the spinner is closed.
            if (pinCheckerResult == 0) {
                try {
                    baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
                } catch (BAException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pinChecker.createDialog();
                        showDialog(pinChecker.dialog);
                    }
                });
            } else if (pinCheckerResult == 1) {

                // Updates the spinner text through onProgressUpdate on the UI thread.
                publishProgress(getString(R.string.restoringAccount));

                // May cancel and finish the activity when PinChecker's checkPinResult is set, yet
                // the rest of this branch still runs.
                onCorrectPinEntered();
                AccountManager am = AccountManager.get(getApplicationContext());

                // An existing native account is reused as is. Creation and AccountManager
                // registration are skipped, but the sync step below still runs.
                if (checkingAccountOnDevice()) {
                    // User has already created an account,
                    // so return saying account already created
                    baAccountExists = true;
                    accountName = BAUtility.getNativeAccount(context);
                    retVal = true;
                }

                if (!baAccountExists) {
                    try {

                        // createAccount receives the PIN under "PIN". The account name comes from
                        // the "accountName" extra, and if that is absent accountName keeps its
                        // previous value.
                        Map<String, Object> configurationParam = new HashMap<String, Object>();
                        configurationParam.put("PIN", newPin);
                        OperationResult opResult = baSrvcMgrClntHlpr.getBASyncManager()
                                .createAccount(configurationParam);
                        if (opResult != null) {
                            Map<String, Object> extras = opResult.getExtras();

                            if (extras != null && extras.get("accountName") != null)
                                accountName = (String)extras.get("accountName");
                        }
                        // Set before registration, so the outcome counts as success whenever
                        // createAccount returned without throwing.
                        retVal = true;
                        Account account = new Account(accountName,
                                newAccCtxt.getString(R.string.account_type));
                        // Storing pin in account password field
                        if (am.addAccountExplicitly(account,
                                newPin, null)) {
                            // Setting new account as syncable.
                            ContentResolver.setIsSyncable(account,
                                    ContactsContract.AUTHORITY, 1);
                            // Setting new account as syncAutomatically
                            ContentResolver.setSyncAutomatically(account,
                                    ContactsContract.AUTHORITY, true);

                            // This bundle becomes the authenticator result that
                            // AccountAuthenticatorActivity sends back to the AccountManager caller
                            // when the activity finishes.
                            Bundle result = new Bundle();
                            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                            setAccountAuthenticatorResult(result);
                            // Setting contacts sync enabled
                            ContentValues values = new ContentValues();
                            values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
                            values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
                            values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
                            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
                            getContentResolver().insert(ContactsContract.Settings.CONTENT_URI,
                                    values);
                        }
                    } catch (final BAException bae) {
                        // Dismissing progress dialog and showing the error
                        Log.i(TAG, "retval :" + retVal);
                        try {

                            baSrvcMgrClntHlpr.getBASyncManager()
                                    .setWifiEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // When the task was cancelled, for instance by onDestroy, no dialog is
                        // shown.
                        if (!isCancelled()) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e(TAG, "RestoreAccount", bae);
                                    if (syncPrgDlg.isShowing()) {
                                        syncPrgDlg.dismiss();
                                    }
                                    // Communication and invalid-password errors only clear the
                                    // form for another attempt. Any other error offers to end the
                                    // screen.
                                    if (bae.getErrorCode() == ErrorCodes.COMMUNICATION_ERROR) {
                                        errorDisplayer.showErrorDialog(
                                                bae,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface arg0,
                                                            int arg1) {
                                                        errorDisplayer
                                                                .getErrorDialog()
                                                                .dismiss();
                                                        reset();
                                                    }
                                                });
                                    } else if (bae.getErrorCode() == WSGErrorCodes.PASSWORD_NOT_VALID) {
                                        errorDisplayer.showErrorDialog(
                                                bae,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface arg0,
                                                            int arg1) {
                                                        errorDisplayer
                                                                .getErrorDialog()
                                                                .dismiss();
                                                        reset();
                                                    }
                                                });
                                    }

                                    else {
                                        errorDisplayer
                                                .showErrorDialog(
                                                        bae,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface arg0,
                                                                    int arg1) {
                                                                // finish() runs before the alert dismisses itself
                                                                // after the click, so the isFinishing check in the
                                                                // dismiss listener stops this path from starting
                                                                // another task.
                                                                setResult(RESULT_CANCELED);
                                                                finish();
                                                            }
                                                        }, new DialogInterface.OnDismissListener() {

                                                            @Override
                                                            public void onDismiss(
                                                                    DialogInterface arg0) {
                                                                // Once dismissed
                                                                // retry pin validation
                                                                // along with account
                                                                // creation once again, unless the
                                                                // button has finished the screen.
                                                                if (isFinishing()) {
                                                                    return;
                                                                }
                                                                try {

                                                                    baSrvcMgrClntHlpr.getBASyncManager()
                                                                            .setWifiEnabled(false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                CreateNewAccountTask t = new CreateNewAccountTask(RestoreAccount.this);
                                                                t.execute(newPin);
                                                            }
                                                        });
                                    }

                                }

                            });
                        }
                    }
                }
                Log.e(TAG, "retVal: " + retVal);

                // The sync runs only for an account that is ready and only when the screen was not
                // opened with "launchFromSetup". In the setup case onPostExecute returns the
                // account to the caller instead.
                if (retVal && null != getIntent()
                        && !getIntent().hasExtra("launchFromSetup")) {
                    if (!isCancelled()) {
                        publishProgress(getString(R.string.syncingNow));
                    }

                    try {

                        Map<String, Object> configurationParam = new HashMap<String, Object>();
                        configurationParam.put("accountName",
                                accountName);
                        // The forced full sync and the progress listener are handed to the sync
                        // manager, and the listener's callbacks drive syncPrgDlg and the item
                        // counters.
                        configurationParam.put("FORCEFULL_SYNC", new Boolean(true));

                        System.out.println("Restore Account initiate sync");
                        baSrvcMgrClntHlpr.getBASyncManager().initiateSyncNow(
                                configurationParam,
                                new SyncProgressListener());
                        // Shown as soon as initiateSyncNow returns. The completed dialog reports
                        // the counts gathered by then and closes the screen with OK.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(BAConstants.RESTORE_OP_COMPLETED_DLG_ID);
                            }
                        });

                        baSrvcMgrClntHlpr.getBASyncManager()
                                .setWifiEnabled(true);
                    } // catches the error raised while starting the sync
                    catch (final BAException bae) {
                        Log.e(TAG, "RestoreAccount", bae);

                        try {

                            baSrvcMgrClntHlpr.getBASyncManager()
                                    .setWifiEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A communication error while starting the sync still ends with OK
                                // and the account name, because the account itself is already in
                                // place.
                                if (bae.getErrorCode() == ErrorCodes.COMMUNICATION_ERROR) {
                                    errorDisplayer.showErrorDialog(bae,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface arg0,
                                                        int arg1) {
                                                    errorDisplayer.getErrorDialog()
                                                            .dismiss();
                                                    Intent resultIntent = new Intent();
                                                    resultIntent
                                                            .putExtra(
                                                                    "BA_MOBILE_PHONE_NUMBER",
                                                                    accountName);
                                                    setResult(Activity.RESULT_OK,
                                                            resultIntent);
                                                    finish();

                                                }
                                            });
                                } else {
                                    errorDisplayer
                                            .showErrorDialog(
                                                    bae,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface arg0,
                                                                int arg1) {
                                                            // As on the account creation path, finishing here
                                                            // makes the dismiss listener skip the retry. A retry
                                                            // happens only when the dialog closes some other
                                                            // way.
                                                            setResult(RESULT_CANCELED);
                                                            finish();
                                                        }
                                                    }, new DialogInterface.OnDismissListener() {

                                                        @Override
                                                        public void onDismiss(
                                                                DialogInterface arg0) {
                                                            // Once dismissed, retry pin validation
                                                            // and account creation, unless the
                                                            // button has finished the screen.
                                                            if (isFinishing()) {
                                                                return;
                                                            }
                                                            try {


                                                                baSrvcMgrClntHlpr.getBASyncManager()
                                                                        .setWifiEnabled(false);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            CreateNewAccountTask t = new CreateNewAccountTask(RestoreAccount.this);
                                                            t.execute(newPin);
                                                        }
                                                    });
                                }

                            }

                        });
                    }

                }

            } else if (pinCheckerResult == -1) {
                retVal = false;

            }

            return retVal;

        }

        /**
         * Runs on the UI thread and puts the first published string into the current progress
         * dialog.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            syncPrgDlg.setMessage(values[0]);
        }

        @Override
        public void onPostExecute(Boolean result) {
            Log.i(TAG, "result :" + result);

            if (result && null != getIntent()
                    && getIntent().hasExtra("launchFromSetup")) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("BA_MOBILE_PHONE_NUMBER", accountName);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }

            if (syncPrgDlg.isShowing()) {
                syncPrgDlg.dismiss();

            }

        }

    }

    /**
     * Forwards to BALogger tagged with this object's runtime class.
     */
    public void debug(String message) {
        BALogger.debug(getClass(), message);
    }

    /**
     * Back on a PinChecker layout clears both layout flags, rebuilds the restore form and consumes
     * the key. On the restore form itself, or for any other key, the default handling applies, and
     * for Back that closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pinChecker.isPinLayout || pinChecker.isForgotPinLayout) {
                pinChecker.isPinLayout = false;
                pinChecker.isForgotPinLayout = false;
                getWindow().setTitle(getString(R.string.app_name));
                restorAccountLL = LayoutInflater.from(this).inflate(R.layout.restore_account, null);
                setContentView(restorAccountLL);
                initializeViews();
                retVal = true;
            } else {
                retVal = super.onKeyDown(keyCode, event);
            }

        } else {
            retVal = super.onKeyDown(keyCode, event);
        }

        return retVal;
    }



}

/*
 * Shows the acceptance screen that starts account setup. It records acceptance in shared
 * preferences, binds the sync-manager service in the background, and on Next runs
 * CheckAndDelegateTask. That task, off the UI thread, runs a software update check once, gates on
 * a Google account according to a device property, asks the server which account numbers belong to
 * this device, and passes them to checkAccountActivity, which launches the next screen for result.
 * onActivityResult then chains further screens, using associatedAccountshashtable and optionToLink
 * as state shared between rounds, until it sets RESULT_OK with the phone number extra and
 * finishes. Back reports an error to any authenticator response in the intent, and a four-quadrant
 * tap sequence opens a debug panel.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.rpc.ErrorCodes;
import com.torsavio.android.sync.rpc.WSGErrorCodes;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class Eula extends Activity {
    public static final String TAG = "Eula";
    /**
     * Display size captured in onCreate. It is static, so all instances share it and the latest
     * one overwrites it. checkDebugMode halves these values to split the screen into quadrants.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Set when the launching intent carries a launchFromSetup extra. The extra's value is never
     * read. The flag is forwarded to each follow-up screen and makes Back start the setup wizard
     * language step.
     */
    private boolean launchFromSetup;
    EulaServicesInitializationTask servicesInitializationTask;
    private Button nextButton;
    private Button backButton;
    private BASyncManagerClientHelper baSrvcMgrClntHlpr;
    private ErrorDisplayer errorDisplayer;
    private CheckBox eulaCB;
    /**
     * Tap sequence compared digit by digit with quadrant numbers. Its length also caps how long
     * debugString can grow.
     */
    private static final String DEBUG_CODE = "11233";
    /**
     * Holds what execute() returns, which is the task itself. That is why onDestroy can cast it
     * back to reach its wake lock.
     */
    private AsyncTask checkAndDelegateTask;
    private Context ctx;
    SharedPreferences baPreferences;
    ProgressDialog progDlg;
    private String PhoneModel = null;
    BASyncManager baSyncManager = null;
    /**
     * Set before the update check runs. It is cleared only when that check fails with a code other
     * than UPDATE_REQUIRED, so reruns of CheckAndDelegateTask after an update prompt skip the
     * check.
     */
    private boolean swUpdateCheckDone = false;
    private boolean isSetupWizardHome;
    private boolean hasToBeUninstalled = false;
    /**
     * Server account numbers not yet present on the device, filled only when the server returns
     * more than one. true marks the device's own number and false a linked number. Entries are
     * removed as each screen is launched, so the size shows how many remain.
     */
    Hashtable<String, Boolean> associatedAccountshashtable = new Hashtable<String, Boolean>();
    private String activity = null;
    /**
     * True during a first-account flow. When that flow returns with exactly one local account, the
     * user is offered AddAccountOptionsScreen once. The NEW_ACCOUNT, RESTORE and ADD_ACCOUNT
     * result handlers clear it.
     */
    private boolean optionToLink = false;
    /**
     * Response taken from the accountAuthenticatorResponse extra. Both Next and Back report to it.
     */
    private AccountAuthenticatorResponse res;
    /**
     * Set by Skip in the optional Google dialog so the rerun check passes the Google account test.
     * It is cleared once that test is passed, so a later run asks again.
     */
    private boolean SKIP_GOOGLE_SIGN_UP = false;
    private String debugString = ""; // for debug mode, on-the-fly screen taps

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ctx = this;

        PhoneModel = android.os.Build.MODEL;
        setContentView(R.layout.eula);
        BAUtility.setWindowTitle(getWindow());
        // The acceptance flag is written as true on every creation. initializeView and the click
        // handler then read it back.
        baPreferences = getSharedPreferences("BA_APP_PREFERENCES", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = baPreferences.edit();
        prefEditor.putBoolean("BA_EULA_ACCEPTED", true);
        prefEditor.commit();

        baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
        errorDisplayer = new ErrorDisplayer(this);


        try {
            // A first, synchronous request for the service. A failure is only logged, because
            // onResume requests it again off the UI thread.
            baSrvcMgrClntHlpr.getBASyncManager();
        } catch (BAException e) {
            Log.e(TAG, e.toString());
        }

        // Used only by checkDebugMode to decide which quadrant a tap falls in.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        initializeView();
    }

    /**
     * Looks up the Next button in the current layout and wires it. It runs from onCreate and again
     * after each configuration change, so nextButton refers to the button on screen. It also
     * re-reads launchFromSetup.
     */
    public void initializeView() {
        nextButton = (Button) findViewById(R.id.panelCenterButton);
        nextButton.setText(R.string.eulaAcceptButtonText);
        if (baPreferences.getBoolean("BA_EULA_ACCEPTED", true)) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start a second check. The
                // CheckAndDelegateTask constructor turns it back on.
                nextButton.setEnabled(false);

                Intent intn = getIntent();
                if (intn != null) {
                    Bundle bundle = intn.getExtras();
                    if (bundle != null) {
                        // If the intent has no extras, res keeps whatever value it held before.
                        res = (AccountAuthenticatorResponse) bundle.get("accountAuthenticatorResponse");
                    }
                    if (res != null) {
                        // Reports a result, here null, back to the caller that passed this
                        // response in.
                        res.onResult(null);
                        System.out.println("Here is Res code" + res);
                    } else {
                        System.out.println("Response is null");
                    }
                } else {
                    System.out.println("intent is null");
                }

                SharedPreferences pref = getSharedPreferences("BA_APP_PREFERENCES", MODE_PRIVATE);
                // Read with a default of false. onCreate has already stored true, so this normally
                // starts the task.
                if (pref.getBoolean("BA_EULA_ACCEPTED", false)) {
                    // Check for BA accounts
                    checkAndDelegateTask = new CheckAndDelegateTask().execute();
                }
            }
        });
        // Only the presence of the extra counts, so a launchFromSetup value of false still sets
        // the flag.
        if (getIntent() != null) {
            if (getIntent().hasExtra("launchFromSetup"))
                launchFromSetup = true;
        }
    }

    /**
     * Called only when the activity is rebuilt from a saved Bundle.
     */
    protected void onRestoreInstanceState(Bundle instate) {
        super.onRestoreInstanceState(instate);
        BAUtility.clearTopActivities(ctx);
    }

    /**
     * Configuration changes are handled in place rather than by recreation. Re-inflating the
     * layout drops the old click listener, so initializeView runs again. The new button comes back
     * enabled even if a task is still running.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.eula);
        initializeView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, including returns from screens started for result, Next stays disabled
        // until the binding task's onPostExecute.
        if (!hasToBeUninstalled) {
            nextButton.setEnabled(false);
            servicesInitializationTask = new EulaServicesInitializationTask();
            servicesInitializationTask.execute();
        }
    }

    /**
     * Builds one of three kinds of dialog from the id. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog;
        Dialog d = null;
        // Both model dialogs are non-cancelable and have a single Uninstall button. It opens the
        // system uninstall prompt for the package named in the URI.
        if (id == BAConstants.PREINSTALLED_MODEL_DIALOG || id == BAConstants.INVALID_MODEL_DIALOG) {
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
            lBuilder.setCancelable(false);
            if (id == BAConstants.PREINSTALLED_MODEL_DIALOG) {
                lBuilder.setMessage(getString(R.string.preinstalledModelMessage));
            } else {
                lBuilder.setMessage(getString(R.string.invalidModelMessage));
            }
            lBuilder.setPositiveButton(getString(R.string.uninstall), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String deletePackage = "package:com.torsavio.android.sync.samsungi800baclient";
                    Intent intent =
                            new Intent(Intent.ACTION_DELETE, Uri.parse(deletePackage));
                    startActivity(intent);
                }
            });
            alertDialog = lBuilder.create();
            alertDialog.setOnKeyListener(new DialogsKeyListener());
            d = alertDialog;
        } else if (id == BAConstants.GOOGLE_SIGN_UP_OPTIONAL_DLG) {
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
            lBuilder.setTitle(R.string.googleAccountTitleTV);

            lBuilder.setMessage(getString(R.string.googleSignupMessage));
            lBuilder.setPositiveButton(getString(R.string.SKIP_TXT), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SKIP_GOOGLE_SIGN_UP = true;
                    dialog.dismiss();
                    new CheckAndDelegateTask().execute();
                }
            });
            lBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    addGoogleAccount();
                }
            });
            d = lBuilder.create();
        } else if (id == BAConstants.GOOGLE_SIGN_UP_MANDATORY_DLG) {// MANDATORY GOOGLE

            // Full-screen dialog with one OK button, which starts the setup wizard's Google
            // sign-in action. There is no skip, and SKIP_GOOGLE_SIGN_UP is not consulted for this
            // case.
            final Dialog mandatoryGoogleSignUpdlg = new Dialog(ctx, R.style.Dialog_Fullscreen);
            mandatoryGoogleSignUpdlg.setTitle(R.string.googleAccountTitleTV);
            BAUtility.setWindowTitle(mandatoryGoogleSignUpdlg.getWindow());
            mandatoryGoogleSignUpdlg.setContentView(R.layout.custom_single_btn_txt_dialog);
            TextView tView = (TextView) mandatoryGoogleSignUpdlg.findViewById(R.id.dialogTV);
            tView.setText(R.string.googleSignupMessage);
            Button okBtn = (Button) mandatoryGoogleSignUpdlg.findViewById(R.id.panelCenterButton);
            okBtn.setText(R.string.ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mandatoryGoogleSignUpdlg.dismiss();
                    startActivity(new Intent("com.sec.android.app.setupwizard.START_GOOGLE_SERVICE_LOGIN"));
                }
            });
            d = mandatoryGoogleSignUpdlg;
        }

        return d;
    }

    /**
     * Starts the add-account flow once for each installed authenticator whose type is com.google.
     * If there is none, nothing happens.
     */
    private void addGoogleAccount() {
        AuthenticatorDescription[] mAuthDescs = AccountManager.get(this).getAuthenticatorTypes();
        for (int i = 0; i < mAuthDescs.length; i++) {
            Log.i("GTest", mAuthDescs[i].type);
            if (mAuthDescs[i].type.equals("com.google")) {
                addAccount(mAuthDescs[i].type);
            }
        }
    }

    private void addAccount(final String accountType) {
        // Passing this activity lets AccountManager launch the authenticator's own screens. With a
        // null handler, mCallback runs on the main thread.
        AccountManager.get(this).addAccount(accountType, null, null, null, this, mCallback, null);
    }

    /**
     * Only logs the outcome. getResult throws the checked exceptions caught below on cancel, I/O
     * failure or authenticator failure.
     */
    private AccountManagerCallback<Bundle> mCallback = new AccountManagerCallback<Bundle>() {
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                bundle.keySet();
                Log.d(TAG, "----account added: " + bundle);

            } catch (OperationCanceledException e) {
                Log.d(TAG, "addAccount was canceled");
            } catch (IOException e) {
                Log.d(TAG, "addAccount failed: " + e);
            } catch (AuthenticatorException e) {
                Log.d(TAG, "addAccount failed: " + e);
            }
        }
    };

    /**
     * Chooses the next screen from the server's account numbers (11-digit strings) and the number
     * the server reports for this device, then launches it for result. Each single-number branch
     * combines two tests: whether that number equals the device number, ignoring case, and whether
     * that account already exists locally. Called from CheckAndDelegateTask.doInBackground. With
     * one number but a null deviceAccountName, no branch matches and nothing is launched.
     */
    void checkAccountActivity(Vector accountsVector, String deviceAccountName) {
        baPreferences = getSharedPreferences("BA_APP_PREFERENCES", MODE_PRIVATE);
        baPreferences.edit();

        // No numbers are linked, so go to account creation. optionToLink is set so a second
        // account can be offered afterwards.
        if (accountsVector.size() == 0) {
            optionToLink = true;
            Intent multipleAccIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ctx, MultipleAccount.class);
            System.out.println("Fel :setup ::" + launchFromSetup);
            if (launchFromSetup) {
                multipleAccIntent.putExtra("launchFromSetup", true);
            }
            if (getIntent() != null) {
                if (getIntent().hasExtra("allow_link_account")) {
                    multipleAccIntent.putExtra("allow_link_account", true);
                }
            }
            startActivityForResult(multipleAccIntent, BAConstants.ADD_ACCOUNT_REQUEST);
        } else if (accountsVector.size() == 1 && deviceAccountName != null && deviceAccountName.equalsIgnoreCase((String) accountsVector.elementAt(0))
                && !BAUtility.doesAccountExists(ctx, deviceAccountName)) {// DEVICE MDN == PLAYER MDN
            // The server's number is this device's and is not on the device yet, so restore it.
            optionToLink = true;
            Intent restoreIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ctx, RestoreAccount.class);
            if (launchFromSetup) {
                restoreIntent.putExtra("launchFromSetup", true);
            }
            startActivityForResult(restoreIntent, BAConstants.RESTORE_ACTIVITY_REQUEST);
        } else if (accountsVector.size() == 1 && deviceAccountName != null && deviceAccountName.equalsIgnoreCase((String) accountsVector.elementAt(0))
                && BAUtility.doesAccountExists(ctx, deviceAccountName)) {// ADD ACCOUNT WHEN USER ALREADY HAS ONE ACCOUNT CONFIGURED FOR THE SAME DEVICE MDN
            // This device's account is already set up, so offer adding another one, with
            // newAccountExist true.
            Intent newAccountexistIntent = new Intent(ctx, AddAccountOptionsScreen.class);
            newAccountexistIntent.putExtra("newAccountExist", true);
            startActivityForResult(newAccountexistIntent, BAConstants.ADD_ACCOUNT_REQUEST);
        } else if (accountsVector.size() == 1 && deviceAccountName != null && !deviceAccountName.equalsIgnoreCase((String) accountsVector.elementAt(0))
                && !BAUtility.doesAccountExists(ctx, (String) accountsVector.elementAt(0))) {// DEVICE MDN != PLAYER MDN
            // Different number, not yet on the device. If exactly one local account exists and it
            // is not that number, offer another account. Otherwise open LinkedAccount to restore
            // that number, passed as sent_MDN.
            AccountManager am = AccountManager.get(ctx);
            Account[] baAccounts = am.getAccountsByType(ctx.getString(R.string.account_type));
            if (baAccounts != null && baAccounts.length == 1
                    && !(baAccounts[0].name.equalsIgnoreCase((String) accountsVector.elementAt(0)))) {
                Intent newAccountexistIntent = new Intent(ctx, AddAccountOptionsScreen.class);
                newAccountexistIntent.putExtra("newAccountExist", false);
                startActivityForResult(newAccountexistIntent, BAConstants.ADD_ACCOUNT_REQUEST);
            } else {
                Intent restoreLinkIntent = new Intent(ctx, LinkedAccount.class);
                restoreLinkIntent.putExtra("sent_MDN", (String) accountsVector.elementAt(0));
                if (launchFromSetup) {
                    restoreLinkIntent.putExtra("launchFromSetup", true);
                }
                startActivityForResult(restoreLinkIntent, BAConstants.RESTORE_ASSOCIATED_ACCOUNT_REQUEST);
            }
        } else if (accountsVector.size() == 1 && deviceAccountName != null && !deviceAccountName.equalsIgnoreCase((String) accountsVector.elementAt(0))
                && BAUtility.doesAccountExists(ctx, (String) accountsVector.elementAt(0))) {// ADD ACCOUNT WHEN THE SERVER ACCOUNT IS ALREADY CONFIGURED ON THE DEVICE
            // The server's number is already configured on the device, so only adding an account
            // remains.
            Intent newAccountexistIntent = new Intent(ctx, AddAccountOptionsScreen.class);
            newAccountexistIntent.putExtra("newAccountExist", false);
            startActivityForResult(newAccountexistIntent, BAConstants.ADD_ACCOUNT_REQUEST);
        } else if (accountsVector.size() > 1) {// RESTORE_LINK MULTIPLE ACCOUNTS
            // Walks the numbers in server order. A false entry (a linked number) launches
            // LinkedAccount and stops the loop. The device's own true entry launches
            // RestoreAccount only when it is the last one left. Example: numbers A (device) and B,
            // neither local, give {A:true, B:false}. A is skipped because the size is 2, and B is
            // launched and removed. When B returns OK, onActivityResult finds {A:true} and
            // restores A.
            for (int i = 0; i < accountsVector.size(); i++) {
                if (associatedAccountshashtable.get(accountsVector.elementAt(i)) != null && !(associatedAccountshashtable.get(accountsVector.elementAt(i)).booleanValue())) {
                    Intent restoreLinkAccIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ctx, LinkedAccount.class);
                    restoreLinkAccIntent.putExtra("sent_MDN", (String) accountsVector.elementAt(i));
                    if (launchFromSetup) {
                        restoreLinkAccIntent.putExtra("launchFromSetup", true);
                    }
                    startActivityForResult(restoreLinkAccIntent, BAConstants.RESTORE_BOTH_ACCOUNTS_REQUEST);
                    // Removed so the next round in onActivityResult moves on to another number.
                    associatedAccountshashtable.remove((String) accountsVector.elementAt(i));
                    break;
                } else if (associatedAccountshashtable.get(accountsVector.elementAt(i)) != null && associatedAccountshashtable.get(accountsVector.elementAt(i)).booleanValue() && deviceAccountName.equalsIgnoreCase((String) accountsVector.elementAt(i))
                        && associatedAccountshashtable.size() == 1) {
                    Intent restoreAccIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ctx, RestoreAccount.class);
                    if (launchFromSetup) {
                        restoreAccIntent.putExtra("launchFromSetup", true);
                    }
                    startActivityForResult(restoreAccIntent, BAConstants.RESTORE_ACTIVITY_REQUEST);
                    // There is no break here. After this removal the table is empty, so later
                    // entries match neither test.
                    associatedAccountshashtable.remove(deviceAccountName);
                }
            }
        }
    }

    /**
     * Continues the chain started by checkAccountActivity and CheckAndDelegateTask. Each handled
     * request either launches the next screen for result or finishes with RESULT_OK, carrying
     * BA_MOBILE_PHONE_NUMBER when the child returned it. A cancelled child leaves this screen
     * open, except for the software update prompt.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println(" request COde ;; " + requestCode);
        // After a new or restored account: with exactly one local account and optionToLink set,
        // offer adding another and pass the phone number on. Otherwise finish with the number.
        if ((requestCode == BAConstants.NEW_ACCOUNT_ACTIVITY_REQUEST || requestCode == BAConstants.RESTORE_ACTIVITY_REQUEST) && resultCode == RESULT_OK) {
            if (BAUtility.getAccountsCount(ctx) == 1 && optionToLink) {
                optionToLink = false;
                Intent newAccountexistIntent = new Intent(ctx, AddAccountOptionsScreen.class);
                newAccountexistIntent.putExtra("newAccountExist", true);
                if (data != null) {
                    if (data.hasExtra("BA_MOBILE_PHONE_NUMBER"))
                        newAccountexistIntent.putExtra("BA_MOBILE_PHONE_NUMBER",
                                data.getExtras().getString("BA_MOBILE_PHONE_NUMBER"));
                }
                startActivityForResult(newAccountexistIntent, BAConstants.ADD_ACCOUNT_REQUEST);
            } else {
                optionToLink = false;
                Intent mdnIntent = new Intent();
                if (data != null) {
                    if (data.hasExtra("BA_MOBILE_PHONE_NUMBER"))
                        mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER",
                                data.getExtras().getString("BA_MOBILE_PHONE_NUMBER"));
                }
                setResult(RESULT_OK, mdnIntent);
                finish();
            }
        }
        // Declining the optional update reruns the check. swUpdateCheckDone is still true, so the
        // update step is skipped this time.
        if (requestCode == BAConstants.SOFTWARE_UPDATE_REQUEST && resultCode == RESULT_CANCELED) {
            checkAndDelegateTask = new CheckAndDelegateTask().execute();
        }
        // A linked number finished restoring. Pick the next pending entry, or finish when none are
        // left.
        if (requestCode == BAConstants.RESTORE_BOTH_ACCOUNTS_REQUEST && resultCode == RESULT_OK) {// RESTORE MULTIPLE ACCOUNTS
            Enumeration<String> enumeration = associatedAccountshashtable.keys();
            if (enumeration.hasMoreElements()) {
                String accountName = enumeration.nextElement();
                // Only the device's own number remains, so restore it. The first block above
                // handles its RESTORE_ACTIVITY_REQUEST result.
                if (associatedAccountshashtable.size() == 1 && associatedAccountshashtable.get(accountName).booleanValue()) {
                    Intent restoreAccIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ctx, RestoreAccount.class);
                    startActivityForResult(restoreAccIntent, BAConstants.RESTORE_ACTIVITY_REQUEST);
                    associatedAccountshashtable.remove(accountName);
                } else {
                    // Searches the keys for a linked (false) entry and advances the enumeration
                    // past true ones. Each pass tests accountName, which starts as the first key.
                    for (int i = 0; i < associatedAccountshashtable.size(); i++) {
                        if (!associatedAccountshashtable.get(accountName).booleanValue()) {
                            Intent restoreLinkAccountIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ctx, LinkedAccount.class);
                            restoreLinkAccountIntent.putExtra("sent_MDN", accountName);
                            startActivityForResult(restoreLinkAccountIntent, BAConstants.RESTORE_BOTH_ACCOUNTS_REQUEST);
                            associatedAccountshashtable.remove(accountName);
                            break;
                        } else {
                            accountName = enumeration.nextElement();
                        }
                    }
                }
            } else {
                // The table is empty, so every pending number has been handled.
                Intent mdnIntent = new Intent();
                if (data != null) {
                    if (data.hasExtra("BA_MOBILE_PHONE_NUMBER"))
                        mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", data.getExtras().getString("BA_MOBILE_PHONE_NUMBER"));
                }
                setResult(RESULT_OK, mdnIntent);
                finish();
            }
        }
        // A returned phone number means the link restore is complete. Without one, the user is
        // offered to add an account instead.
        if (requestCode == BAConstants.RESTORE_ASSOCIATED_ACCOUNT_REQUEST && resultCode == RESULT_OK) {// RESTORE LINK ACCOUNT
            Intent mdnIntent = new Intent();
            if (data != null && data.hasExtra("BA_MOBILE_PHONE_NUMBER")) {
                mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", data.getExtras().getString("BA_MOBILE_PHONE_NUMBER"));
                setResult(RESULT_OK, mdnIntent);
                finish();
            } else {
                Intent newAccountexistIntent = new Intent(ctx, AddAccountOptionsScreen.class);
                newAccountexistIntent.putExtra("newAccountExist", false);
                startActivityForResult(newAccountexistIntent, BAConstants.ADD_ACCOUNT_REQUEST);
            }
        }
        // Offers a further account only when the stored option_to_link_account preference is also
        // true. Both branches reset that preference, so it applies to one round only.
        if (requestCode == BAConstants.ADD_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
            if (BAUtility.getAccountsCount(ctx) == 1 && optionToLink && baPreferences.getBoolean("option_to_link_account", false)) {
                optionToLink = false;
                SharedPreferences.Editor prefEdit = baPreferences.edit();
                prefEdit.putBoolean("option_to_link_account", false);
                prefEdit.commit();
                Intent newAccountexistIntent = new Intent(ctx, AddAccountOptionsScreen.class);
                newAccountexistIntent.putExtra("newAccountExist", true);
                if (data != null) {
                    if (data.hasExtra("BA_MOBILE_PHONE_NUMBER"))
                        newAccountexistIntent.putExtra("BA_MOBILE_PHONE_NUMBER",
                                data.getExtras().getString("BA_MOBILE_PHONE_NUMBER"));
                }
                startActivityForResult(newAccountexistIntent, BAConstants.ADD_ACCOUNT_REQUEST);
            } else {
                optionToLink = false;
                SharedPreferences.Editor prefEdit = baPreferences.edit();
                prefEdit.putBoolean("option_to_link_account", false);
                prefEdit.commit();
                Intent mdnIntent = new Intent();
                if (data != null) {
                    if (data.hasExtra("BA_MOBILE_PHONE_NUMBER"))
                        mdnIntent.putExtra("BA_MOBILE_PHONE_NUMBER", data.getExtras().getString("BA_MOBILE_PHONE_NUMBER"));
                }
                setResult(RESULT_OK, mdnIntent);
                finish();
            }
        }
    }

    /**
     * On Back, reports error code 1 to any waiting authenticator response. When launched from
     * setup, it also starts the setup wizard's language step. The key is then still passed to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logs every key press with its modifiers, not only Back.
        Log.i("event", event + "*" + event.getCharacters() + "*" + keyCode + "*" + event.getFlags() + "*" + event.getDisplayLabel() + "*" + event.isAltPressed() + "*" + event.isShiftPressed() + "*" + event.isSymPressed() + "*" + event.isTracking());
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Log.d(getClass().getName(), "back button pressed");

            Intent intn = getIntent();
            if (intn != null) {
                Bundle bundle = intn.getExtras();
                if (bundle != null) {
                    res = (AccountAuthenticatorResponse) bundle.get("accountAuthenticatorResponse");
                }
                if (res != null) {
                    res.onError(1, "errorMessage");
                    System.out.println("Here is Res code" + res);
                } else {
                    System.out.println("Response is null");
                }
            } else {
                System.out.println("intent is null");
            }
            if (launchFromSetup) {
                startActivity(new Intent("com.sec.android.app.setupwizard.START_SETUPWIZARD_LANG"));
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interrupt lets a running background call stop early where it can.
        // Clearing the field drops the reference to the task.
        if (servicesInitializationTask != null) {
            servicesInitializationTask.cancel(true);
            servicesInitializationTask = null;
        }
        if (checkAndDelegateTask != null) {
            // A cancelled task never reaches onPostExecute, so its wake lock is released here.
            PowerManager.WakeLock wl = ((CheckAndDelegateTask) checkAndDelegateTask).wl;
            if (wl.isHeld()) {
                wl.release();
            }
            checkAndDelegateTask.cancel(true);
            checkAndDelegateTask = null;
        }
        // Any Throwable from unbinding is swallowed so that super.onDestroy still runs.
        try {
            baSrvcMgrClntHlpr.unbindBASyncManager();
        } catch (Throwable t) {
        }

        super.onDestroy();
    }

    /**
     * Sees every touch before the views do. Only ACTION_DOWN feeds the tap sequence, and the event
     * is always passed on, so normal taps keep working.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A tap sequence matching DEBUG_CODE opens the debug panel
            if (checkDebugMode(event.getX(), event.getY())) {
                Intent actintent = new Intent(ctx, DebugPanelActivity.class);
                // Starts the panel in a new task.
                actintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(actintent);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /** Appends the tapped screen quadrant (1-4) and reports whether DEBUG_CODE was completed. */
    private boolean checkDebugMode(float x, float y) {
        // Splits the screen at half width and half height using a shift. Points on the centre
        // lines count as right or bottom. Together the four branches cover every position.
        if (x < (screenWidth >> 1) && y < (screenHeight >> 1)) {
            debugString += "1";
        } else if (x >= (screenWidth >> 1) && y < (screenHeight >> 1)) {
            debugString += "2";
        } else if (x < (screenWidth >> 1) && y >= (screenHeight >> 1)) {
            debugString += "3";
        } else if (x >= (screenWidth >> 1) && y >= (screenHeight >> 1)) {
            debugString += "4";
        }

        // debugString is kept only while it is a prefix of DEBUG_CODE. A wrong tap resets it to
        // empty, and that tap is not counted as a new start. A full match also resets it, so its
        // length never exceeds DEBUG_CODE's and substring stays in range. Example: after "11", a
        // tap giving 2 leaves "112", still a prefix. A tap giving 4 makes "114", which fails and
        // resets.
        if ((debugString).equals(Eula.DEBUG_CODE.substring(0, debugString
                .length()))) {
            if (debugString.equals(Eula.DEBUG_CODE)) {
                debugString = "";

                return true;
            }
        } else
            debugString = "";

        return false;
    }

    /**
     * Binds the sync-manager service off the UI thread. Failures become error dialogs on the UI
     * thread. Next is re-enabled when the task ends, whatever the outcome.
     */
    private class EulaServicesInitializationTask extends AsyncTask<Void, Void, BASyncManager> {
        public EulaServicesInitializationTask() {
        }

        @Override
        protected BASyncManager doInBackground(Void... params) {
            BASyncManager retVal = null;
            try {
                // Any Throwable is caught, but only Exceptions get a dialog. Other throwables are
                // only logged.
                retVal = baSrvcMgrClntHlpr.getBASyncManager(true);
            } catch (final Throwable bae) {
                Log.e(TAG, "Eula", bae);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bae instanceof BAException)
                            errorDisplayer.showErrorDialog((BAException) bae);
                        else if (bae instanceof Exception)
                            errorDisplayer.showErrorDialog((Exception) bae);
                    }
                });
            }
            return retVal;
        }

        /**
         * The returned manager is not kept; only the button state changes.
         */
        protected void onPostExecute(BASyncManager baSyncMgr) {
            nextButton.setEnabled(true);
        }
    }

    /**
     * The constructor runs on the thread that creates the task. Every caller shown is on the UI
     * thread, which is where the progress dialog must be shown. The wake lock taken here is
     * released in onPostExecute, or in onDestroy when the task is cancelled.
     */
    private class CheckAndDelegateTask extends AsyncTask<Void, Void, BAException> {
        PowerManager.WakeLock wl;

        /**
         * Turns Next back on after the click disabled it. It then shows an indeterminate,
         * non-cancelable progress dialog and holds a dim-screen wake lock so the screen stays on
         * during the check.
         */
        CheckAndDelegateTask() {
            nextButton.setEnabled(true);
            progDlg = ProgressDialog.show(ctx, "", getString(R.string.eulaCheckAccount), true, false);
            progDlg.setOnKeyListener(new DialogsKeyListener());
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Screen Lock");
            wl.acquire();
        }

        //This method runs in background thread
        public BAException doInBackground(Void... v) {
             BAException bae = null;
            try {
                // Fetched once and kept in the shared field. onPostExecute and the error path also
                // use it to switch Wi-Fi.
                if (baSyncManager == null) {
                    baSyncManager = baSrvcMgrClntHlpr.getBASyncManager();
                }
                if (!swUpdateCheckDone) {
                    try {
                        // Marked done before the call, so returning early for an update prompt
                        // does not repeat the check on a rerun.
                        swUpdateCheckDone = true;
                        baSyncManager.doUpdatesCheck(null);
                    } catch (BAException bae1) {
                        if (bae1.getErrorCode() == ErrorCodes.UPDATE_REQUIRED) {
                            Map<String, Object> extras = bae1.getOperationResult().getExtras();
                            if (extras != null) {
                                Integer istatus = (Integer) extras
                                        .get("failure.status");
                                if (istatus != null) {
                                    int status = istatus;
                                    // Only a failure.status above UPDATE_NOTREQUIRED leads to the
                                    // update screen. A missing or lower status falls through to
                                    // the account check.
                                    if (status > BAConstants.UPDATE_NOTREQUIRED) {
                                        Intent swUpdateIntent = new Intent(ctx,
                                                SoftwareUpdateActivity.class);
                                        swUpdateIntent.putExtra("failure.status",
                                                status);
                                        if (extras.containsKey("failure.updUrl")) {
                                            String updateUrl = (String) extras
                                                    .get("failure.updUrl");
                                            swUpdateIntent.putExtra("failure.updUrl",
                                                    updateUrl);
                                        }
                                        // A mandatory update replaces this screen. Any other level
                                        // is started for result, so cancelling returns to
                                        // onActivityResult, which reruns this task.
                                        if (status == BAConstants.UPDATE_MANDATORY)
                                        {
                                            startActivity(swUpdateIntent);
                                            finish();
                                        }
                                        else
                                        {
                                           startActivityForResult(swUpdateIntent, BAConstants.SOFTWARE_UPDATE_REQUEST);
                                        }
                                        // Returning null means no error, so onPostExecute only
                                        // cleans up.
                                        return null;
                                    }
                                }
                            }
                        } else {
                            // Any other error clears the flag so the next run tries the update
                            // check again. The rethrow reaches the outer catch.
                            swUpdateCheckDone = false;
                            throw bae1;
                        }
                    }
                }
                // Google account gate, driven by the property read below. A value of "1" offers
                // sign-up unless skipped, and "2" requires it. Other values, or any existing
                // Google account, go straight on.
                AccountManager am = AccountManager.get(getApplicationContext());
                Account[] googleAccounts = am.getAccountsByType("com.google");
                String c2dmSupportProp = BAUtility.getC2dmSupportProperty(ctx);
                System.out.println(" googleAccounts.length :: " + googleAccounts.length);
                if (googleAccounts.length == 0 && !SKIP_GOOGLE_SIGN_UP && (c2dmSupportProp.equals("1"))) {// GOOGLE ACCOUNT OPTIONAL
                    // Dialogs must be shown on the UI thread. This run then ends, and the dialog's
                    // buttons decide what follows.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(BAConstants.GOOGLE_SIGN_UP_OPTIONAL_DLG);
                        }
                    });
                } else if (googleAccounts.length == 0 && (c2dmSupportProp.equals("2"))) {// GOOGLE ACCOUNT MANDATORY
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(BAConstants.GOOGLE_SIGN_UP_MANDATORY_DLG);
                        }
                    });
                } else {
                    SKIP_GOOGLE_SIGN_UP = false;
                    // The server lookup runs only when fewer than two local accounts exist. With
                    // two or more, only an allow_link_account extra leads to another screen.
                    if (BAUtility.getAccountsCount(ctx) < 2) {
                        OperationResult result = baSrvcMgrClntHlpr.getBASyncManager()
                                .checkBAAccountExists();
                        if (result != null) {
                            Map<String, Object> extras = result.getExtras();
                            Map results = (Map) extras.get("results_0");
                            // deviceAccount may be absent. A null value makes each single-number
                            // branch of checkAccountActivity fail.
                            String deviceAccountName = results != null ? (String) results.get("deviceAccount") : null;
                            if (results != null) {
                                // Only the keys of associatedAccountMdn are used; their values are
                                // ignored.
                                Iterator iterator = ((Map) results.get("associatedAccountMdn")).keySet().iterator();
                                Vector accountsVector = new Vector();
                                while (iterator.hasNext()) {
                                    String accountAlais = iterator.next().toString();
                                    // Keeps only keys of exactly 11 characters that are all
                                    // digits. An 11-digit key passes, while a shorter key or one
                                    // with letters is dropped.
                                    if (accountAlais != null && accountAlais.length() == 11 && BAUtility.containsOnlyNumbers(accountAlais))
                                        accountsVector.addElement(accountAlais);
                                }
                                // The pending table is filled only for two or more numbers.
                                // Numbers already on the device get no entry, the device's own
                                // number gets true and the others get false.
                                if (accountsVector != null && accountsVector.size() > 1) {
                                    for (int i = 0; i < accountsVector.size(); i++) {
                                        if (deviceAccountName != null && deviceAccountName.equals((String) accountsVector.elementAt(i))) {
                                            if (!BAUtility.doesAccountExists(ctx, deviceAccountName))
                                                associatedAccountshashtable.put((String) accountsVector.elementAt(i), true);
                                        } else
                                        {
                                            if (!BAUtility.doesAccountExists(ctx, (String) accountsVector.elementAt(i)))
                                                associatedAccountshashtable.put((String) accountsVector.elementAt(i), false);
                                        }
                                    }
                                }
                                // Runs on this background thread and starts the next screen for
                                // result.
                                checkAccountActivity(accountsVector, deviceAccountName);
                            }
                        }
                    } else if (getIntent() != null) {
                        if (getIntent().hasExtra("allow_link_account")) {
                            Intent newAccountexistIntent = new Intent(ctx, AddAccountOptionsScreen.class);
                            newAccountexistIntent.putExtra("newAccountExist", true);
                            newAccountexistIntent.putExtra("allow_link_account", true);
                            startActivityForResult(newAccountexistIntent, BAConstants.ADD_ACCOUNT_REQUEST);
                        }
                    }
                }
            } catch (final BAException e) {
                // The error is also returned to onPostExecute. The user-facing handling is posted
                // to the UI thread.
                bae = e;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progDlg.isShowing()) {
                            progDlg.dismiss();
                        }
                        // The server has no account for this device, so go to account creation
                        // with ReuseAccounts set. Linking is offered when the intent asks for it
                        // or when a local account already exists.
                        if (e.getErrorCode() == WSGErrorCodes.ACCOUNT_NOT_EXISTS) {// NO BA ACCOUNT FOUND
                            optionToLink = true;
                            Intent multipleAccIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ctx, MultipleAccount.class);
                            if (launchFromSetup) {
                                multipleAccIntent.putExtra("launchFromSetup", true);
                            }
                            if (getIntent() != null &&
                                    getIntent().hasExtra("allow_link_account")) {
                                multipleAccIntent.putExtra(
                                        "allow_link_account", true);
                            } else if (BAUtility.getAccountsCount(ctx) > 0) {
                                // Enable Add Account option
                                multipleAccIntent.putExtra(
                                        "allow_link_account", true);
                            }
                            multipleAccIntent.putExtra(
                                    "ReuseAccounts", true);
                            startActivityForResult(multipleAccIntent, BAConstants.ADD_ACCOUNT_REQUEST);
                        } else {
                            // Wi-Fi is enabled while the error is shown. Dismissing the dialog
                            // turns it off and reruns the whole check. Without a bound service
                            // there is nothing to switch.
                            if (baSyncManager != null) {
                                baSyncManager.setWifiEnabled(true);
                            }
                            errorDisplayer.showErrorDialog(e, null, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    if (baSyncManager != null) {
                                        baSyncManager.setWifiEnabled(false);
                                    }
                                    checkAndDelegateTask = new CheckAndDelegateTask()
                                            .execute();
                                }
                            });
                        }
                    }
                });
            }
            return bae;
        }

        // Once the background thread is completed execution continues here.
        public void onPostExecute(BAException bae) {
            if (baSyncManager != null) {
                baSyncManager.setWifiEnabled(true);
            }
            if (progDlg.isShowing()) {
                progDlg.dismiss();
            }
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

}

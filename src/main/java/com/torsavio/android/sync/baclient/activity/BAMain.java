/*
 * Drives the main screen of the sync client. It works out which account to show, binds to the sync
 * service through BASyncManagerClientHelper, and shows the schedule, the most recent sync result
 * and a sync/cancel button. Slow service calls run in AsyncTask inner classes, and their
 * onPostExecute or runOnUiThread callbacks update the views. Failures go to ErrorDisplayer, and
 * several tasks start again when its error dialog is dismissed. accountName and two per-account
 * Hashtables (busy and success) are the state that tasks, binder listeners and button handlers all
 * read. Other screens are started for a result and handled in onActivityResult, and hidden key or
 * tap sequences open a debug panel.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.SyncScheduleEnum;
import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.baclient.util.ErrorDisplayer;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.rpc.ErrorCodes;
import com.torsavio.android.sync.rpc.WSGErrorCodes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Lifecycle order: onCreate resolves the account and starts binding; onResume builds the view
 * through initializeView and redirects to the EULA when no account or no preferences exist;
 * onDestroy cancels tasks and unbinds. Fields are written from the UI thread, task worker threads
 * and binder callbacks; only the two Hashtables are synchronized collections.
 */
public class BAMain extends Activity {

    /**
     * Sequence of quadrant digits that checkDebugMode compares taps against: 1 is top-left, 2
     * top-right, 3 bottom-left and 4 bottom-right. When the taps match the whole sequence, the
     * debug panel opens.
     */
    private static final String DEBUG_CODE = "11233";
    private static final String TAG = "BAMain Activity";
    private Button syncCancelBT;
    private Button addLinkedAccount;
    private TextView nextUpdateTV;
    private TextView nextUpdateStatusTV;
    private TextView nowsyncingTV;
    private TextView mostRecentUpdateTV;
    private TextView mostRecentUpdateStatusTV;
    private TextView newPINTV;
    private TextView newPINTVValue;
    private TextView contactsValueTV;

    private ListView baSettingsLV;
    private LinearLayout idleLayout;
    private RelativeLayout syncingLayout;
    private LinearLayout singleBtnLayout;
    private LinearLayout doubleBtnLayout;
    private TextView accountNameTV;
    /**
     * Expected total of incoming items for the progress text.
     * SyncProgressListener.receivedChangesEstimation sets it to the items already received plus
     * the new estimate.
     */
    private int itemChanges;
    /**
     * True only while onCancelSyncClicked runs. BAMainSyncNowBGTask.onPostExecute skips its
     * follow-up refresh while it is set, and BAMainRecentUpdateStatusTask captures it at
     * construction to show the pending label.
     */
    private boolean syncCancelled = false;
    /**
     * Set by RemoveAccountAfterSync. The next sync task that succeeds clears it, removes the
     * account on screen and opens LinkExistingAccount.
     */
    private boolean removeAfterSync = false;
    /**
     * True when the button shows the Next label after a successful sync in a setup launch. The
     * next click then starts the setup-wizard login step instead of syncing and clears the flag.
     */
    private boolean isNext;
    /**
     * The activity itself, used as the Context by inner tasks and anonymous listeners so they do
     * not need BAMain.this.
     */
    Context c = this;

    // debug code related members
    private String debugMatchString;
    /**
     * Digits typed so far toward debugMatchString. onKeyDown empties it on a full match, or as
     * soon as it stops being a prefix of the match string.
     */
    private StringBuffer debugPanelString;
    /**
     * Display size captured in onCreate; checkDebugMode halves both values to find the tapped
     * quadrant. The fields are static, so the most recently created instance sets them for all.
     */
    private static int screenWidth,screenHeight;
    
    // date format of the most recent update
    private static final String MENU_DATE_FORMAT = "yyyy-MM-dd hh:mm a";

    /**
     * Handles to the started tasks, kept so that onDestroy can cancel whichever of them is still
     * set.
     */
    private BAMainInitialSetupTask initialSetupTask;
    private BAMainChangePinTask changePinTask;
    public BAMainSyncNowBGTask syncNowBGTask;
    private BAMainRecentUpdateStatusTask recentUpdateStatusTask;
    private BAMainSetScheduleTask setScheduleTask;

    /**
     * Owns the binding to the sync service. Every service call goes through its
     * getBASyncManager(), which can throw BAException; BAMainInitialSetupTask uses the form that
     * takes true.
     */
    private BASyncManagerClientHelper baSrvcMgrClntHlpr;
    /**
     * Progress dialog shared in turn by setupInitialView, the schedule task and the PIN task; each
     * of them replaces it with a new dialog when it starts.
     */
    ProgressDialog progDlg;
    private ProgressBar progressBar;
    /**
     * Shows error dialogs. Its CURRENT_SERVICE_TASK is set before each service call and reset to
     * NO_TASK only after success, so after a failure it still names the failed operation; the
     * PIN_CHANGED_REQUEST handling reads it to decide what to replay.
     */
    private ErrorDisplayer errorDisplayer;
    SharedPreferences baPreferences;
    private long waitForSDKtoUpdateSyncStatus = 1500;/*
                                                      * delay time is given for
                                                      * updating status on
                                                      * completed callback from
                                                      * SDK (SDK updates its sync
                                                      * status on onComplete
                                                      * notification)
                                                      */

    private String PhoneModel = null;
    private String accountName = null;
    /**
     * Account the view was last built for. onResume rebuilds only when this is null or differs
     * from accountName.
     */
    private String oldAccountName = null;

    /**
     * Set in onResume when the launching intent carries the setup action. setupInitialView then
     * skips the service's in-progress query, and a successful sync turns the button into Next
     * instead of Exit.
     */
    private boolean isLaunchFromSetup;
   
    /**
     * While true, onResume keeps the current view instead of rebuilding it. Returning PIN, MDN and
     * schedule flows and the About item set it; the sync, schedule and PIN tasks clear it when
     * they finish, and so does the Accounts menu item.
     */
    private boolean isPinOrMdnChangeRequest = false;

    // to check if activity has to destroyed or not on onresume.
    private boolean hasToBeUninstalled = false;

    // Account alias will be key and Boolean (true for success , false for
    // failure) will be value
    Hashtable<String, Boolean> mSyncSuccessTable = new Hashtable<String, Boolean>();
    // Account alias will be key and Boolean (true for busy, false for not busy)
    // will be value
    Hashtable<String, Boolean> mCurrentSyncStatusTable = new Hashtable<String, Boolean>();

    /**
     * Loaded from show_pin_on_start_up in initializeView. When true for the native account, the
     * stored BA_PIN (default 0000) is shown once, and the preference is then reset to false.
     */
    private boolean showPIN = false;
    /**
     * Whether accountName is the device's native account. The MDN-change and link-cancel results
     * in onActivityResult branch on it, and the account-list result updates it.
     */
    private boolean isNativeAccount = false;
    /**
     * Progress dialog opened by BAMainInitialSetupTask's constructor. It is dismissed when that
     * task gets a manager back, or in onDestroy.
     */
    ProgressDialog progDlgIST = null;

    /**
     * Settings rows. Keys come from one of four string arrays chosen in initializeView and values
     * are filled in parallel; updateActivityViewForState and the schedule task overwrite index 0
     * with the schedule description.
     */
    private SettingsArrayAdapter settingsAdapter;
    private String[] settingsAdapterKeyListItem;
    private String[] settingsAdapterValueListItem;
    /**
     * Quadrant digits tapped so far toward DEBUG_CODE. checkDebugMode empties it on a mismatch or
     * a full match.
     */
    private String debugString = "";

    /**
     * Chosen in initializeView when exactly one account exists and passed to CheckAndDelegateTask.
     * True makes the right button add a linked account; false makes it add another account of the
     * app's type.
     */
    private boolean isLinkAccountAdd = false;

    /**
     * Stays true until the first configuration change. While true, initializeView starts
     * BAMainInitialSetupTask; after that, initializeView queries the already-bound service
     * directly.
     */
    private boolean isShowingActivity = true;

    /**
     * Resolves accountName and isNativeAccount, loads the layout, creates the error displayer and
     * the service helper, and records the screen size. The remaining views are bound later, when
     * onResume calls initializeView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baPreferences = getSharedPreferences("BA_APP_PREFERENCES", MODE_PRIVATE);
        // Obtain the account from the extras, the tracked account or the first BA account
        if (getIntent().hasExtra("account")) {
            // The extra must be an Account parcel; its name becomes the account shown on screen.
            Account account = (Account) getIntent().getParcelableExtra("account");
            accountName = account.name;
            if (BAUtility.isNativeAccount(c, accountName)) {
                isNativeAccount = true;
            }
        } else {

            // On this name-extra path isNativeAccount keeps its default of false; it is not
            // checked against the account here.
            if ((getIntent().hasExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME"))) {
                accountName = getIntent().getStringExtra(
                                "com.torsavio.android.sync.extra.ACCOUNT_NAME");
            } else {
                if (baPreferences != null
                        && (baPreferences.getString("BA_TRACKED_ACCOUNT_NAME", null) != null)) {
                    accountName = baPreferences.getString("BA_TRACKED_ACCOUNT_NAME", null);
                    if (BAUtility.isNativeAccount(c, accountName)) {
                        isNativeAccount = true;
                    }
                } else {
                    // Last resort: the first account of the app's account type. If there is none,
                    // accountName stays null, and onResume then finds no account and opens the
                    // EULA.
                    AccountManager am = AccountManager.get(getApplicationContext());
                    Account[] baAccounts = null;
                    baAccounts = am.getAccountsByType(getString(R.string.account_type));
                    if (baAccounts != null && baAccounts.length != 0) {
                        accountName = baAccounts[0].name;
                        if (BAUtility.isNativeAccount(c, accountName)) {
                            isNativeAccount = true;
                        }
                    }
                }
            }
        }

        PhoneModel = Build.MODEL;
        Log.i("Phone Model", PhoneModel);

        setContentView(R.layout.ba_main);
        errorDisplayer = new ErrorDisplayer(this);

        baSrvcMgrClntHlpr = new BASyncManagerClientHelper(this);
        // Call this method will return intantly if service not started ;
        // otherwise will return the binder object.
        try {
            baSrvcMgrClntHlpr.getBASyncManager();
        } catch (BAException ex) {
            // Probably service not started, ignore this exception, this will be
            // handled when user tries to connect.
        }

        // init members for the internal debug panel
        debugMatchString = this.getResources().getString(R.string.debugMatchString);
        debugPanelString = new StringBuffer();
        // An errorMessage extra opens the STARTUP_ERROR_MESSAGE dialog, whose text is that extra's
        // value.
        if (getIntent().hasExtra("errorMessage")) {
            showDialog(BAConstants.STARTUP_ERROR_MESSAGE);
        }
        System.out.println("Oncreate");
        // Pixel size at creation time. checkDebugMode splits the screen into quadrants with it,
        // and onConfigurationChanged does not refresh it.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Binds every view for the current accountName and chooses the button panel and the settings
     * rows from how many accounts exist and of what kind. It then loads service state, either
     * through BAMainInitialSetupTask or directly. onResume calls it when the account changed, the
     * native MDN-change result calls it, and onConfigurationChanged calls it after reloading the
     * layout.
     */
    public void initializeView() {
        // The PIN is shown only once; clear the flag after reading it
        showPIN = baPreferences.getBoolean("show_pin_on_start_up", false);
        // Only the native account clears the flag, so for a linked account the preference stays
        // set until the native account is shown.
        if (showPIN && BAUtility.isNativeAccount(c, accountName)) {
            SharedPreferences.Editor prefEdit;
            prefEdit = baPreferences.edit();
            prefEdit.putBoolean("show_pin_on_start_up", false);
            prefEdit.commit();
        }

        accountNameTV = (TextView) findViewById(R.id.baMainAppStatusTV);
        // A non-native account gets the linked-account suffix after its display form; the native
        // account shows the display form alone.
        if (accountName != null) {
            if (!BAUtility.isNativeAccount(getApplicationContext(), accountName)) {
                accountNameTV.setText(BAUtility.changeMDNtoDisplay(accountName) + " ("
                        + getString(R.string.linkedAccount) + ")");
            } else {
                accountNameTV.setText(BAUtility.changeMDNtoDisplay(accountName));
            }
        }
        setTitle(getString(R.string.app_name));

        nextUpdateTV = (TextView) findViewById(R.id.baMainNextUpdateTV);
        nextUpdateStatusTV = (TextView) findViewById(R.id.baMainNextUpdateValueTV);
        mostRecentUpdateTV = (TextView) findViewById(R.id.baMainRecentUpdateTV);
        mostRecentUpdateStatusTV = (TextView) findViewById(R.id.baMainRecentUpdateValueTV);
        newPINTV = (TextView) findViewById(R.id.baMainNewPINTV);
        newPINTVValue = (TextView) findViewById(R.id.baMainNewPINValueTV);
        contactsValueTV = (TextView) findViewById(R.id.baMainContactsValueTV);

        idleLayout = (LinearLayout) findViewById(R.id.idleStateLL);

        syncingLayout = (RelativeLayout) findViewById(R.id.syncingStateLL);
        nowsyncingTV = (TextView) findViewById(R.id.baMainNowSyncingTV);

        progressBar = (ProgressBar) findViewById(R.id.baMainSyncPB);
        progressBar.setIndeterminate(false);
        syncCancelBT = (Button) findViewById(R.id.panelLeftButton);
        addLinkedAccount = (Button) findViewById(R.id.panelRightButton);
        singleBtnLayout = (LinearLayout) findViewById(R.id.singleButtonPanel);
        doubleBtnLayout = (LinearLayout) findViewById(R.id.buttons);
        syncCancelBT.setText(R.string.singleButtonSyncNow);

        // With exactly one account, the two-button panel is used: the left button syncs and the
        // right one adds an account. Otherwise only the centre button is shown and syncCancelBT is
        // rebound to it, so the click listener below attaches to the centre button.
        if (BAUtility.getAccountsCount(c) == 1) {
            singleBtnLayout.setVisibility(View.GONE);
            doubleBtnLayout.setVisibility(View.VISIBLE);
            if (!BAUtility.doesLinkedAccountExists(c)) {
                addLinkedAccount.setText(getString(R.string.baMainAddLinkAccount));
                isLinkAccountAdd = true;
            } else {
                addLinkedAccount.setText(getString(R.string.baMainAddBAAccount));
                isLinkAccountAdd = false;
            }
        } else {

            doubleBtnLayout.setVisibility(View.GONE);
            singleBtnLayout.setVisibility(View.VISIBLE);
            syncCancelBT = (Button) findViewById(R.id.panelCenterButton);
            syncCancelBT.setText(R.string.singleButtonSyncNow);
        }

        // The click picks one of four actions from the per-account tables, in this order:
        // setup-wizard Next, cancel when busy, finish after a recorded success, or start a sync.
        // Example: the account is idle and the success table has no entry, so onSyncNowClicked
        // runs.
        syncCancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean syncingNow = false;
                if (mCurrentSyncStatusTable != null
                        && mCurrentSyncStatusTable.containsKey(accountName)) {
                    syncingNow = mCurrentSyncStatusTable.get(accountName).booleanValue();
                }
                // Next applies only to a setup launch whose sync succeeded, and each click
                // consumes it.
                if (isLaunchFromSetup && isNext) {
                    isNext = false;
                    startActivity(new Intent("com.sec.android.app.setupwizard.START_GOOGLE_SERVICE_LOGIN"));               
                }else{
                    if (syncingNow) {
                        // Perform action on clicks
                        onCancelSyncClicked();
                    } else if ((mSyncSuccessTable.get(accountName) != null) &&
                            (mSyncSuccessTable.get(accountName)) == true) {
                        finish();
                    } else {
                        onSyncNowClicked();
                    }
                }

            }
        });
        // The account count is checked again at click time, because accounts may have been added
        // after the view was built. With more than one account the click is only logged.
        addLinkedAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (BAUtility.getAccountsCount(c) == 1) {
                    CheckAndDelegateTask checkAndDelegateTask = new CheckAndDelegateTask();
                    if (isLinkAccountAdd) {
                        checkAndDelegateTask.execute(true);
                    } else {
                        checkAndDelegateTask.execute(false);
                    }
                } else {
                    Log.i("BAMain", "Accounts > 1");
                }
            }
        });

        // Each value array must be at least as long as the key array chosen with it, because
        // getView reads values[position]. Entries left null show as empty text, and index 0 is a
        // placeholder for the schedule description.
        if ((accountName != null) && BAUtility.isNativeAccount(c, accountName)) {
            if (BAUtility.doesLinkedAccountExists(c)) {
                settingsAdapterKeyListItem = getResources().getStringArray(R.array.baMainListViewKeys);
                settingsAdapterValueListItem = new String[2];
                settingsAdapterValueListItem[0] = ""; 
                settingsAdapterValueListItem[1] = getString(R.string.baMainChangePinValueTV);
            } else {
                settingsAdapterKeyListItem = getResources().getStringArray(R.array.baMainListViewKeys1);
                settingsAdapterValueListItem = new String[3];
                settingsAdapterValueListItem[0] = ""; // SyncSchedule
                settingsAdapterValueListItem[1] = getString(R.string.baMainChangePinValueTV);
                settingsAdapterValueListItem[2] = "";
            }

        } else {
            if (BAUtility.doesNativeAccountExists(c)) {
                settingsAdapterKeyListItem = getResources().getStringArray(R.array.baMainListViewKeys2);
                settingsAdapterValueListItem = new String[1];
                settingsAdapterValueListItem[0] = "";
            } else {
                settingsAdapterKeyListItem = getResources().getStringArray(R.array.baMainListViewKeys3);
                settingsAdapterValueListItem = new String[2];
                settingsAdapterValueListItem[0] = "";
            }
        }

        settingsAdapter = new SettingsArrayAdapter(this, settingsAdapterKeyListItem,
                settingsAdapterValueListItem);
        // On first display the service is initialised in the background. After a configuration
        // change the bound service is queried on this thread, and a provisioned service sends the
        // view to setupInitialView.
        if (isShowingActivity) {
            initialSetupTask = new BAMainInitialSetupTask();
            initialSetupTask.execute();
        } else {
            if (showPIN && BAUtility.isNativeAccount(c, accountName)) {
                newPINTVValue.setText(getSharedPreferences("BA_APP_PREFERENCES",
                        MODE_PRIVATE).getString("BA_PIN", "0000"));
                newPINTV.setVisibility(View.VISIBLE);
                newPINTVValue.setVisibility(View.VISIBLE);
            } else {
                newPINTV.setVisibility(View.GONE);
                newPINTVValue.setVisibility(View.GONE);
            }
            try {
                if (baSrvcMgrClntHlpr.getBASyncManager().isSyncServiceProvisioned() == true) {
                    setupInitialView();
                }
            } catch (Exception e) {
                errorDisplayer.showErrorDialog(e);
            }
        }

        // For a linked account, once the native MDN has been updated, an explicit false stored
        // under mdn_changed_for_acc:<account> opens LinkedAccount to resolve it. A missing key
        // defaults to true and changes nothing; the MDN-change and link results write true.
        SharedPreferences prefs = getSharedPreferences("BA_APP_PREFERENCES", MODE_PRIVATE);
        if (!isNativeAccount && prefs.getBoolean("isNativeMdnUpdated", false)) {
            if (!prefs.getBoolean("mdn_changed_for_acc:" + accountName, true)) {
                startAssociatedAccountActivity(accountName);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        BAUtility.clearTopActivities(c);
    }

    /**
     * Rebuilds the view if needed, then checks that at least one account of the app's type and
     * some app preferences exist. If either is missing it starts the EULA for a result, and when
     * accounts exist without preferences it removes those accounts first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (!hasToBeUninstalled) {
            // Example: on the first resume oldAccountName is null, so the view is built. Returning
            // from About (flag set) or to the same account skips the rebuild. After another
            // account is picked in the accounts list, accountName differs and the view is rebuilt.
            if (!isPinOrMdnChangeRequest
                    && ((oldAccountName != null && !oldAccountName.equals(accountName)) || (oldAccountName == null))) {
                oldAccountName = accountName;
                initializeView();
            }
            AccountManager am = AccountManager.get(getApplicationContext());

            Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));
            boolean baAccountExists = false;
            /**
             * If atleast one BA Account exists.
             */
            if (baAccounts.length > 0) {
                baAccountExists = true;
            }

            SharedPreferences baPref = getSharedPreferences("BA_APP_PREFERENCES",
                    MODE_PRIVATE);

            // A getAll failure is treated the same as an empty preference map.
            Map mp = null;
            boolean prefExists = true;
            try {
                mp = baPref.getAll();
            } catch (Exception ex) {
                // could be no preference exist probably
            }
            if (mp == null || mp.size() == 0) {
                prefExists = false;
            }

            if ((!baAccountExists) || (!prefExists)) {
                // Accounts without preferences are removed asynchronously; AccountHandler ignores
                // the outcome, and both account name fields are cleared.
                if ((baAccountExists) && (!prefExists)) {
                    for (int i = 0; i < baAccounts.length; i++) {
                        am.removeAccount(baAccounts[i], new AccountHandler(), new Handler());
                        accountName = null;
                        oldAccountName = null;
                    }
                }

                System.out.println("Intent--- :" + getIntent());
                Intent eulaIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Eula.class);

                // A launch with the setup action marks the flow as setup. The EULA gets the
                // launchFromSetup extra, and a later successful sync shows Next.
                if ((getIntent() != null) && (getIntent().getAction() != null)
                        && getIntent().getAction().equals("com.torsavio.android.sync.samsungi800baclient")) {
                    eulaIntent.putExtra("launchFromSetup", true);
                    isLaunchFromSetup = true;
                }
                // The outcome returns to onActivityResult under BA_EULA_ACCEPT_REQUEST. A cancel
                // there finishes the activity; acceptance records a success and sets up the view.
                startActivityForResult(eulaIntent, BAConstants.BA_EULA_ACCEPT_REQUEST);
            }
        }
    }

    /**
     * Dismisses both progress dialogs and cancels every tracked task, then unbinds from the
     * service. The two steps are guarded separately, so a failure in the first does not keep the
     * binding from being released.
     */
    @Override
    protected void onDestroy() {
        try {
            if (progDlg != null && (progDlg.isShowing())) {
                progDlg.dismiss();
                progDlg = null;
            }
            if (progDlgIST != null && (progDlgIST.isShowing())) {
                progDlgIST.dismiss();
                progDlgIST = null;
            }
            if (initialSetupTask != null) {
                initialSetupTask.cancel(true);
                initialSetupTask = null;
            }
            if (syncNowBGTask != null) {
                syncNowBGTask.cancel(true);
                syncNowBGTask = null;
            }
            if (changePinTask != null) {
                changePinTask.cancel(true);
                changePinTask = null;
            }
            if (setScheduleTask != null) {
                setScheduleTask.cancel(true);
                setScheduleTask = null;
            }
            if (recentUpdateStatusTask != null) {
                recentUpdateStatusTask.cancel(true);
                recentUpdateStatusTask = null;
            }
        } catch (Exception ex) {
            System.out.println("ON DESTROY EXCEPTION" + ex);
        }

        try {
            baSrvcMgrClntHlpr.unbindBASyncManager();
        } catch (Throwable th) {
            // take care of any possible exception occurred while calling this
            // method, like RemoteException SecurityException IllegalStateException
        }
        super.onDestroy();
    }

    /**
     * Builds the dialogs requested through showDialog. The schedule and model dialogs get
     * DialogsKeyListener at the end; the startup-error and invalid-account dialogs return early
     * and keep their own key handling.
     */
    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog newDialog = null;
        final SyncScheduleEnum[] syncValues;
        switch (dlgId) {
        case BAConstants.SELECT_SYNC_SCHEDULE_DLG_ID:
            // create an AlertDialog.Builder...
            syncValues = SyncScheduleEnum.values();
            final String[] syncValuesStr = new String[syncValues.length];
            int cnt = 0;
            // Position of the stored schedule in SyncScheduleEnum.values() order, used as the item
            // that starts checked.
            int indexOfCurrentScheduleEnum = -1;
            SyncScheduleEnum currentScheduleValue = getCurrentSyncScheduleFromDatabase(accountName);
            for (SyncScheduleEnum sch : syncValues) {
                // Mark the currently set schedule
                if (currentScheduleValue != null) {
                    if (sch.equals(currentScheduleValue)) {
                        indexOfCurrentScheduleEnum = cnt;
                    }
                }
                syncValuesStr[cnt++] = sch.getDescription();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Schedule");
            builder.setSingleChoiceItems(syncValuesStr, indexOfCurrentScheduleEnum,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            Log.d(TAG, syncValues[item].getDescription());
                            // The choice is applied by a background task. Its onPostExecute
                            // updates the first settings row and the next-update label.
                            setScheduleTask = new BAMainSetScheduleTask();
                            setScheduleTask.execute(syncValues[item]);
                            dialog.dismiss();
                        }
                    });
            newDialog = builder.create();
            break;
        case BAConstants.INVALID_MODEL_DIALOG:
        case BAConstants.PREINSTALLED_MODEL_DIALOG:
            AlertDialog.Builder tmpBuilder = new AlertDialog.Builder(this);
            tmpBuilder.setCancelable(false);
            if (dlgId == BAConstants.PREINSTALLED_MODEL_DIALOG) {
                tmpBuilder.setMessage(getString(R.string.preinstalledModelMessage));
            } else {
                tmpBuilder.setMessage(getString(R.string.invalidModelMessage));
            }

            // The dialog cannot be cancelled, and its only button opens the system uninstall
            // screen for this app's package.
            tmpBuilder.setPositiveButton(getString(R.string.uninstall),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String deletePackage = "package:" + BAMain.this.getString(R.string.package_string);
                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri
                                    .parse(deletePackage));
                            startActivity(uninstallIntent);
                        }
                    });
            newDialog = tmpBuilder.create();
            break;
        case BAConstants.STARTUP_ERROR_MESSAGE:
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(getIntent().getStringExtra("errorMessage"));
            builder1.setPositiveButton(getString(R.string.centerButtonDefaultText),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                        }
                    });
            newDialog = builder1.create();
            return newDialog;
        // Shown when accountName is no longer on the device. OK or Back switches the tracked
        // account to the linked account, if there is one, and closes the activity.
        case BAConstants.INVALID_ACCOUNT:
            AlertDialog.Builder emagConvBuilder = new AlertDialog.Builder(this);
            emagConvBuilder.setMessage(getString(R.string.EMAG_ACCOUNT_NOT_EXIST_ON_DEVICE));

            emagConvBuilder.setPositiveButton(getString(R.string.centerButtonDefaultText),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String newLinkedAccount = BAUtility.getLinkedAccount(c);
                            if (newLinkedAccount != null) {
                                // change the preferences to the Linked Account
                                SharedPreferences baPreferences = getSharedPreferences(
                                        "BA_APP_PREFERENCES", MODE_PRIVATE);
                                SharedPreferences.Editor prefEditor = baPreferences.edit();
                                prefEditor.putString("BA_TRACKED_ACCOUNT_NAME",
                                        newLinkedAccount);
                                prefEditor.commit();
                            }
                            dialog.dismiss();
                            finish();
                        }
                    });
            newDialog = emagConvBuilder.create();

            // This listener replaces the default key handling and returns true, so it consumes
            // every key, not only Back.
            newDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogint, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        String newLinkedAccount = BAUtility.getLinkedAccount(c);
                        if (newLinkedAccount != null) {
                            // change the preferences to the Linked Account
                            SharedPreferences baPreferences = getSharedPreferences(
                                    "BA_APP_PREFERENCES", MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = baPreferences.edit();
                            prefEditor.putString("BA_TRACKED_ACCOUNT_NAME",
                                    newLinkedAccount);
                            prefEditor.commit();
                        }
                        dialogint.dismiss();
                        finish();
                    }
                    return true;
                }
            });
            return newDialog;
        }
        if (newDialog != null) {
            newDialog.setOnKeyListener(new DialogsKeyListener());
        }
        return newDialog;
    }

    /**
     * Maps the contacts dataclass schedule rule of an account to one of four SyncScheduleEnum
     * bands, reading the rule's last four characters as an integer. Missing settings, a null rule
     * (value 0) or a value above 2359 give EVERY_LATENIGHT. The rule needs at least four trailing
     * digits, or substring or Integer.valueOf throws. Example: a rule ending in 1430 gives 1430,
     * which lies in 1200–1759, so the result is EVERY_AFTERNOON.
     */
    private SyncScheduleEnum getCurrentSyncScheduleFromDatabase(String accountName) {
        SyncScheduleEnum sse;
        int scheduleTime = 0;
        Dataclasses.DataclassSettings dataClassSettings = Dataclasses.DataclassSettings.getByDataclassName(accountName,
                getContentResolver(), "contacts");
        if (dataClassSettings == null) {
            sse = SyncScheduleEnum.EVERY_LATENIGHT;
        } else {
            String currentRule = dataClassSettings.getSyncScheduleRule();
            Log.i("BAMAIN - Current Rule", "" + currentRule);
            if (currentRule != null) {
                scheduleTime = Integer.valueOf(currentRule.substring(currentRule.length() - 4,
                        currentRule.length()));
            }
            Log.i("BAMAIN - Schedule Time ", "" + scheduleTime);
            if ((scheduleTime >= 0) && (scheduleTime <= 559)) {
                sse = SyncScheduleEnum.EVERY_LATENIGHT;
            } else if ((scheduleTime >= 600) && (scheduleTime <= 1159)) {
                sse = SyncScheduleEnum.EVERY_MORNING;
            } else if ((scheduleTime >= 1200) && (scheduleTime <= 1759)) {
                sse = SyncScheduleEnum.EVERY_AFTERNOON;
            } else if ((scheduleTime >= 1800) && (scheduleTime <= 2359)) {
                sse = SyncScheduleEnum.EVERY_EVENING;
            } else {
                sse = SyncScheduleEnum.EVERY_LATENIGHT;
            }

        }
        return sse;
    }

    /**
     * Sets the sync schedule.
     * 
     * @param newSyncSchedule
     *            new schedule value
     * @throws BAException
     */
    private void setSyncSchedule(SyncScheduleEnum newSyncSchedule) throws BAException {
        try {
            // The task marker is set before the call and reset only after success, so a failure
            // leaves UPDATE_SCHEDULE_TASK recorded.
            errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.UPDATE_SCHEDULE_TASK;
            baSrvcMgrClntHlpr.getBASyncManager().setSyncSchedule(newSyncSchedule, accountName);
            errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.NO_TASK;
            // Mode 0 is MODE_PRIVATE. The schedule name is saved only after the service has
            // accepted it.
            SharedPreferences baPreferences = getSharedPreferences("BA_APP_PREFERENCES", 0);
            SharedPreferences.Editor prefEditor = baPreferences.edit();
            prefEditor.putString("BA_CURRENT_SCHEDULE", newSyncSchedule.name());
            prefEditor.commit();
        } catch (BAException bae) {
            throw bae;
        }
    }

    /**
     * Starts a sync of accountName, or shows INVALID_ACCOUNT if the account has disappeared. The
     * account is marked busy before the task starts, so the button and the Back key treat it as
     * syncing at once.
     */
    private void onSyncNowClicked() {
        System.out.println("Fel-onSyncNowClicked....");
        if (!BAUtility.doesAccountExists(this, accountName)) {
            showDialog(BAConstants.INVALID_ACCOUNT);
        } else {
            nowsyncingTV.setText(getString(R.string.baMainRecentSyncingTV));
            if (mCurrentSyncStatusTable != null) {
                mCurrentSyncStatusTable.put(accountName, new Boolean(true));
            }
            updateActivityViewForState(true);// nowSyncing
            syncNowBGTask = new BAMainSyncNowBGTask();
            syncNowBGTask.execute(accountName);
        }
    }

    /**
     * Marks the account idle, cancels the running sync task and asks the service to stop the
     * operation. It then waits waitForSDKtoUpdateSyncStatus ms on the calling thread before
     * drawing the idle state. syncCancelled stays true through that redraw, so the status task
     * created there shows the pending label.
     */
    private void onCancelSyncClicked() {
        System.out.println("on CancelSyncClicked....");
        nowsyncingTV.setText(getString(R.string.baMainRecentSyncingTV));
        if (mCurrentSyncStatusTable != null) {
            mCurrentSyncStatusTable.put(accountName, new Boolean(false));
        }
        syncCancelled = true;
        if (syncNowBGTask != null) {
            try {
                {
                    // Basically just call cancel , but as this task is kind of complex hence
                    // taking a extra preventative steps by checking it's status
                    if ((syncNowBGTask.getStatus()) != AsyncTask.Status.FINISHED) {
                        syncNowBGTask.cancel(true);
                        errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.CANCEL_SYNC;
                        // The task is cancelled before this call, so when its doInBackground then
                        // fails it sees isCancelled() and shows no error dialog.
                        baSrvcMgrClntHlpr.getBASyncManager().cancelOngoingSyncOp(accountName);
                        errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.NO_TASK;
                    }
                }
            } catch (BAException ex) {
                Log.e(TAG, "BAMain Activity", ex);
                errorDisplayer.showErrorDialog(ex);
            }
        }
        try {
            Thread.sleep(waitForSDKtoUpdateSyncStatus);
        } catch (Exception e) {
            // No need to handle this Exception.
        }
        updateActivityViewForState(false);// nowSyncing
        syncCancelled = false;
    }

    /**
     * Redraws the screen for the busy or idle state. In both cases the schedule label and the
     * first settings row are refreshed from the database. When idle, the button label comes from
     * mSyncSuccessTable, and a BAMainRecentUpdateStatusTask reloads the last sync time and the
     * contact counts.
     */
    private void updateActivityViewForState(boolean nowSyncing) {
        System.out.println("Now syncing....:" + nowSyncing);
        SyncScheduleEnum currentSyncSchedule = getCurrentSyncScheduleFromDatabase(accountName);
        if (currentSyncSchedule != null) { 
          nextUpdateStatusTV.setText(currentSyncSchedule.getDescription());
            if (settingsAdapterValueListItem != null && settingsAdapterValueListItem.length > 0) {
                settingsAdapterValueListItem[0] = currentSyncSchedule.getDescription(); 
                settingsAdapter.notifyDataSetChanged(settingsAdapterValueListItem);
            }
        }
        if (nowSyncing) { // Sync is in progress.
            System.out.println("now..now syncing.." + nowSyncing);
            if (nowsyncingTV != null) {
                nowsyncingTV.setText(getString(R.string.baMainRecentSyncingTV));
            }
            idleLayout.setVisibility(View.GONE);
            syncingLayout.setVisibility(View.VISIBLE);
            syncCancelBT.setText(R.string.singleButtonCancelSync);
        } else {
            // Sync is not in progress so make appropriate layout visible.
            idleLayout.setVisibility(View.VISIBLE);
            syncingLayout.setVisibility(View.GONE);

            // After a recorded success the button reads Next in a setup launch (a click continues
            // setup) and Exit otherwise (a click finishes). Without a recorded success it offers
            // Sync Now.
            if ((mSyncSuccessTable.get(accountName) != null)
                    && (mSyncSuccessTable.get(accountName)) == true) {
                // Check if already sync for the accouont has been done
                if (isLaunchFromSetup) {
                    syncCancelBT.setText(R.string.rightButtonDefaultText);
                    isNext = true;
                } else {
                    syncCancelBT.setText(R.string.EXIT_BUTTON_TEXT);
                    isNext = false;
                }
            } else {
                syncCancelBT.setText(R.string.singleButtonSyncNow);
                isNext = false;
            }

            try {
                recentUpdateStatusTask = new BAMainRecentUpdateStatusTask();
                recentUpdateStatusTask.execute();
            } catch (Exception bae) {
                Log.e(TAG, "BAMain Activity", bae);
            }
        }
    }

    /**
     * Writes the contact counts from the status array: index 4 is the total and index 3 the
     * pending count, and each is treated as missing when it is null or the text null. Example: 120
     * at index 4 and 5 at index 3 gives "Total: 120, Pending: 5", with both labels from resources.
     * A missing total leaves the field empty even when a pending count exists.
     */
    private void showContactCntStatus(String[] dataclassStats) {
        String contactVal = "";
        // Check if for dataclass contact there is statistics available
        if ((dataclassStats[4] != null) && !(dataclassStats[4].equalsIgnoreCase("null"))) {
            contactVal = getString(R.string.baMainContactsTotal) + ": " + dataclassStats[4];
            if ((dataclassStats[3] != null) && !(dataclassStats[3].equalsIgnoreCase("null"))) {
                contactVal = contactVal + ", " + getString(R.string.baMainContactsPending) + ": " + dataclassStats[3]; // sync  pending count
            }
        }
        contactsValueTV.setText(contactVal);
    }

    /**
     * Asks the service whether accountName is syncing, records the answer in
     * mCurrentSyncStatusTable and redraws for it, with a progress dialog shown meanwhile. When a
     * sync is running it attaches an OperationObserver, whose completion clears the busy flag, and
     * then asks again so that a sync that ended in between is reported as idle. Setup launches
     * skip the query and start idle, and a BAException also gives idle.
     */
    private void setupInitialView() {
        if(progDlg != null && progDlg.isShowing()) {
            progDlg.dismiss();
            progDlg = null;
        }
        progDlg = ProgressDialog.show(this, "", getString(R.string.checkingConfiguration), true,
                false);
        progDlg.setCancelable(false);
        progDlg.setOnKeyListener(new DialogsKeyListener());
        boolean syncingNow = false;
        try {
            System.out.println("SSetup ::" + isLaunchFromSetup);
            // No need to resume observer, if launched from Setup Wizard.
            if (!isLaunchFromSetup) {
                syncingNow = baSrvcMgrClntHlpr.getBASyncManager().isSyncOpInProgress(accountName);
                if (syncingNow) {
                    baSrvcMgrClntHlpr.getBASyncManager().setOperationObserver(new OperationObserver(), 
                                                                                accountName);
                }
                Log.i("syncingNow", "" + syncingNow);
                syncingNow = baSrvcMgrClntHlpr.getBASyncManager().isSyncOpInProgress(accountName);
                Log.i("syncingNow", "" + syncingNow);
            }
        } catch (BAException baex) {
            Log.e(TAG, baex.getMessage());
            if(progDlg != null && progDlg.isShowing()) 
            {
                progDlg.dismiss();
            }
            syncingNow = false;
        }
        mCurrentSyncStatusTable.put(accountName, new Boolean(syncingNow));
        if (progDlg != null && progDlg.isShowing()) {
            progDlg.dismiss();
        }

        getCurrentSyncScheduleFromDatabase(accountName);

        updateActivityViewForState(syncingNow);
    }

    /**
     * Handles the result of each screen this activity starts, keyed by request code. Most branches
     * update accountName, the per-account tables or the preferences, and then rebuild the view,
     * start a task or finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final SharedPreferences baPreferences = getSharedPreferences("BA_APP_PREFERENCES",
                MODE_PRIVATE);
        switch (requestCode) {
        case BAConstants.BA_EULA_ACCEPT_REQUEST:
            System.out.println("-------------------Accepted----------");
            // Declining the EULA closes the activity and stops the setup task.
            if (resultCode == RESULT_CANCELED) {
                if ((initialSetupTask != null) && (initialSetupTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    initialSetupTask.cancel(true);

                }
                finish();
            } else {
                // A completed EULA flow can return the new account's number, which then becomes
                // accountName.
                if ((data != null) && (data.hasExtra("BA_MOBILE_PHONE_NUMBER"))) {
                    accountName = data.getExtras().getString("BA_MOBILE_PHONE_NUMBER");
                    setTitle(getString(R.string.app_name));
                }
                try {
                    // Waits the same delay used after sync callbacks, then records the account as
                    // synced, so the button offers Exit or Next instead of Sync Now.
                    Thread.sleep(waitForSDKtoUpdateSyncStatus);
                } catch (Exception e) {
                    // No need to handle this Exception.
                }
                mSyncSuccessTable.put(accountName, true);
                setupInitialView();
            }
            break;
        case BAConstants.CHANGE_PIN_AUTHENTICATE_ACTIVITY_REQUEST:
            isPinOrMdnChangeRequest = true;
            // The old PIN comes from preferences, defaulting to "0000" when none is stored.
            if (resultCode == RESULT_OK) {
                String oldPin = baPreferences.getString("BA_PIN", "0000");
                // data is read without a null check, so an OK result from the authenticate screen
                // must carry BA_PIN.
                final String newPin = data.getStringExtra("BA_PIN");
                changePinTask = new BAMainChangePinTask(oldPin, newPin);
                changePinTask.execute();
            }
            break;

        case BAConstants.PIN_CHANGED_REQUEST:
            isPinOrMdnChangeRequest = true;
            if (resultCode == RESULT_OK) {

                // Only a failed update check or sync-now is replayed; these are the tasks
                // BAMainSyncNowBGTask sets before its service calls.
                switch (errorDisplayer.CURRENT_SERVICE_TASK) {
                case ErrorDisplayer.SYNCRONIZE_TASK:
                case ErrorDisplayer.SOFTWARE_UPDATE_CHECK_TASK:

                    // Replays the failed operation as a full sync: the busy flag and the view are
                    // set first, then a new BAMainSyncNowBGTask runs for accountName.
                    nowsyncingTV.setText(getString(R.string.baMainRecentSyncingTV));
                    boolean syncingNow = true;
                    updateActivityViewForState(syncingNow);
                    mCurrentSyncStatusTable.put(accountName, new Boolean(syncingNow));
                    new BAMainSyncNowBGTask().execute(accountName);
                    break;
                default:
                    break;
                }

            }
            break;

        case BAConstants.MDN_CHANGED_REQUEST: {
            isPinOrMdnChangeRequest = true;
            if (resultCode == RESULT_OK) {

                // After MDN is changed then navigate associated accounts in
                // action view screen
                String updatedMDNAccount = baPreferences.getString("updatedMdn", "");
                SharedPreferences.Editor prefEditor = baPreferences.edit();
                prefEditor.putBoolean("mdn_changed_for_acc:" + updatedMDNAccount, true);
                prefEditor.commit();

                // With more than one mapping, each non-native MDN in the mappings table is sent to
                // LinkedAccount to be re-linked, one activity started per such account.
                Cursor cursor = getContentResolver().query(Settings.MappingsTable.CONTENT_URI,
                        new String[] { "mdn_number" }, null, null, null);
                if (cursor.getCount() > 1) {
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        if (!BAUtility.isNativeAccount(this, cursor.getString(0))) {
                             startAssociatedAccountActivity(cursor.getString(0));
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // For the native account the new MDN becomes both accountName and the tracked
                // account. The view is rebuilt here because onResume skips rebuilding while
                // isPinOrMdnChangeRequest is true.
                if (isNativeAccount) {
                    SharedPreferences prefs = getSharedPreferences("BA_APP_PREFERENCES",
                            MODE_PRIVATE);
                    accountName = prefs.getString("updatedMdn", "");
                    prefEditor.putString("BA_TRACKED_ACCOUNT_NAME", accountName);
                    prefEditor.commit();
                    initializeView();
                }
            }
            break;
        }

        case BAConstants.SOFTWARE_UPDATE_REQUEST:// software update
            // Cancelling the update screen closes this activity when no data came back or the
            // reported status is UPDATE_MANDATORY; an optional update that is cancelled keeps it
            // open.
            if (resultCode == RESULT_CANCELED) {
                if (data == null) {
                    finish();
                } else {
                    if ((data.getExtras() != null) && (data.getExtras().containsKey("status"))) {
                        if ((data.getExtras().getInt("status") == BAConstants.UPDATE_MANDATORY)) {
                            finish();
                        }
                    }
                }
            }
            break;
        case BAConstants.LINK_EXISTING_ACCOUNT_REQUEST: {

            System.out.println("Result Code" + resultCode);

            SharedPreferences.Editor prefEditor = baPreferences.edit();

            // Cancelling the re-link of a linked account stops the setup task if it is running and
            // closes the activity; for the native account a cancel changes nothing.
            if (resultCode == RESULT_CANCELED && (!isNativeAccount)) {
                if ((initialSetupTask != null) && (initialSetupTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    initialSetupTask.cancel(true);

                }
                finish();
            }

            // On success every non-native MDN in the mappings table is flagged resolved, so the
            // check in initializeView stops opening LinkedAccount for it.
            if (resultCode == RESULT_OK) {

                Cursor cursor = getContentResolver().query(Settings.MappingsTable.CONTENT_URI,
                        new String[] { "mdn_number" }, null, null, null);
                if (cursor.getCount() != 0) {

                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {

                        if (!BAUtility.isNativeAccount(this, cursor.getString(0))
                                && (resultCode == RESULT_OK)) {
                            prefEditor.putBoolean("mdn_changed_for_acc:" + cursor.getString(0),
                                    true);
                            prefEditor.commit();
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            break;
        }
        case BAConstants.ADD_ACCOUNT_REQUEST:
            // Same handling as an accepted EULA: take the returned number if present, wait, record
            // a success and set up the view.
            if (resultCode == RESULT_OK) {
                // For linked account
                if ((data != null) && (data.hasExtra("BA_MOBILE_PHONE_NUMBER"))) {
                    accountName = data.getExtras().getString("BA_MOBILE_PHONE_NUMBER");
                    setTitle(getString(R.string.app_name));
                }
                try {
                    Thread.sleep(waitForSDKtoUpdateSyncStatus);
                } catch (Exception e) {
                    // No need to handle this Exception.
                }
                mSyncSuccessTable.put(accountName, true);
                setupInitialView();
            }
            break;

        case BAConstants.BA_ACCOUNT_LIST_REQUEST:
            // Picking the account already on screen only sets isPinOrMdnChangeRequest, so onResume
            // keeps the view. Picking another resets its success flag and native flag, and
            // onResume then rebuilds because accountName changed.
            if (resultCode == RESULT_OK) {
                // For linked account
                if (((data.getExtras() != null) 
                        && (data.hasExtra("BA_MOBILE_PHONE_NUMBER")))) {
                    if (data.getExtras().getString("BA_MOBILE_PHONE_NUMBER")
                            .equals(accountName)) {
                        isPinOrMdnChangeRequest = true;
                        return;
                    } else {
                        accountName = data.getExtras().getString(
                                "BA_MOBILE_PHONE_NUMBER");
                        mSyncSuccessTable.put(accountName, false);
                        if (BAUtility.isNativeAccount(c, accountName)) {
                            isNativeAccount = true;
                        } else {
                            isNativeAccount = false;
                        }
                    }
                }
            }
            break;

        }

    }

    /**
     * Runs one more sync of accName and, if it succeeds, removes the account named by accountName
     * and starts LinkExistingAccount. The removal matches accountName, not accName.
     */
    public void RemoveAccountAfterSync(String accName) {
        removeAfterSync = true;
        syncNowBGTask = new BAMainSyncNowBGTask();
        syncNowBGTask.execute(accName);
    }

    /**
     * Collects digit and pound keys toward debugMatchString from resources and consumes them. Back
     * is consumed while accountName is marked busy, and every other key gets the default handling.
     * Example: if the match string were 12#, typing 1 then 2 keeps the buffer, while a 5 instead
     * empties it because 125 is no longer a prefix.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("event", event + "*" + event.getCharacters() + "*" + keyCode + "*" + event.getFlags()
                + "*" + event.getDisplayLabel() + "*" + event.isAltPressed() + "*"
                + event.isShiftPressed() + "*" + event.isSymPressed() + "*" + event.isTracking());

        if (((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9))
                || (keyCode == KeyEvent.KEYCODE_POUND)) {
            Log.i("event", event + "*");
            Log.i("debugString", "" + debugPanelString);
            Log.i("debugMatch", "" + debugMatchString);
            debugPanelString.append(event.getNumber());
            // The buffer is emptied after a full match, and after a key that leaves the sequence.
            if (debugPanelString.toString().equals(debugMatchString)) {
                Log.i("debugString", "" + debugPanelString);
                Intent intent = new Intent(this, DebugPanelActivity.class);
                startActivity(intent);
                debugPanelString = new StringBuffer();
            } else if (!debugMatchString.startsWith(debugPanelString.toString())) {
                debugPanelString = new StringBuffer();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentSyncStatusTable.containsKey(accountName)
                    && mCurrentSyncStatusTable.get(accountName).booleanValue()) {
                // The Back key has no effect while sync-ing is in progress
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used for identifying the callback.
     */
    private class AccountHandler implements AccountManagerCallback {

        /**
         * Callback passed to removeAccount; its result is ignored.
         */
        @Override
        public void run(AccountManagerFuture arg0) {
        }
    }

    /**
     * update the activity view with recent status from the sync engine and get
     * ready to update sync for another account if list item pressed
     * 
     */
    private class BAMainGetRecentSyncStatusTask extends AsyncTask<String, Void, BAException> {

        String accName = null;

        /**
         * Writes BA_TRACKED_ACCOUNT_NAME only when a tracked name is already stored, and then sets
         * it to the current accountName. It always returns null.
         */
        protected BAException doInBackground(String... params) {
            accName = params[0];
            BAException result = null;
            SharedPreferences baPreferences = getSharedPreferences("BA_APP_PREFERENCES",
                    MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = baPreferences.edit();
            if (baPreferences.getString("BA_TRACKED_ACCOUNT_NAME", null) != null) {
                prefEditor.putString("BA_TRACKED_ACCOUNT_NAME", accountName);
                prefEditor.commit();
            }
            return result;
        }

        /**
         * Redraws only when accName is still accountName, using that account's busy flag, or idle
         * when it has none.
         */
        protected void onPostExecute(BAException result) {
            if (accName == accountName) {
                boolean syncingNow = false;
                // if account exists
                if (mCurrentSyncStatusTable != null && mCurrentSyncStatusTable.containsKey(accName)) {
                    syncingNow = mCurrentSyncStatusTable.get(accountName).booleanValue();
                }
                updateActivityViewForState(syncingNow); // nowSyncing
            }
        }
    }

    /**
     * Runs a software-update check and then a forced sync for one account on a worker thread, with
     * a SyncProgressListener feeding the progress text. The parameters are the account name
     * followed by optional key/value strings for the configuration. A failure marks the account
     * idle and, unless the task was cancelled, shows an error whose dismissal calls
     * setWifiEnabled(false) and starts a fresh sync. A null result in onPostExecute clears the
     * busy flag and then either removes the account or refreshes status and records the success.
     */
    public class BAMainSyncNowBGTask extends AsyncTask<String, Void, BAException> {

        /**
         * The account this run syncs. Progress text and the follow-up refresh apply only while it
         * equals accountName.
         */
        String accName = null;
        boolean updateAccountName = false;

        public BAMainSyncNowBGTask() {

        }

        @Override
        public BAException doInBackground(String... params) {
            BAException bae = null;
            boolean mandatoryUpdate = false;
            try {
                accName = params[0];
                Map<String, Object> configuration = new HashMap<String, Object>();
                /*
                 * If there are more than one arguments passed to this task then these should be
                 * string key-value pairs of configuration data
                 */
                if (params.length > 1) {
                    // Example: execute("A", "k1", "v1", "k2", "v2") gives {k1=v1, k2=v2}. The
                    // accountName key is added only when no pairs are passed.
                    for (int i = 1; i < params.length; i++) {
                        configuration.put(params[i], params[++i]);
                    }
                    if (BAUtility.isNativeAccount(c, accountName)) {
                        updateAccountName = true;
                    }
                } else { // otherwise the current account name is put in the configuration
                    if (accountName != null)
                        configuration.put("accountName", accountName);
                }
                try {
                    /*
                     * check if there are updates available
                     */
                    errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.SOFTWARE_UPDATE_CHECK_TASK;
                    baSrvcMgrClntHlpr.getBASyncManager().doUpdatesCheck(configuration);
                } catch (BAException bae1) {
                    {
                        // UPDATE_REQUIRED alone is not fatal. A status above UPDATE_NOTREQUIRED
                        // opens SoftwareUpdateActivity with the status and the optional URL, and
                        // only UPDATE_MANDATORY skips the sync below. Communication errors are
                        // ignored so the sync is still tried; any other error aborts the run.
                        if (bae1.getErrorCode() == ErrorCodes.UPDATE_REQUIRED) {
                            OperationResult opRes = bae1.getOperationResult();
                            Map<String, Object> extras = opRes.getExtras();
                            if (extras != null) {
                                Integer istatus = (Integer) extras
                                        .get("failure.status");
                                if (istatus != null) {
                                    int status = istatus.intValue();
                                    if (status > BAConstants.UPDATE_NOTREQUIRED) {
                                        if (status == BAConstants.UPDATE_MANDATORY) {
                                            mandatoryUpdate = true;
                                        }
                                        Intent swUpdateIntent = new Intent(c,
                                                SoftwareUpdateActivity.class);
                                        swUpdateIntent.putExtra(
                                                "failure.status", status);
                                        if (extras
                                                .containsKey("failure.updUrl")) {
                                            String updateUrl = (String) extras
                                                    .get("failure.updUrl");
                                            swUpdateIntent.putExtra(
                                                    "failure.updUrl",
                                                    updateUrl);
                                        }
                                        // The result comes back as SOFTWARE_UPDATE_REQUEST, where
                                        // cancelling a mandatory update finishes this activity.
                                        startActivityForResult(swUpdateIntent,
                                                BAConstants.SOFTWARE_UPDATE_REQUEST);
                                    }
                                }
                            }
                        } else if (bae1.getErrorCode() != ErrorCodes.COMMUNICATION_ERROR) {
                            throw bae1;
                        }
                    }
                }
                if (!mandatoryUpdate) {
                    errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.SYNCRONIZE_TASK;
                    // Every sync started by this task is forced through this flag.
                    configuration.put("FORCEFULL_SYNC", new Boolean(true));
                    baSrvcMgrClntHlpr.getBASyncManager().initiateSyncNow(configuration,
                            new SyncProgressListener(accName));
                    errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.NO_TASK;
                }

                // setWifiEnabled(true) is called on both the success path and the failure path.
                baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);

            } catch (BAException nex) {
                bae = nex;
                mCurrentSyncStatusTable.put(accName, new Boolean(false));

                try {
                    baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A cancelled task stays silent, so a user cancel produces no error dialog.
                if (!isCancelled()) { // if not cancelled initiate the
                    // error dialog
                    final BAException e2 = nex;
                    BAMain.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Log.e(TAG, "BAMain Activity", e2);
                            idleLayout.setVisibility(View.VISIBLE);
                            syncingLayout.setVisibility(View.GONE);
                            syncCancelBT.setText(R.string.singleButtonSyncNow);
                            isNext = false;
                            errorDisplayer.showErrorDialog(e2, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface v, int arg1) {
                                    // For MDN-change, authentication, unauthorized and
                                    // invalid-account errors, the idle redraw after OK is skipped.
                                    if ((e2.getErrorCode() != ErrorCodes.MDN_CHANGED)
                                            && (e2.getErrorCode() != ErrorCodes.AUTHENTICATION_ERROR)
                                            && (e2.getErrorCode() != ErrorCodes.SYNC_UNAUTHORIZED_ERROR)
                                            && (e2.getErrorCode() != ErrorCodes.INVALID_ACCOUNT_STATE)) {

                                        updateActivityViewForState(false);
                                    }
                                    errorDisplayer.getErrorDialog().dismiss();
                                }
                            }, new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    try {

                                        baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Any dismissal, including the one the OK handler causes,
                                    // retries through onSyncNowClicked, which checks first that
                                    // the account still exists.
                                    onSyncNowClicked();
                                }
                            });
                        }
                    });
                }
            }
            return bae;
        }

        /**
         * Only a null result gets follow-up work here; a failed run has already handled its error
         * on the UI thread.
         */
        @Override
        public void onPostExecute(BAException result) {

            if (result == null) {

                mCurrentSyncStatusTable.put(accName, false);// no sync is in
                // progress anymore
                // either it is cancelled or completed
                isPinOrMdnChangeRequest = false;

                if (removeAfterSync) {
                    removeAfterSync = false;
                    AccountManager am = AccountManager.get(c);
                    Account[] baAccounts = null;
                    baAccounts = am.getAccountsByType(c.getString(R.string.account_type));
                    if (baAccounts != null) {
                        for (int i = 0; i < baAccounts.length; i++) {
                            // Removes the account on screen and opens LinkExistingAccount, whose
                            // result arrives under BA_EULA_ACCEPT_REQUEST.
                            if (accountName.equals(baAccounts[i].name)) {
                                AccountManager.get(c).removeAccount(baAccounts[i], null, null);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, c,
                                        LinkExistingAccount.class);
                                startActivityForResult(intent, BAConstants.BA_EULA_ACCEPT_REQUEST);
                            }
                        }
                    }
                } else if (!syncCancelled) {
                    if (!isCancelled()) {

                        if (!BAUtility.doesAccountExists(c, accountName)) {
                            idleLayout.setVisibility(View.VISIBLE);
                            syncingLayout.setVisibility(View.GONE);
                            showDialog(BAConstants.INVALID_ACCOUNT);
                        } else if (accName.equals(accountName)) { // if account
                            // exists
                            new BAMainGetRecentSyncStatusTask().execute(accountName);
                            // isCancelled() is already known to be false on this path, so this
                            // records true.
                            mSyncSuccessTable.put(accountName, isCancelled() ? false : true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Fetches the most recent sync status of accountName from the service behind a progress
     * dialog, then writes the time, the result and the contact counts. Nothing is written when the
     * service is not provisioned, the account is gone, the call fails or the array has fewer than
     * five entries. The dialog is dismissed in every case.
     */
    public class BAMainRecentUpdateStatusTask extends AsyncTask<String, Void, BAException> {

        ProgressDialog updateStatusTaskDlg;
        BAException result = null;
        /**
         * Indexes used: 0 is the sync time in milliseconds since the epoch, 1 the result code, 3
         * the pending contact count and 4 the total contact count.
         */
        String[] dataclassStats = null;
        // Read when the task is made: a cancel resets syncCancelled before this result arrives.
        final boolean cancelPending = syncCancelled;

        @Override
        protected void onPreExecute() {
            updateStatusTaskDlg = ProgressDialog.show(BAMain.this, "",
                    getString(R.string.updatingStatus), true, false);
            updateStatusTaskDlg.setOnKeyListener(new DialogsKeyListener());

        }

        @Override
        protected BAException doInBackground(String... arg0) {
            try {
                if ((baSrvcMgrClntHlpr.getBASyncManager().isSyncServiceProvisioned() == true)) {
                    if (BAUtility.doesAccountExists(c, accountName)) {
                        dataclassStats = baSrvcMgrClntHlpr.getBASyncManager()
                                .getMostRecentSyncOpStatus(false, accountName);
                    }
                }
            } catch (BAException bae) {
                Log.e(TAG, "BAMain Activity", bae);
                result = bae;
            }
            return result;
        }

        @Override
        public void onPostExecute(BAException result) {
            if (result == null) {
                if (dataclassStats != null) { // we have dataclass stats
                    if (dataclassStats[0] != null && dataclassStats.length >= 5) {
                        System.out.println("dataclassStats[0]  :" + dataclassStats[0]);
                        // [0] has sync time
                        Date lastSyncTime = new Date(Long.parseLong(dataclassStats[0]));
                        String lastSyncStatus;
                        // Result codes: 0 is success, 1 incomplete, 2 cancelled, and 3 or any
                        // other value is failure. A cancel that was running when the task was
                        // created overrides all of them with the pending text.
                        if (cancelPending == true) {
                            lastSyncStatus = getString(R.string.sync_status_pending);

                        } else if (dataclassStats[1].equals("0")) {
                            lastSyncStatus = getString(R.string.sync_status_success);
                        } else if (dataclassStats[1].equals("3")) {
                            lastSyncStatus = getString(R.string.sync_status_fail);
                        } else if (dataclassStats[1].equals("1")) {
                            lastSyncStatus = getString(R.string.sync_status_incomplete);
                        } else if (dataclassStats[1].equals("2")) {
                            lastSyncStatus = getString(R.string.sync_status_cancel);
                        } else {
                            lastSyncStatus = getString(R.string.sync_status_fail);
                        }

                        // The formatted time is lowercased, so PM shows as pm, and three spaces
                        // separate it from the status text.
                        mostRecentUpdateStatusTV
                                .setText(new SimpleDateFormat(MENU_DATE_FORMAT).format(lastSyncTime)
                                        .toLowerCase()
                                        + "   " + lastSyncStatus);
                        showContactCntStatus(dataclassStats);
                    }
                }
            }
            if (updateStatusTaskDlg != null) {
                updateStatusTaskDlg.dismiss();
            }
        }
    }

    /**
     * Listener class for sync progress related callbacks from the sync engine.
     */
    private class SyncProgressListener extends ISyncProgressListener.Stub {
        /**
         * The account this progress belongs to. Text is written only while it is the account on
         * screen.
         */
        String accName = null;
        int receivingItemsCount; // internal count for maintain current received
        // items (update, insert, delete) count
        int sendingItemsCount; // internal count for current sent items count

        public SyncProgressListener(String accName) {
            this.accName = accName;
        }

        /**
         * Example: after 3 items have arrived, an estimate of 10 sets itemChanges to 13, and the
         * next item shows "Receiving: 4 of 13".
         */
        public void receivedChangesEstimation(String dataclass, int changes) throws RemoteException {
            Log.d(TAG, "---------------Received Changes Estimation " + changes);
            itemChanges = receivingItemsCount + changes;
        }

        /**
         * Binder callbacks arrive off the UI thread, so the count is incremented here and the
         * TextView is updated through runOnUiThread.
         */
        public void receivingItem(String dataclass) throws RemoteException {
            receivingItemsCount++;
            Log.d(TAG, "----------------Receiving 1 item-total received=" + receivingItemsCount);
            BAMain.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (accName.equals(accountName)) {
                        nowsyncingTV.setText(getString(R.string.receiving) + ": "
                                + receivingItemsCount + " of " + itemChanges);

                    }
                }
            });
        }

        public void sendingItem(String dataclass) throws RemoteException {
            sendingItemsCount++;
            Log.d(TAG, "------------sending 1 item-total sent=" + sendingItemsCount);
            BAMain.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (accName.equals(accountName)) {
                        nowsyncingTV.setText(getString(R.string.sending) + ": " + sendingItemsCount);

                    }
                }
            });
        }

        /**
         * Only logged; the state value changes nothing on screen.
         */
        public void stateChanged(int state) throws RemoteException {
            Log.d(TAG, "--------SyncProgressListener: stateChanged() Method invoked, new state="
                    + state);
        }
    }

    /**
     * Binds and initialises the sync service in the background while a progress dialog shows, and
     * saves accountName as the tracked account. If a manager comes back and the service is
     * provisioned, it runs setupInitialView; if no manager comes back, it shows only a toast.
     */
    private class BAMainInitialSetupTask extends AsyncTask<Void, Void, BASyncManager> {

        /**
         * The constructor runs on the UI thread inside initializeView. It opens the dialog and,
         * for the native account when showPIN is set, shows the stored PIN (default 0000);
         * otherwise it hides the PIN views.
         */
        public BAMainInitialSetupTask() {
            Log.d(TAG, "BAMainInitialSetupTask");
            progDlgIST = ProgressDialog.show(BAMain.this, "",
                    getString(R.string.initiatingServices), true, false);
            progDlgIST.setOnKeyListener(new DialogsKeyListener());
            if (showPIN && BAUtility.isNativeAccount(c, accountName)) {
                newPINTVValue.setText(getSharedPreferences("BA_APP_PREFERENCES",
                        MODE_PRIVATE).getString("BA_PIN", "0000"));
                newPINTV.setVisibility(View.VISIBLE);
                newPINTVValue.setVisibility(View.VISIBLE);
            } else {
                newPINTV.setVisibility(View.GONE);
                newPINTVValue.setVisibility(View.GONE);
            }
        }

        @Override
        protected BASyncManager doInBackground(Void... params) {
            BASyncManager retVal = null;
            try {
                retVal = baSrvcMgrClntHlpr.getBASyncManager(true);
                retVal.initBASyncManager();
                // Fixed 500 ms pause after initBASyncManager, before preferences are written and
                // the service is queried.
                Thread.sleep(500);
                SharedPreferences baPreferences = getSharedPreferences("BA_APP_PREFERENCES",
                        MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = baPreferences.edit();
                prefEditor.putString("BA_TRACKED_ACCOUNT_NAME", accountName);
                prefEditor.commit();

                if ((baSrvcMgrClntHlpr.getBASyncManager().isSyncServiceProvisioned() == true)
                        && accountName != null) {
                    if (mCurrentSyncStatusTable != null
                            && mCurrentSyncStatusTable.containsKey(accountName)) {
                        boolean syncingNow = mCurrentSyncStatusTable.get(accountName)
                                .booleanValue();
                    }
                }
            } catch (BAException nex) {
                // ignored, a null result reports the failure
            } catch (Throwable bae) {
                // Other throwables are logged and handled like a BAException.
                Log.e("BAMain Activity", "BAMain Activity", bae);
            }
            // retVal is non-null whenever binding succeeded, even if a later step threw, and
            // onPostExecute decides success from that alone.
            return retVal;
        }

        @Override
        protected void onPostExecute(BASyncManager baSyncMgr) {
            // The dialog is dismissed before setupInitialView opens its own progress dialog.
            if (baSyncMgr != null) {
                if (progDlgIST != null && (progDlgIST.isShowing())) {
                    progDlgIST.dismiss();
                }

                try {
                    if ((baSrvcMgrClntHlpr.getBASyncManager().isSyncServiceProvisioned() == true)) {
                        setupInitialView();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "BAMain Activity", ex);
                    errorDisplayer.showErrorDialog(ex);
                }
            } else {
                Toast.makeText(BAMain.this, R.string.initiatingServicesFailed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adapter over parallel key and value string arrays, shown as two-line rows with bold text.
     * The row count is the key count, so the value array must be at least as long.
     * notifyDataSetChanged(String[]) swaps in new values and refreshes the rows.
     */
    public class SettingsArrayAdapter extends BaseAdapter {
        private String[] keys;
        private String[] values;

        private final LayoutInflater mInflater;

        /**
         * Constructor class for SettingsArrayAdapter
         * 
         * @param context
         * @param keys
         * @param values
         */
        public SettingsArrayAdapter(Context context, String[] keys, String[] values) {
            this.keys = keys;
            this.values = values;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TwoLineListItem item;
            // Each row uses the platform two-line layout with the app's list background; the title
            // is 20 and the value 14 in text size.
            item = (TwoLineListItem) mInflater.inflate(
                    android.R.layout.simple_list_item_2,
                    parent, false);
            item.getText1().setText(keys[position]);
            item.getText1().setPadding(0, 0, 0, 0);
            item.getText1().setTextSize(20);
            item.getText1().setTypeface(Typeface.DEFAULT_BOLD);

            item.getText2().setText(values[position]);
            item.getText2().setPadding(0, 0, 0, 0);
            item.getText2().setTextSize(14);
            item.getText2().setTypeface(Typeface.DEFAULT_BOLD);
            item.setBackgroundResource(R.drawable.list_item_bckgrd);
            return item;
        }

        @Override
        public int getCount() {
            return keys.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Replaces the value array with the one passed in, then asks the adapter to redraw its
         * rows.
         */
        public void notifyDataSetChanged(String[] values) {
            this.values = values;
            super.notifyDataSetChanged();
        }
    }

    /**
     * Applies a chosen schedule through setSyncSchedule off the UI thread, behind a progress
     * dialog. If the account is gone it shows INVALID_ACCOUNT. On failure it shows the error, puts
     * the rule read before the attempt back on the settings object, and retries the same schedule
     * when the error is dismissed. A non-null result updates the first settings row and the
     * next-update label.
     */
    private class BAMainSetScheduleTask extends AsyncTask<SyncScheduleEnum, Void, SyncScheduleEnum> {

        SyncScheduleEnum syncSchedule = null;

        /**
         * The constructor runs on the UI thread from the dialog's click handler. Setting the flag
         * keeps onResume from rebuilding the view while this flow is open.
         */
        BAMainSetScheduleTask() {
            isPinOrMdnChangeRequest = true;
            if (progDlg != null) {
                progDlg = null;
            }
            progDlg = ProgressDialog.show(BAMain.this, "", getString(R.string.baSettingSchedule),
                    true, false);
            progDlg.setCancelable(false);
            progDlg.setOnKeyListener(new DialogsKeyListener());
        }

        @Override
        public SyncScheduleEnum doInBackground(final SyncScheduleEnum... param) {
            syncSchedule = param[0];
            if (!BAUtility.doesAccountExists(c, accountName)) {
                BAMain.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showDialog(BAConstants.INVALID_ACCOUNT);

                    }
                });
                // A null result tells onPostExecute to leave the labels unchanged.
                return null;
            } else {
                final Dataclasses.DataclassSettings dataClassSettings = Dataclasses.DataclassSettings
                        .getByDataclassName(accountName, getContentResolver(), "contacts");
                // The rule is read before the change so that it can be put back on the settings
                // object if the change fails.
                final String currentRule = dataClassSettings == null ? null
                        : dataClassSettings.getSyncScheduleRule();

                 try {
                     setSyncSchedule(param[0]);
                     baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
                 } catch (final BAException bae) {
                    try {
                        baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (!isCancelled()) {
                        BAMain.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                Log.e("BAMain Activity", "BAMain Activity", bae);

                                errorDisplayer.showErrorDialog(bae, null, new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface arg0) {
                                        try {
                                           baSrvcMgrClntHlpr.getBASyncManager()
                                                    .setWifiEnabled(false);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        // The retry is a new task, which opens its own progress
                                        // dialog.
                                        new BAMainSetScheduleTask().execute(syncSchedule);
                                    }
                                });
                                if (dataClassSettings != null) {
                                    dataClassSettings.setSyncScheduleRule(currentRule);
                                }
                            }
                        });
                    }
                    return null;
                }

            }
            return param[0];
        }

        @Override
        public void onPostExecute(final SyncScheduleEnum retVal) {
            progDlg.dismiss();
            isPinOrMdnChangeRequest = false;
            if (retVal != null) {
                settingsAdapterValueListItem[0] = retVal.getDescription(); 
                settingsAdapter.notifyDataSetChanged(settingsAdapterValueListItem);
                nextUpdateStatusTV.setText(retVal.getDescription());
            }
        }

    }

    /**
     * Changes the PIN of accountName from oldPin to newPin through the service, behind a progress
     * dialog. The new PIN is saved to BA_PIN only after the service accepts it. On failure the
     * error is shown, and dismissing it retries with the same two PINs; on success a confirmation
     * dialog appears.
     */
    private class BAMainChangePinTask extends AsyncTask<Void, Void, Boolean> {
        
        final String oldPin;
        final String newPin;
        
        BAMainChangePinTask(String oldPin,String newPin) {
            if (progDlg != null) {
                progDlg = null;
            }
            isPinOrMdnChangeRequest = true;
            progDlg = ProgressDialog.show(BAMain.this, "", getString(R.string.baChangingPin), true,
                    false);
            progDlg.setCancelable(false);
            progDlg.setOnKeyListener(new DialogsKeyListener());
            this.oldPin = oldPin; 
            this.newPin = newPin;
        }

        @Override
        protected Boolean doInBackground(Void... paramss) {
            try {
                errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.CHANGE_PIN_TASK;
                baSrvcMgrClntHlpr.getBASyncManager().changePIN(oldPin, newPin, accountName);
                errorDisplayer.CURRENT_SERVICE_TASK = ErrorDisplayer.NO_TASK;
                SharedPreferences.Editor prefEditor;
                SharedPreferences baPreferences = getSharedPreferences(
                        "BA_APP_PREFERENCES", MODE_PRIVATE);
                prefEditor = baPreferences.edit();
                prefEditor.putString("BA_PIN", newPin);
                prefEditor.commit();
                baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);

            } catch (final BAException nex) {
                Log.e("BAMain Activity", "BAMain Activity", nex);

                try {
                    baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (!isCancelled()) {
                    BAMain.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Log.e("BAMain Activity", "BAMain Activity", nex);
                            if (progDlg.isShowing()) {
                                progDlg.dismiss();
                            }
                            errorDisplayer.showErrorDialog(nex, null, new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    try {
                                        baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    BAMainChangePinTask changePinTask = new BAMainChangePinTask(oldPin, newPin);
                                    changePinTask.execute();
                                }
                            });
                        }
                    });
                }
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            progDlg.dismiss();
            isPinOrMdnChangeRequest = false;
            if (result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setMessage(R.string.pinSuccess)
                        .setCancelable(false)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Closing the confirmation hides the PIN shown at start-up, if it
                                // is still visible.
                                if (newPINTV.isShown()) {
                                    newPINTV.setVisibility(View.GONE);
                                    newPINTVValue.setVisibility(View.GONE);
                                }
                            }
                        });

                builder.setOnKeyListener(new DialogsKeyListener());
                builder.create();
                builder.show();
            }
        }

    }

    /**
     * Receives operation callbacks for a sync that was already running when setupInitialView ran.
     * Only completion has an effect: after the usual delay it clears the busy flag of the account
     * currently on screen.
     */
    private class OperationObserver extends IOperationObserver.Stub {

        public void communicating(IOperation op) throws RemoteException {

            Log.d(TAG, "OperationObserver : communicating() method -  Invoked");
        }

        public void completed(IOperation op) throws RemoteException {
            Log.d(TAG, "OperationObserver : completed() method -  Invoked");
            try {
                // The delay runs on the callback thread, and only the table update is posted to
                // the UI thread.
                Thread.sleep(waitForSDKtoUpdateSyncStatus);
            } catch (Exception e) {
                // No need to handle this Exception.
            }
            // When current sync is completed or cancelled then set
            // mCurrentSyncStatusTable to false.
            BAMain.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentSyncStatusTable != null) {
                        mCurrentSyncStatusTable.put(accountName, new Boolean(false));
                    }
                }
            });
        }
    }

    /**
     * This Inner class performs the checking account task and delegates the
     * modules activites for add/restore accounts
     */
    private class CheckAndDelegateTask extends AsyncTask<Boolean, Void, BAException> {

        /**
         * True on the add-linked-account path and false on the device-account path; it is set from
         * the task parameter and reused by the retry.
         */
        boolean isAddLinkedAccount = false;
        ProgressDialog checkAccountProgDlg;
        // For turning on the screen to perform the check account process on
        // progress dialog
        PowerManager.WakeLock wl;

        /**
         * Shows the progress dialog and takes a dim-screen wake lock, which onPostExecute
         * releases.
         */
        protected void onPreExecute() {
            checkAccountProgDlg = ProgressDialog.show(c, null,
                    getString(R.string.eulaCheckAccount), true, false);
            checkAccountProgDlg.setOnKeyListener(new DialogsKeyListener());
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Screen Lock");
            wl.acquire();
        }

        public BAException doInBackground(Boolean... params) {
            BAException bae = null;
            try {

                isAddLinkedAccount = params[0];

                // Under results_0 the check result holds the device account name and a map keyed
                // by the associated account aliases.
                OperationResult checkResult = baSrvcMgrClntHlpr.getBASyncManager()
                        .checkBAAccountExists();

                if (checkResult != null) {
                    Map<String, Object> extras = checkResult.getExtras();
                    Map results = (Map<String, Object>) extras.get("results_0");

                    if (results != null) {
                        String deviceAccountName = (String) results.get("deviceAccount");

                        Map accountsTable = (Map) results.get("associatedAccountMdn");

                        Iterator iterator = accountsTable.keySet().iterator();
                        Vector accountsVector = new Vector();
                        while (iterator.hasNext()) {
                            // Only aliases of exactly 11 characters, all digits, are kept. A
                            // 10-digit alias, or one containing a dash, is dropped.
                            String accountAlais = iterator.next().toString();
                            // Check if alaias string is invalid or valid
                            if ((accountAlais != null) && (accountAlais.length() == 11)
                                    && (BAUtility.containsOnlyNumbers(accountAlais))) {
                                accountsVector.addElement(accountAlais);
                            }
                        }
                        System.out.println(" account Vector :: " + accountsVector);

                        if (isAddLinkedAccount) {

                            if (accountsVector != null) {
                                boolean isRestoreLinkedAcc = false;
                                String accName = null;
                                // Linked path: the last alias that is neither the device account
                                // nor already on this device is offered for restore. If there is
                                // none, the add-account options screen opens instead.
                                for (int i = 0; i < accountsVector.size(); i++) {

                                    if ((deviceAccountName != null)
                                            && !deviceAccountName.equals((String) accountsVector
                                                    .elementAt(i))
                                            && !BAUtility.doesAccountExists(c, (String) accountsVector
                                                    .elementAt(i))) {

                                        accName = (String) accountsVector.elementAt(i);

                                        isRestoreLinkedAcc = true;
                                    }
                                }

                                if (isRestoreLinkedAcc) {
                                    // Start the restore account
                                    Intent restoreLinkIntent = new Intent(c, LinkedAccount.class);
                                    restoreLinkIntent.putExtra("sent_MDN", accName);
                                    // Every branch reports back under ADD_ACCOUNT_REQUEST. On OK
                                    // that request records the returned account as synced and sets
                                    // up the view.
                                    startActivityForResult(restoreLinkIntent,
                                            BAConstants.ADD_ACCOUNT_REQUEST);
                                } else {
                                    // Start the Accounts Exist Screen
                                    Intent newAccountexistIntent = new Intent(c, AddAccountOptionsScreen.class);
                                    newAccountexistIntent.putExtra("newAccountExist", true);
                                    startActivityForResult(newAccountexistIntent,
                                            BAConstants.ADD_ACCOUNT_REQUEST);

                                }
                            }

                        } else {

                            if (accountsVector != null) {

                                boolean isRestoreTabletAcc = false;
                                String accName = null;
                                for (int i = 0; i < accountsVector.size(); i++) {

                                    // Device path: if the device account is among the aliases but
                                    // not on this device, it is restored; otherwise the
                                    // new-account screen opens.
                                    if ((deviceAccountName != null)
                                            && (deviceAccountName.equals((String) accountsVector
                                                    .elementAt(i)))
                                            && !BAUtility.doesAccountExists(c, deviceAccountName)) {

                                        accName = deviceAccountName;
                                        isRestoreTabletAcc = true;
                                    }
                                }

                                if (isRestoreTabletAcc) {
                                    // Start the restore account for the given
                                    // account in Sent MDN
                                    Intent restoreLinkIntent = new Intent(c, RestoreAccount.class);
                                    restoreLinkIntent.putExtra("sent_MDN", accName);
                                    startActivityForResult(restoreLinkIntent,
                                            BAConstants.ADD_ACCOUNT_REQUEST);
                                } else {
                                    // Start the new Account Screen
                                    startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                            Uri.EMPTY, c, NewAccount.class),
                                            BAConstants.ADD_ACCOUNT_REQUEST);

                                }

                            }
                        }
                    }
                }
            } catch (final BAException nex) {
                bae = nex;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (checkAccountProgDlg != null && checkAccountProgDlg.isShowing()) {
                            checkAccountProgDlg.dismiss();
                        }
                        try {
                            baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(true);
                        } catch (BAException e) {
                            e.printStackTrace();
                        }
                        // When the server has no such account, account creation starts: the
                        // options screen for a linked account, or NewAccount with ReuseAccounts
                        // otherwise. Other errors are shown, and the check runs again after
                        // setWifiEnabled(false) when the error is dismissed.
                        if (nex.getErrorCode() == WSGErrorCodes.ACCOUNT_NOT_EXISTS) {

                            if (isAddLinkedAccount) {

                                // Start the Accounts Exist Screen
                                Intent newAccountexistIntent = new Intent(c,
                                        AddAccountOptionsScreen.class);
                                newAccountexistIntent.putExtra("newAccountExist", true);
                                startActivityForResult(newAccountexistIntent,
                                        BAConstants.ADD_ACCOUNT_REQUEST);

                            } else {
                                // Start the newAccount Screen
                                Intent newAccountIntent = new Intent(c, NewAccount.class);
                                newAccountIntent.putExtra("ReuseAccounts", true);
                                startActivityForResult(newAccountIntent,
                                        BAConstants.ADD_ACCOUNT_REQUEST);
                            }

                        } else {
                            // show the error and retry the check when it is dismissed
                            errorDisplayer.showErrorDialog(nex, null, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    try {
                                        baSrvcMgrClntHlpr.getBASyncManager().setWifiEnabled(false);
                                    } catch (BAException e) {
                                        e.printStackTrace();
                                    }
                                    new CheckAndDelegateTask().execute(isAddLinkedAccount);
                                }
                            });

                        }
                    }

                });

            }
            return bae;
        }

        protected void onPostExecute(BAException bae) {
            if (checkAccountProgDlg != null && checkAccountProgDlg.isShowing()) {
                checkAccountProgDlg.dismiss();
            }
            // The lock is released only if it is still held.
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }
    
    /**
     * This method starts the activity for the Associated accounts with the given MDN.
     * 
     * @param acountMDN
     *            MDN account
     */
    public void startAssociatedAccountActivity(String acountMDN) {
        // Prefills the MDN and asks LinkedAccount to resolve an MDN change. The outcome is handled
        // under LINK_EXISTING_ACCOUNT_REQUEST.
        Intent linkAccountIntent = new Intent(this, LinkedAccount.class);
        linkAccountIntent.putExtra("PREFILL_MDN", acountMDN);
        linkAccountIntent.putExtra("resolveMDNChange", Boolean.TRUE);
        startActivityForResult(linkAccountIntent, BAConstants.LINK_EXISTING_ACCOUNT_REQUEST);
    }

    /**
     * Handles a configuration change without recreating the activity. It reloads the layout, marks
     * the activity as already shown, and rebuilds every view, which then read service state
     * directly instead of starting BAMainInitialSetupTask.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("orientation chnaged", "config changed");
        setContentView(R.layout.ba_main);
        isShowingActivity = false;
        initializeView();
    }

    /**
     * Adds all four items. onPrepareOptionsMenu clears and rebuilds them before each display, so
     * the set shown is decided there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The item ids are the cases handled in onOptionsItemSelected.
        MenuItem item1 = menu.add(0, BAConstants.ACCOUNTS_MENU_OPTION, 0, R.string.accounts_menu_option);
        item1.setIcon(R.drawable.accounts_menu_icon);

        MenuItem item2 = menu.add(0, BAConstants.SCHEDULE_MENU_OPTION, 0, R.string.schedule_menu_option);
        item2.setIcon(R.drawable.accounts_menu_icon);

        MenuItem item3 = menu.add(0, BAConstants.CHANGEPIN_MENU_OPTION, 0, R.string.changepin_menu_option);
        item3.setIcon(R.drawable.accounts_menu_icon);

        menu.add(0, BAConstants.ABOUT_MENU_OPTION, 0, R.string.about_menu_option).setIcon(
                android.R.drawable.ic_menu_info_details);

        return true;
    }

    /**
     * Rebuilds the menu each time it opens. Accounts appears only when more than one account
     * exists, and Change PIN only for the native account; Schedule and About always appear.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        // present only if there is more than one account
        if (accountName != null && BAUtility.getAccountsCount(c) > 1) {
            MenuItem item = menu.add(0, BAConstants.ACCOUNTS_MENU_OPTION, 0, R.string.accounts_menu_option);
            item.setIcon(R.drawable.accounts_menu_icon);
        }

        MenuItem item2;
        item2 = menu.add(0, BAConstants.SCHEDULE_MENU_OPTION, 0, R.string.schedule_menu_option);
        item2.setIcon(R.drawable.accounts_menu_icon);

        if (accountName != null && BAUtility.isNativeAccount(c, accountName)) {
            MenuItem item3;
            item3 = menu.add(0, BAConstants.CHANGEPIN_MENU_OPTION, 0, R.string.changepin_menu_option);
            item3.setIcon(R.drawable.accounts_menu_icon);
        }

        menu.add(0, BAConstants.ABOUT_MENU_OPTION, 0, R.string.about_menu_option).setIcon(
                android.R.drawable.ic_menu_info_details);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu choices, and reports every item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent;
        switch (item.getItemId()) {

        case BAConstants.ACCOUNTS_MENU_OPTION:
            /* Accounts option */
            isPinOrMdnChangeRequest = false;
            final AccountManager am = AccountManager.get(getApplicationContext());
            Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));
            if (baAccounts != null && baAccounts.length > 1) {
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, c,
                        BAAccountsListScreen.class), BAConstants.BA_ACCOUNT_LIST_REQUEST);
            }
            break;

        case BAConstants.SCHEDULE_MENU_OPTION:
            /* Schedule option */
            if (BAUtility.doesAccountExists(c, accountName)) {
                showDialog(BAConstants.SELECT_SYNC_SCHEDULE_DLG_ID);
            }
            break;

        case BAConstants.CHANGEPIN_MENU_OPTION:
            // A native account goes to PIN authentication. A single non-native account with no
            // native account on the device starts the device-account check instead. An account
            // that is missing shows INVALID_ACCOUNT.
            if (BAUtility.isNativeAccount(c, accountName)) {
                startActivityForResult(new Intent(this, ChangePinAuthenticate.class),
                        BAConstants.CHANGE_PIN_AUTHENTICATE_ACTIVITY_REQUEST);
            } else if ((BAUtility.getAccountsCount(c) == 1)
                    && !(BAUtility.doesNativeAccountExists(c))
                    && BAUtility.doesAccountExists(c, accountName)) {

                CheckAndDelegateTask checkAndDelegateTask = new CheckAndDelegateTask();
                checkAndDelegateTask.execute(false);

            } else if (!BAUtility.doesAccountExists(c, accountName)) {
                showDialog(BAConstants.INVALID_ACCOUNT);
            }
            break;

        case BAConstants.ABOUT_MENU_OPTION:
            // Returning from About keeps the current view, because onResume skips the rebuild.
            isPinOrMdnChangeRequest = true;
            intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, c, AboutBAApp.class);
            startActivity(intent);
            break;

        }

        return true;

    }

    /**
     * Feeds each touch-down position to checkDebugMode and, on a full match, opens the debug panel
     * in a new task. The event is always passed on to normal dispatch as well.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if ((ev.getAction() == MotionEvent.ACTION_DOWN)
                && checkDebugMode(ev.getX(), ev.getY())) {
            /* open the debug panel activity */
            Intent actintent = new Intent(c, DebugPanelActivity.class);
            actintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(actintent);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Appends the quadrant digit of a tap and returns true when the taps so far equal DEBUG_CODE.
     * A tap that breaks the prefix clears the sequence, and so does a full match. Example on a
     * 480×800 screen: the halves are 240 and 400, so a tap at (300, 100) adds 2 and a tap at (100,
     * 500) adds 3.
     */
    private boolean checkDebugMode(float x, float y) {
        boolean retVal = false;

        if ((x < (screenWidth >> 1)) && (y < (screenHeight >> 1))) {
            /* first quadrant tap */
            debugString = debugString + "1";
        } else if ((x >= (screenWidth >> 1)) && (y < (screenHeight >> 1))) {
            /* second quadrant tap */
            debugString = debugString + "2";
        } else if ((x < (screenWidth >> 1)) && (y >= (screenHeight >> 1))) {
            /* third quadrant tap */
            debugString = debugString + "3";
        } else if ((x >= (screenWidth >> 1)) && (y >= (screenHeight >> 1))) {
            /* fourth quadrant tap */
            debugString = debugString + "4";
        }

        // Compares against the prefix of DEBUG_CODE with the same length. debugString never grows
        // beyond that length, because a mismatch or a full match resets it first.
        if (!(debugString.equals(DEBUG_CODE.substring(0, debugString.length())))) {
            /* wrong sequence, nullify the debug string to start over again. */
            debugString = "";
        } else {
            if (DEBUG_CODE.equals(debugString)) {
                debugString = "";
                retVal = true;
            }
        }

        return retVal;

    }
}

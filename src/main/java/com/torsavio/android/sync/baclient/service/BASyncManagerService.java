/*
 * Fronts a remote ISyncManager service that is bound within the same package. Each request is
 * turned into a remote IOperation that is started and joined, and its OperationResult becomes
 * either a boolean or a BAException carrying a user-facing message. Most public methods follow the
 * same order: check network conditions, bind lazily through initBASyncManager while the markable
 * reference is unmarked, call a do method on the remote, start, join, then pass the result to
 * isValidResult. The reference f1ServiceRef also serves as the monitor that the binding thread,
 * the connection callback and the background retry wait and notify on. Running sync operations are
 * kept per account name so other calls can query, observe or cancel them, and onStartCommand runs
 * broadcast-driven syncs and account resets.
 */
package com.torsavio.android.sync.baclient.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.torsavio.android.sync.baclient.BAConstants;
import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.SyncScheduleEnum;
import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.util.BALogger;
import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.motorolaflemingbaclient.R;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.rpc.ErrorCodes;
import com.torsavio.android.sync.rpc.WSGErrorCodes;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

/**
 * Public operations block the calling thread. initBASyncManager can sleep for up to two seconds,
 * and each operation returns only after join hands back the remote result. The worker thread
 * spawned in onStartCommand is the shown caller that keeps this blocking off the service's start
 * path.
 */
public class BASyncManagerService extends Service implements BASyncManager {
    /**
     * Name of the logging tag for this class
     */
    private static final String TAG = "BASyncManagerService";
    /**
     * System setting read by checkAvailableNetworkConnections. When its value equals
     * KEY_NETWORK_TYPE_WIFI, the Wi-Fi versus mobile availability check is skipped entirely and
     * every operation may proceed.
     */
    private static final String KEY_NETWORK_TYPE = "f1.network.type";
    private static final String KEY_NETWORK_TYPE_WIFI = "wifi";

    /**
     * This class provides a 'binder' to the service that is also the service implementation.
     */
    public class BASyncManagerLocalBinder extends Binder {
        /**
         * Returns the outer service object itself. A client bound in the same process therefore
         * calls BASyncManager methods directly, with no marshalling, after casting the IBinder
         * from onBind to this class.
         */
        public BASyncManager getService() {
            return BASyncManagerService.this;
        }
    }

    /**
     * Assigned once in onCreate. It is used by the sync worker thread, showNotification and
     * onDestroy. Notifications are posted and cancelled by string resource ids, so cancelling with
     * an id removes exactly the notification that showNotification posted for it.
     */
    private NotificationManager baNotificationManager;
    /**
     * One binder instance is created per service instance and returned from every onBind call, so
     * all local clients share the same service object.
     */
    private final IBinder baSyncManagerBinder = new BASyncManagerLocalBinder();

    private void debug(String logEntry) {
        BALogger.debug(getClass(), logEntry);
    }

    private void info(String message) {
        BALogger.info(getClass(), message);
    }

    private void warn(String message) {
        BALogger.warn(getClass(), message);
    }

    /**
     * A true mark means a connected remote stub is held. onServiceConnected sets the reference and
     * mark together, and onServiceDisconnected clears them to null and false. Callers test
     * isMarked before calling getReference. The same object is the monitor for wait and notifyAll
     * between the connection callback, BASyncServiceBindTask and the retrying worker in
     * onStartCommand.
     */
    private final AtomicMarkableReference<ISyncManager> f1ServiceRef =
        new AtomicMarkableReference<ISyncManager>(null, false);

    /**
     * Maps an account name to the sync IOperation currently running for it. An entry exists only
     * from just after doSynchronize returns until the finally block of initiateSyncNow.
     * isSyncOpInProgress, cancelOngoingSyncOp and setOperationObserver all depend on the presence
     * of this entry.
     */
    private Hashtable<String, IOperation> syncOperation = new Hashtable<String, IOperation>();
    private String mdn;
    /**
     * True while a BASyncServiceBindTask is running. compareAndSet in initBASyncManager lets only
     * the first caller start a bind thread, and the task sets the flag back to false once its wait
     * ends, whether or not a connection arrived.
     */
    private final AtomicBoolean syncServiceBindInProgress = new AtomicBoolean(false);

    private final ServiceConnection syncServiceConnection = new ServiceConnection() {

        // Converts the binder with Stub.asInterface, then sets the reference and mark while
        // holding f1ServiceRef's monitor and calls notifyAll. Doing so wakes a waiting
        // BASyncServiceBindTask or retrying worker at once instead of leaving it to run out its
        // timeout. Any throwable is only logged, which leaves the reference unmarked.
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            try {

                synchronized (f1ServiceRef) {
                    f1ServiceRef.set(ISyncManager.Stub.asInterface(boundService), true);
                    f1ServiceRef.notifyAll();
                }

            } catch (Throwable t) {
                Log.d(TAG, TAG, t);
            }
        }

        // Clearing the mark makes the next public operation go through initBASyncManager again
        // before it touches the remote reference. No notify is issued, because no code in this
        // class waits for a disconnect.
        public void onServiceDisconnected(ComponentName className) {
            debug("onServiceDisconnected() method -  Invoked");
            f1ServiceRef.set(null, false);
        }
    };

    /**
     * Builds an Account from the map's accountName and the app's account type string, then asks
     * ContentResolver whether automatic sync is on for the contacts authority. The public
     * initiateSyncNow uses this as a precondition, and onStartCommand uses it only for sync type
     * 2.
     */
    private boolean isSyncSettingEnabled(Map<String, Object> parameters) {

        String accountName = (String) parameters.get("accountName");
        Account list = new Account(accountName, getString(R.string.account_type));

        boolean getSyncAutomatically =
            ContentResolver.getSyncAutomatically(list, ContactsContract.AUTHORITY);
        Log.i(TAG, "********************BASMS-getSyncAutomatically Value-- =" + getSyncAutomatically);
        return getSyncAutomatically;
    }

    /**
     * Reads the secure setting "background_data" as a string, and only the exact value "0" counts
     * as off. A missing setting (null) or any other value yields true. For example, "1" gives true
     * and "0" gives false.
     */
    private boolean isBGDataAllowed() {
        String s =
            android.provider.Settings.Secure.getString(getContentResolver(), "background_data");
        boolean result = true;
        Log.i(TAG, "********************BACKGROUND_DATA Value=" + s);
        if (s != null && "0".equals(s)) {
            result = false;
            Log.i(TAG, "********************BASMS- BG data is off");
        }
        return result;
    }

    /**
     * Synchronized on the service instance. When no operation is recorded for accName, the
     * observer is dropped without error. Any exception from setObserver, including
     * RemoteException, is wrapped in a BAException.
     */
    public synchronized void setOperationObserver(IOperationObserver observer, String accName)
        throws BAException {
        try {

            if (syncOperation.containsKey(accName)) {
                syncOperation.get(accName).setObserver(observer);
            }

        } catch (Exception re) {
            throw new BAException(re);
        }
    }

    /**
     * Writes a new randomized daily rule into the account's contacts dataclass settings row, then
     * asks the remote to apply it through doApplySettings. The network check and binding run
     * before the try block, so failures there leave the stored rule untouched. A null schedule is
     * rejected with a BAException.
     */
    public void setSyncSchedule(SyncScheduleEnum newSchedule, String accName) throws BAException {
        info("setSyncSchedule()");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        Dataclasses.DataclassSettings dataClassSettings = null;
        // The previous rule is captured before any change so the BAException handler can write it
        // back. The value stays "" only when the settings lookup fails, and in that case
        // dataClassSettings is null, so nothing is restored.
        String currentRule = "";
        try {

            if (newSchedule != null) {

                ContentResolver cr = getContentResolver();
                dataClassSettings =
                    Dataclasses.DataclassSettings.getByDataclassName(accName, cr, "contacts");
                if (dataClassSettings == null) {
                    throw new BAException("No contacts settings for " + accName);
                }
                currentRule = dataClassSettings.getSyncScheduleRule();
                Log.i("Current Rule ", currentRule);
                // The base hours are 6, 12, 18 and 0 for morning, afternoon, evening and late
                // night. Any other enum value keeps the existing rule, but the row is still stored
                // and applied.
                if (newSchedule.equals(SyncScheduleEnum.EVERY_MORNING)) {
                    dataClassSettings.setSyncScheduleRule(getScheduleRule("D1", 6));
                } else if (newSchedule.equals(SyncScheduleEnum.EVERY_AFTERNOON)) {
                    dataClassSettings.setSyncScheduleRule(getScheduleRule("D1", 12));
                } else if (newSchedule.equals(SyncScheduleEnum.EVERY_EVENING)) {
                    dataClassSettings.setSyncScheduleRule(getScheduleRule("D1", 18));
                } else if (newSchedule.equals(SyncScheduleEnum.EVERY_LATENIGHT)) {
                    dataClassSettings.setSyncScheduleRule(getScheduleRule("D1", 00));
                }
                // The map sent to the remote carries only the row's URI and the account name, not
                // the rule itself. Storing the row first is therefore what puts the new rule where
                // that URI points.
                int numOfRowsUpdated = dataClassSettings.store(cr);
                debug("numOfRowsUpdated :" + numOfRowsUpdated);
                Map<String, Object> schMap = new HashMap<String, Object>();
                schMap.put("PROVIDER_URI", Dataclasses.DataclassSettings.CONTENT_URI + "/"
                    + dataClassSettings.getId());
                schMap.put("accountName", accName);
                IOperation operation = f1ServiceRef.getReference().doApplySettings(schMap);
                operation.start();
                OperationResult result = operation.join();
                // A failure code throws a BAException, which is caught below and rolled back. A
                // false return, from a null result or an unhandled code, is not acted on.
                isValidResult(result);

            } else {
                debug("New Scheduler is null ");
                throw new BAException("Sync Schedule Time should not be null");
            }
        } catch (RemoteException re) {
            throw new BAException(re);
        } catch (BAException bae) {
            // Restores the captured rule, stores it again, then rethrows the original exception so
            // the caller still sees the remote's error. For example, if rule "D1 1342" is rejected
            // with COMMUNICATION_ERROR, the row returns to its previous rule before the exception
            // propagates.
            if (null != dataClassSettings) {
                String changedRule = dataClassSettings.getSyncScheduleRule();
                Log.i("Current Rule in Exception b4 changing", changedRule);
                dataClassSettings.setSyncScheduleRule(currentRule);
                dataClassSettings.store(getContentResolver());
                currentRule = dataClassSettings.getSyncScheduleRule();
                Log.i("Current Rule in Exception after changing", currentRule);
            }
            throw bae;

        }
    }

    /**
     * Produces "HHMM" with a random offset added to baseTime, optionally preceded by prefix and a
     * space. nextInt(359) yields 0 to 358 minutes, so the hour offset is 0 to 5 and the minute is
     * 0 to 59. Example: baseTime 6 and randomMinute 125 give randomHour 2 and minute 5, which
     * becomes "0805" and then "D1 0805". Base 18 reaches at most "2358", and base 0 spans "0000"
     * to "0558".
     */
    private String getScheduleRule(String prefix, int baseTime) {

        // random offset of up to six hours after the base hour
        int randomMinute = new Random().nextInt(359);
        int randomHour = 0;

        // For 0 to 59 the branch is skipped, the hour offset stays 0 and the minute is used
        // directly. Larger values are split by integer division, for example 300 becomes 5 hours
        // and 0 minutes.
        if (randomMinute > 59) {
            randomHour = randomMinute / 60;
            randomMinute = randomMinute - randomHour * 60;
        }
        // The pattern "00" pads each part to two digits, so hour 8 becomes "08" and minute 5
        // becomes "05". The time part is therefore always four characters.
        DecimalFormat dFormat = new DecimalFormat("00");
        String scheduleRule =
            dFormat.format(baseTime + randomHour) + dFormat.format(randomMinute);
        if (prefix != null) {
            scheduleRule = prefix + " " + scheduleRule;
            Log.d(TAG, "**************  Shceduled Sync time/rule= " + scheduleRule);
        }
        return scheduleRule;
    }

    /**
     * Cancels only the operation recorded for accName, and does nothing when there is none. The
     * map entry is not removed here; initiateSyncNow's finally block removes it once join returns.
     */
    public void cancelOngoingSyncOp(String accName) throws BAException {
        info("cancelOngoingSyncOp()");
        try {
            if (syncOperation.containsKey(accName)) {
                IOperation ongoingOp = syncOperation.get(accName);
                debug("canceling Operation -  ClassName" + ongoingOp.getClass().getSimpleName());
                ongoingOp.cancel();
            }

        } catch (RemoteException re) {
            throw new BAException(re);
        }
    }

    /**
     * The caller that wins compareAndSet starts the bind thread, and callers that find a bind
     * already running start none. Every caller then sleeps one second, checks the mark, sleeps a
     * second time if needed, and throws EMSG_REMOTE_CONNECTION_FAILURE if still unmarked. The bind
     * thread keeps waiting up to 70 seconds, so a later call can succeed after this one has
     * thrown.
     */
    public void initBASyncManager() throws BAException {
        debug("initSyncManager() Method - Invoked");

        if (syncServiceBindInProgress.compareAndSet(false, true)) {

            // we'll be responsible for binding the service and trying for a certain amount of time
            // to get a connected reference.
            BASyncServiceBindTask bindTask = new BASyncServiceBindTask();
            bindTask.start();
        }
        // Interruptions of either sleep are ignored. The two one-second sleeps act as a coarse
        // poll of the mark rather than a wait on the monitor.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            // Need not worry
        }
        if (!f1ServiceRef.isMarked()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                // Need not worry
            }

            if (!f1ServiceRef.isMarked()) {
                throw new BAException(getString(R.string.EMSG_REMOTE_CONNECTION_FAILURE));
            }
        }

        System.out.println("initMethodSync ending");

    }

    /**
     * Returns true for codes 0 and 2, and false for a null result or any code other than 0, 2 and
     * 3. Code 3 always throws. restorePIN, checkPin and checkBAAccountExists treat false as "no
     * usable data", while the other callers ignore the return value.
     */
    private boolean isValidResult(OperationResult res) throws BAException {
        boolean retval = false;
        if (null == res) {
            debug("Result object is Null : now retuning false");
            return retval;
        }
        int errorCode = -1;
        String accName = null;
        switch (res.getCode()) {
            case 0:
                retval = true;
                break;

            case 2:
                retval = true;
                break;

            case 3:
                // the result data carries the error code
                errorCode = (Integer) res.getData();
                // accName is taken from the extras' "accountName" when present and stays null
                // otherwise. A null name skips the preference flag below and leaves exceptions
                // that carry an account name with null.
                Map<String, Object> extras = res.getExtras();
                if (extras != null && extras != null && extras.get("accountName") != null) {
                    accName = (String) extras.get("accountName");
                }
                switch (errorCode) {
                    case ErrorCodes.INVALID_SERVICE_STATE_ERROR:
                        throw new BAException(getString(R.string.EMSG_INVALID_SERVICE), ErrorCodes.INVALID_SERVICE_STATE_ERROR);

                    case ErrorCodes.PARAMETERS_MISSING_ERROR:
                        throw new BAException(getString(R.string.EMSG_PARAM_MISSING), ErrorCodes.PARAMETERS_MISSING_ERROR);

                    case ErrorCodes.INVALID_PARAMETERS_ERROR:
                        throw new BAException(getString(R.string.EMSG_INVALID_PARAM), ErrorCodes.INVALID_PARAMETERS_ERROR);

                    case ErrorCodes.UNSUPPORTED_DATACLASS_ERROR:
                        throw new BAException(getString(R.string.EMSG_UNSUPPORTED_DC), ErrorCodes.UNSUPPORTED_DATACLASS_ERROR);

                    case ErrorCodes.COMMUNICATION_ERROR:
                        throw new BAException(getString(R.string.EMSG_COMM_ERROR), ErrorCodes.COMMUNICATION_ERROR);

                    case ErrorCodes.AUTHENTICATION_ERROR:
                        throw new BAException(getString(R.string.EMSG_AUTH_ERROR), ErrorCodes.AUTHENTICATION_ERROR);

                    case ErrorCodes.CONFIGURATION_ERROR:
                        throw new BAException(getString(R.string.EMSG_CONFIG_ERROR), ErrorCodes.CONFIGURATION_ERROR);

                    case ErrorCodes.SERVER_BUSY_ERROR:
                        throw new BAException(getString(R.string.EMSG_SERVER_BUSY), ErrorCodes.SERVER_BUSY_ERROR);

                    case ErrorCodes.SERVER_FORBIDDEN_ERROR:
                        throw new BAException(getString(R.string.EMSG_SERVER_FORBIDDEN), ErrorCodes.SERVER_FORBIDDEN_ERROR);

                    // Six codes share one branch. For an account that BAUtility reports as not
                    // native, IS_LINK_ACCOUNT_INVALID_STATE is committed as true in
                    // BA_APP_PREFERENCES before throwing. The exception keeps the original
                    // errorCode, so callers can still tell which of the six occurred. Native
                    // accounts and a null name get only the exception.
                    case ErrorCodes.INVALID_ACCOUNT_STATE:
                    case WSGErrorCodes.AUTHENTICATION_FALIED:
                    case WSGErrorCodes.AUTHORIZATION_FALIED:
                    case WSGErrorCodes.ACCOUNT_IS_DISABLED:
                    case WSGErrorCodes.ACCOUNT_IS_DEACTIVATED:
                    case WSGErrorCodes.ACCOUNT_NOT_ACTIVE:
                        if (accName != null && !BAUtility.isNativeAccount(this, accName)) {
                            SharedPreferences storedPrefs =
                                getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = storedPrefs.edit();
                            ed.putBoolean("IS_LINK_ACCOUNT_INVALID_STATE", true);
                            ed.commit();
                        }
                        throw new BAException(getString(R.string.EMSG_INVALID_ACCOUNT_ERROR),
                            errorCode);

                        // Sync unauthorized error
                    case ErrorCodes.SYNC_UNAUTHORIZED_ERROR:
                        // Sets the same preference flag as the account-state branch above, but the
                        // thrown exception also carries accName, so the caller knows which account
                        // was refused.
                        if (accName != null && !BAUtility.isNativeAccount(this, accName)) {
                            SharedPreferences storedPrefs =
                                getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = storedPrefs.edit();
                            ed.putBoolean("IS_LINK_ACCOUNT_INVALID_STATE", true);
                            ed.commit();
                        }
                        throw new BAException(getString(R.string.EMSG_SYNC_UNAUTHORIZED_ERROR),
                            ErrorCodes.SYNC_UNAUTHORIZED_ERROR, accName);

                    case ErrorCodes.DATABASE_ERROR:
                        throw new BAException(getString(R.string.EMSG_DATABASE_ERROR), ErrorCodes.DATABASE_ERROR);

                    case ErrorCodes.UPDATE_REQUIRED:
                        // UPDATE_REQUIRED and MDN_CHANGED attach the whole OperationResult to the
                        // exception. isUpdateMandatory later reads "failure.status" from that
                        // result's extras.
                        throw new BAException(getString(R.string.EMSG_UPDATE_REQUIRED), ErrorCodes.UPDATE_REQUIRED, res);

                    case ErrorCodes.MDN_CHANGED:
                        throw new BAException(getString(R.string.EMSG_MDNCHANGE), ErrorCodes.MDN_CHANGED, res);

                    case ErrorCodes.SERVER_UNAVAILABLE_ERROR:
                        // A positive RETRY_AFTER_TIME extra is appended in minutes. For example,
                        // 15 gives the message followed by " 15 min(s)". A missing extra or a
                        // value of 0 gives the plain message.
                        Map<String, Object> extras1 = res.getExtras();
                        int timeInterval = 0;
                        if (extras1 != null && extras1.containsKey("RETRY_AFTER_TIME")) {
                            timeInterval = (Integer) extras1.get("RETRY_AFTER_TIME");

                        }
                        if (timeInterval > 0) {
                            throw new BAException(getString(R.string.EMSG_SERVER_UNAVAILABLE) + " "
                                + timeInterval + " min(s)", ErrorCodes.SERVER_UNAVAILABLE_ERROR);

                        } else {

                            throw new BAException(getString(R.string.EMSG_SERVER_UNAVAILABLE), ErrorCodes.SERVER_UNAVAILABLE_ERROR);
                        }

                    case ErrorCodes.UNKNOWN_ERROR:
                        throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR), ErrorCodes.UNKNOWN_ERROR);

                    case ErrorCodes.SECURITY_ERROR:
                        throw new BAException(getString(R.string.EMSG_SECURITY_ERROR), ErrorCodes.SECURITY_ERROR);

                    case ErrorCodes.USER_NOT_ELIGIBLE:
                        throw new BAException(getString(R.string.EMSG_USER_NOT_ELIGIBLE), ErrorCodes.USER_NOT_ELIGIBLE);

                    case ErrorCodes.DEVICE_LOCKED:
                        throw new BAException(getString(R.string.EMSG_DEVICE_LOCKED), ErrorCodes.DEVICE_LOCKED);

                    case ErrorCodes.ACCOUNT_LOCKED:
                        throw new BAException(getString(R.string.EMSG_ACCOUNT_LOCKED), ErrorCodes.ACCOUNT_LOCKED);

                    case ErrorCodes.FMS_CONNECTION_FAILED:
                        throw new BAException(getString(R.string.EMSG_FMS_CONNECTION_FAILED), ErrorCodes.FMS_CONNECTION_FAILED);

                    case ErrorCodes.OPERATION_NOT_ALLOWED:
                        throw new BAException(getString(R.string.EMSG_OPERATION_NOT_ALLOWED), ErrorCodes.OPERATION_NOT_ALLOWED);

                    case ErrorCodes.OPERATION_FAILED:
                        throw new BAException(getString(R.string.EMSG_OPERATION_FAILED), ErrorCodes.OPERATION_FAILED);
                    case ErrorCodes.ACCOUNT_ALREADY_EXISTS:
                        throw new BAException(getString(R.string.EMSG_ACCOUNT_EXISTS), ErrorCodes.ACCOUNT_ALREADY_EXISTS);
                    // Both not-exists and not-found report ACCOUNT_NOT_EXISTS. The message places
                    // the account name, formatted by changeMDNtoDisplay, between two string
                    // resources.
                    case WSGErrorCodes.ACCOUNT_NOT_EXISTS:
                    case WSGErrorCodes.ACCOUNT_NOT_FOUND:
                        throw new BAException(getString(R.string.WSG_EMSG_ACCOUNT_INVALID_1)
                            + BAUtility.changeMDNtoDisplay(accName) + " "
                            + getString(R.string.WSG_EMSG_ACCOUNT_INVALID_2), WSGErrorCodes.ACCOUNT_NOT_EXISTS);
                    case ErrorCodes.DEVICE_MDN_NOT_FOUND:
                        throw new BAException(getString(R.string.EMSG_DEVICE_MDN_NOT_FOUND),
                            errorCode);
                    case ErrorCodes.PIN_FORMAT_INCORRECT:
                        throw new BAException(getString(R.string.EMSG_PIN_FORMAT), ErrorCodes.PIN_FORMAT_INCORRECT);

                    case WSGErrorCodes.INTERNAL_SERVER_ERROR:
                        throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR),
                            errorCode);

                    case WSGErrorCodes.UNPROCESSABLE_ENTITY:
                        throw new BAException(getString(R.string.WSG_EMSG_MDN_IN_USE),
                            errorCode);

                    case WSGErrorCodes.DEVICE_LINK_LIMIT_REACHED:
                        throw new BAException(getString(R.string.WSG_EMS_DEVICE_LINK_LIMIT_REACHED),
                            WSGErrorCodes.DEVICE_LINK_LIMIT_REACHED);

                    case WSGErrorCodes.DEVICE_LINK_NOT_ALLOWED:
                        throw new BAException(getString(R.string.WSG_EMS_DEVICE_LINK_NOT_ALLOWED),
                            WSGErrorCodes.DEVICE_LINK_NOT_ALLOWED);

                    case WSGErrorCodes.ENDPOINT_ID_ALREADY_EXISTS:
                        throw new BAException(
                            getString(R.string.WSG_EMS_ENDPOINT_ID_ALREADY_EXISTS), WSGErrorCodes.ENDPOINT_ID_ALREADY_EXISTS);

                    case WSGErrorCodes.UNKNOWN_ERROR:
                        throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR), WSGErrorCodes.UNKNOWN_ERROR);

                    case WSGErrorCodes.USER_NOT_FOUND:
                        throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR), WSGErrorCodes.USER_NOT_FOUND,
                            accName);

                    case WSGErrorCodes.ENDPOINT_CANT_ACCESS_RESOURCE: // EMS Error code.
                        throw new BAException(
                            getString(R.string.WSG_EMSG_ENDPOINT_CANT_ACCESS_RESOURCE), WSGErrorCodes.ENDPOINT_CANT_ACCESS_RESOURCE);

                    case WSGErrorCodes.INVALID_DEVICE_PASSWORD:
                        throw new BAException(
                            getString(R.string.WSG_EMS_INVALID_DEVICE_PASSWORD), WSGErrorCodes.INVALID_DEVICE_PASSWORD);

                    case WSGErrorCodes.PASSWORD_NOT_VALID:
                        throw new BAException(
                            getString(R.string.invalidPin), WSGErrorCodes.PASSWORD_NOT_VALID);

                    case WSGErrorCodes.TOKEN_EXPIRED:
                        throw new BAException(
                            getString(R.string.token_expired), WSGErrorCodes.TOKEN_EXPIRED);

                    case WSGErrorCodes.PASSWORD_NOT_PROVIDED:
                        throw new BAException(
                            getString(R.string.WSG_EMS_PASSWORD_NOT_PROVIDED), WSGErrorCodes.PASSWORD_NOT_PROVIDED);

                    case WSGErrorCodes.TOKEN_NOT_VALID:
                        throw new BAException(
                            getString(R.string.token_format_error), WSGErrorCodes.TOKEN_NOT_VALID);

                    case WSGErrorCodes.ACCOUNT_LOCKED:
                        throw new BAException(
                            getString(R.string.WSG_EMS_ACCOUNT_LOCKED), WSGErrorCodes.ACCOUNT_LOCKED);
                    // Codes not listed above get the generic unknown-error message but keep their
                    // own numeric code in the exception.
                    default:
                        throw new BAException(getString(R.string.EMSG_UNKNOW_ERROR),
                            errorCode);

                }

            // Result codes other than 0, 2 and 3 leave retval false without throwing.
            default:
                break;
        }

        return retval;
    }

    /**
     * The public entry refuses to sync when automatic contacts sync is off for the account,
     * throwing CONTACTS_SYNC_DISABLED. The background path in onStartCommand calls the private
     * overload directly and applies this check only for sync type 2.
     */
    public void initiateSyncNow(Map<String, Object> parameters, ISyncProgressListener listener)
        throws BAException {
        String accountName = (String) parameters.get("accountName");
        if (!isSyncSettingEnabled(parameters)) {
            throw new BAException(getString(R.string.EMSG_CONTACT_SYNC_DISABLED), ErrorCodes.CONTACTS_SYNC_DISABLED);
        }
        initiateSyncNow(parameters, listener, false);
    }

    /**
     * Records the operation under the account name so other calls can query, cancel or observe it,
     * and watches for account removal during the run. It then starts and joins the operation,
     * validates the result, and refreshes statistics. Whatever the outcome, the finally block
     * detaches the observer, removes the map entry and unregisters the account listener.
     */
    private void initiateSyncNow(Map<String, Object> parameters, ISyncProgressListener listener,
        boolean intentCheckerFlag) throws BAException {
        info("initiateSyncNow()");
        String accountName = (String) parameters.get("accountName");
        checkAvailableNetworkConnections();
        IOperation operation = null;
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }

        AccountsUpdateListener acctUpdateListener = null;
        try {
            if (parameters == null) {
                parameters = new HashMap<String, Object>();
            }
            // The default listener only counts and logs progress callbacks.
            if (listener == null) {
                listener = new SyncProgressListener();
            }
            operation = f1ServiceRef.getReference().doSynchronize(parameters, listener);
            syncOperation.put(accountName, operation);
            // Created before start, so if the app's account disappears while the sync runs,
            // onAccountsUpdated cancels this operation. Registration with immediate update also
            // checks the current account list right away.
            acctUpdateListener =
                new AccountsUpdateListener(AccountManager.get(getApplicationContext()),
                    getString(R.string.account_type), operation);
            operation.start();
            OperationResult result = operation.join();
            isValidResult(result);
            // Statistics are recalculated only after the result validated. On RemoteException, the
            // non-recalculated figures are fetched before the exception is wrapped.
            getMostRecentSyncOpStatus(true, accountName);
        } catch (RemoteException re) {
            warn(re.getMessage());
            getMostRecentSyncOpStatus(false, accountName);
            throw new BAException(re);

        } finally {
            try {
                // Clears any observer set through setOperationObserver before the entry is
                // dropped. Errors from that call are swallowed so the removal and listener cleanup
                // below still run.
                if (syncOperation.get(accountName) != null) {
                    syncOperation.get(accountName).setObserver(null);
                }
            } catch (Exception exception) {
                // ok
            }
            syncOperation.remove(accountName);
            if (acctUpdateListener != null) {
                acctUpdateListener.cancel();
            }
        }

    }

    /**
     * Sends the old PIN, new PIN and account name under the keys PIN, NEW_PIN and accountName. The
     * operation succeeds or throws through isValidResult, and nothing is returned.
     */
    public void changePIN(String oldPin, String newPin, String accName) throws BAException {
        info("changePIN()");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("PIN", oldPin);
            parameters.put("NEW_PIN", newPin);
            parameters.put("accountName", accName);
            IOperation cOperation = f1ServiceRef.getReference().doChangePin(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException re) {
            debug("changePIN() method - Exception Found " + re.getMessage());
            throw new BAException(re);
        }
    }

    /**
     * Only the PIN is sent, with no account name, so the operation applies to whatever the remote
     * treats as the device's number.
     */
    public void updateNativeMDN(String pin) throws BAException {
        info("UpdateNativeMDN");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("PIN", pin);
            IOperation cOperation = f1ServiceRef.getReference().doUpdateNativeMDN(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException re) {
            debug("Update Device MDNmethod - Exception Found " + re.getMessage());
            throw new BAException(re);
        }

    }

    /**
     * Calls doRequestPin with null parameters. The PIN arrives as the result data and is cast to
     * String. Null is returned when isValidResult reports false, while failure codes throw.
     */
    public String restorePIN() throws BAException {
        info("restorePIN()");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }

        try {
            IOperation cOperation = f1ServiceRef.getReference().doRequestPin(null);
            cOperation.start();
            OperationResult result = cOperation.join();
            if (!isValidResult(result)) {
                return null;
            } else {
                String pin = (String) result.getData();
                return pin;
            }
        } catch (RemoteException re) {

            debug("restorePIN() method - Exception Found " + re.getMessage());

            throw new BAException(re);
        }
    }

    /**
     * Returns the raw result after validation so the caller can read its data and extras. A result
     * with an unhandled code is still returned.
     */
    public OperationResult createAccount(Map<String, Object> parameters) throws BAException {
        info("createAccount()");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            debug("createAccount() method -  Invoked");
            IOperation cOperation = f1ServiceRef.getReference().doProvision(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);
            return result;

        } catch (RemoteException re) {
            debug("createAccount() method - Exception Found " + re.getMessage());
            throw new BAException(re);
        }
    }

    /**
     * Same flow as createAccount but through doWsgProvision. The log text still names
     * createAccount.
     */
    public OperationResult createAssociatedAccount(Map<String, Object> parameters)
        throws BAException {
        info("createAccount()");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            debug("createAssociatedAccount() method -  Invoked");
            IOperation cOperation = f1ServiceRef.getReference().doWsgProvision(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);
            return result;

        } catch (RemoteException re) {
            debug("createAccount() method - Exception Found " + re.getMessage());
            throw new BAException(re);
        }
    }

    /**
     * Unlike most operations, this one skips the network check, then binds if needed and validates
     * as usual.
     */
    public void updateExistingAccountAssociation(Map<String, Object> parameters) throws BAException {
        info("RemoveAccount");
        debug("UpdateLinkAccount() Method invoked");

        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            IOperation cOperation = f1ServiceRef.getReference().doUpdateExistingAccountAssociation(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException e) {
            throw new BAException(e);
        }
    }

    /**
     * Synchronized on the service instance, so it is serialized with setOperationObserver,
     * getMostRecentSyncOpStatus and other calls to this method.
     */
    public synchronized void removeAccountAssociation(Map<String, Object> parameters)
        throws BAException {
        info("removeAccountAssociation");
        checkAvailableNetworkConnections();
        debug("removeAccountAssociation() Method invoked");

        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            IOperation cOperation = f1ServiceRef.getReference().doRemoveAccountAssociation(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException e) {
            throw new BAException(e);
        }
    }

    /**
     * backgroundUpdateCheck calls this with null parameters. An UPDATE_REQUIRED reply reaches the
     * caller as a BAException from isValidResult, not as a return value.
     */
    public void doUpdatesCheck(Map<String, Object> parameters) throws BAException {
        info("doUpdatesCheck()");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            debug("doUpdatesCheck() method -  Invoked");
            IOperation cOperation = f1ServiceRef.getReference().doCheckUpdates(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException re) {
            debug("doUpdatesCheck() method - Exception Found " + re.getMessage());
            throw new BAException(re);
        }
    }

    /**
     * True only while initiateSyncNow holds an entry for the account. A null name gives false.
     */
    public boolean isSyncOpInProgress(String accName) {
        info("isSyncOpInProgress()");
        boolean retVal = false;
        if (accName != null) {
            retVal = syncOperation.containsKey(accName);
        }
        return retVal;
    }

    /**
     * Returns null instead of the result when isValidResult reports false, so null means "no
     * usable answer" while failure codes still throw.
     */
    public OperationResult checkBAAccountExists() throws BAException {
        info("checkBAAccountExists()");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            debug("checkBAAccountExists() method -  Invoked");
            IOperation cOperation = f1ServiceRef.getReference().doCheckAccount(null);
            cOperation.start();
            OperationResult result = cOperation.join();
            boolean isOperationSuccess = isValidResult(result);

            if (isOperationSuccess == false) {
                result = null;
            }
            return result;

        } catch (RemoteException re) {
            debug("checkBAAccountExists() method - Exception Found " + re.getMessage());
            throw new BAException(re);
        }
    }

    /**
     * Binds by the ISyncManager interface name as the intent action, restricted to this package,
     * and BIND_AUTO_CREATE starts the target service if needed. The return value only says whether
     * the request was accepted; the connection itself arrives later in onServiceConnected.
     */
    public boolean bindSyncService() {
        info("bindSyncService()");
        debug("bindSyncService() method - Context Package Name " + this.getPackageName());

        return bindService(new Intent(ISyncManager.class.getName()).setPackage(getPackageName()), syncServiceConnection,
            Context.BIND_AUTO_CREATE);

    }

    /**
     * Call this only after a successful bindSyncService, because Android rejects unbinding a
     * connection that is not bound.
     */
    public void unbindSyncService() {
        info("unbindSyncService()");
        debug("unbindSyncService() method - Context Package Name " + this.getPackageName());

        unbindService(syncServiceConnection);
    }

    /**
     * Fetches the server PIN and compares it to pin ignoring case, so pin must not be null. A
     * match records PIN_RESTORE_AUTHORIZED as true. A null server PIN also returns true but
     * records false. Example: "ab12" against server "AB12" gives true and authorized true, while a
     * mismatch returns false and leaves the preference unchanged.
     */
    public boolean checkPin(String pin) throws BAException {
        info("checkPin()");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            IOperation cOperation = f1ServiceRef.getReference().doRequestPin(null);
            cOperation.start();
            OperationResult result = cOperation.join();
            if (isValidResult(result)) {
                String serverPin = (String) result.getData();
                if (pin.equalsIgnoreCase(serverPin) || serverPin == null) {
                    SharedPreferences storedPrefs =
                        getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = storedPrefs.edit();
                    if (serverPin == null) {
                        ed.putBoolean("PIN_RESTORE_AUTHORIZED", false);
                    } else {
                        ed.putBoolean("PIN_RESTORE_AUTHORIZED", true);
                    }
                    ed.commit();
                    return true;
                }
            }
            return false;

        } catch (RemoteException re) {
            throw new BAException(re);
        }
    }

    /**
     * The map is passed to the remote unchanged. setSyncSchedule builds such a map itself, with
     * PROVIDER_URI and accountName.
     */
    public void applySettings(Map<String, Object> schedulingMap) throws BAException {
        info("ApplySettings()");
        checkAvailableNetworkConnections();
        debug("ApplySettings() Method invoked");
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {

            IOperation cOperation = f1ServiceRef.getReference().doApplySettings(schedulingMap);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);
        } catch (RemoteException e) {
            throw new BAException(e);
        }
    }

    public void undoSettings(Map<String, Object> params) throws BAException {
        info("undoSettings()");
        checkAvailableNetworkConnections();
        debug("undoSettings() Method invoked");
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {

            IOperation cOperation = f1ServiceRef.getReference().doUndoSettings(params);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);
        } catch (RemoteException e) {
            throw new BAException(e);
        }
    }

    /**
     * Sends null parameters. Success is signalled only by the absence of a BAException.
     */
    public void resetApp() throws BAException {
        info("resetApp()");
        checkAvailableNetworkConnections();
        debug("resetApp() Method invoked");
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {

            IOperation cOperation = f1ServiceRef.getReference().doResetApp(null);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException re) {
            debug("Error " + re.getMessage());
            throw new BAException(re);
        }
    }

    public void updateApp() throws BAException {

        debug("updateApp() Method invoked");
        checkAvailableNetworkConnections();
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {

            IOperation cOperation = f1ServiceRef.getReference().doUpdateApp(null);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException re) {
            debug("Error " + re.getMessage());
            throw new BAException(re);
        }
    }

    /**
     * Reads the integer setting "app.state" from the Settings table. It returns true only when
     * that setting is present and equal to 1, and a missing setting gives false.
     */
    public boolean isSyncServiceProvisioned() {
        debug("getSyncServiceState() Method invoked");
        final Integer appState =
            Settings.SettingsTable.getIntSetting(this.getContentResolver(), "app.state");
        return (null != appState && appState == 1) ? true : false;
    }

    // ==================================================================
    // Service Life methods

    @Override
    public void onCreate() {
        // The notification manager is fetched once here. The worker thread, showNotification and
        // onDestroy all rely on it already being set.
        baNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * For ReceiverAction, work proceeds only when the SYNC_RECEIVER extra is true. The sync type
     * comes from the SYNC_TYPE extra of the nested OP_TRIGGER intent, defaulting to 0. An account
     * that already has a sync in progress is skipped. The blocking sync runs on a new thread
     * because onStartCommand runs on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        info("Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        super.onStartCommand(intent, flags, startId);

        if (intent != null && null != intent.getAction()) {
            if (intent.getAction().equalsIgnoreCase("com.torsavio.android.sync.baclient.service.ReceiverAction")) {

                Bundle extras = intent.getExtras();
                boolean syncReceiver = extras.getBoolean("SYNC_RECEIVER");
                if (syncReceiver) {
                    Intent orgIntent = (Intent) extras.getParcelable("OP_TRIGGER");
                    int syncType = orgIntent.getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0);
                    info("**** syncType= " + syncType);
                    boolean syncAllowed = true;

                    // The account name comes from the ACCOUNT_NAME extra of the delivered intent,
                    // falling back to the "retryPendingAccountName" extra when that is absent. It
                    // may end up null.
                    final String accountName =
                        intent.getExtras().getString("com.torsavio.android.sync.extra.ACCOUNT_NAME") != null
                            ? intent.getExtras().getString("com.torsavio.android.sync.extra.ACCOUNT_NAME")
                            : intent.getStringExtra("retryPendingAccountName");
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("accountName", accountName);
                    // Only type 2 is gated by the background-data and auto-sync checks. Any other
                    // type, such as the default 0, proceeds regardless of them.
                    if (syncType == 2) {
                        syncAllowed = isBGDataAllowed() && isSyncSettingEnabled(parameters);
                    }
                    if (syncAllowed && !isSyncOpInProgress(accountName)) {
                        Log.d(getClass().getName(), "-----Sync opreation fired----");
                        final Intent originalIntent = (Intent) extras.getParcelable("OP_TRIGGER");
                        Map<String, Object> params = null;
                        if (intent != null) {
                            params = new HashMap<String, Object>();
                            params.put("OP_TRIGGER", originalIntent);
                            params.put("accountName", accountName);
                        }
                        final Map<String, Object> finalMap = params;
                        // Clears earlier failure and update notifications, posts "started", runs
                        // backgroundUpdateCheck, and syncs only when no mandatory update was
                        // found. A BAException posts a failure notification linked to the account.
                        // Any other exception waits up to 2000 ms on f1ServiceRef, which
                        // onServiceConnected's notifyAll ends early, and then retries once. The
                        // finally block removes "started" in every case.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    baNotificationManager.cancel(R.string.sync_operation_failed);
                                    baNotificationManager.cancel(R.string.sw_update_mandatory);
                                    baNotificationManager.cancel(R.string.sw_update_optional);
                                    showNotification(R.string.sync_operation_started, null);
                                    boolean isMandatoryUpdate = backgroundUpdateCheck();
                                    if (!isMandatoryUpdate) {
                                        initiateSyncNow(finalMap, null, true);
                                    }
                                } catch (BAException ex) {
                                    Log.d(TAG, TAG, ex);
                                    String accName = null;
                                    if (finalMap != null) {
                                        accName = (String) finalMap.get("accountName");
                                    }
                                    showNotification(R.string.sync_operation_failed, accName);
                                } catch (Exception exe) {
                                    Log.d(TAG, TAG, exe);
                                    // wait needs the monitor, hence the synchronized block. wait
                                    // releases the monitor, which lets onServiceConnected take it
                                    // and notify.
                                    synchronized (f1ServiceRef) {
                                        long timeout = 2000;
                                        try {
                                            f1ServiceRef.wait(timeout);
                                        } catch (Exception exp) {
                                            // do nothing
                                        }
                                    }
                                    try {
                                        boolean isMandatoryUpdate = backgroundUpdateCheck();
                                        if (!isMandatoryUpdate) {
                                            initiateSyncNow(finalMap, null, true);
                                        }
                                    } catch (BAException ex) {
                                        Log.d(TAG, "after second attempt", ex);
                                        String accName = null;
                                        if (finalMap != null) {
                                            accName = (String) finalMap.get("accountName");
                                        }
                                        showNotification(R.string.sync_operation_failed, accName);
                                    } catch (Exception exep) {
                                        Log.d(TAG, "after second attempt", exep);
                                    }
                                } finally {
                                    baNotificationManager.cancel(R.string.sync_operation_started);
                                }

                            }
                        }).start();
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("com.torsavio.android.sync.baclient.service.ResetAction")) {
                System.out.println("--------BASYNC ----------------:" + intent.getAction());
                // Removes every account of the app's type. Removal is requested asynchronously,
                // and its results go to AccountHandler, which ignores them.
                AccountManager am = AccountManager.get(getApplicationContext());
                Account baAccounts[] =
                    am.getAccountsByType(getString(R.string.account_type));
                if (baAccounts != null && baAccounts.length > 0) {
                    for (int i = 0; i < baAccounts.length; i++) {
                        am.removeAccount(baAccounts[i], new AccountHandler(),
                            new Handler());
                    }
                }

            }
        }
        return START_STICKY;
    }

    /**
     * The run method ignores the future, so the outcome or failure of each removal is never
     * examined.
     */
    private class AccountHandler implements AccountManagerCallback {

        public void run(AccountManagerFuture future) {
            // Do Nothing since we just wanted to make the request.

        }

    }

    /**
     * Watches the account list for the lifetime of one sync. When no account of the app's type
     * remains, it cancels that sync and unregisters itself. Being static, it holds no reference to
     * the service.
     */
    private static class AccountsUpdateListener implements OnAccountsUpdateListener {
        private AccountManager mAcctMgr;

        private String mBaAccountType;

        /**
         * Guards against unregistering twice. cancel is synchronized, so the sync thread's finally
         * block and this listener's own callback cannot both remove it.
         */
        private boolean mRegistered;

        private IOperation mSyncOp;

        AccountsUpdateListener(AccountManager am, String acctType,
            IOperation syncOperation) {
            mAcctMgr = am;
            mBaAccountType = acctType;
            mSyncOp = syncOperation;
            // A null handler delivers callbacks on the main thread. Immediate update triggers one
            // callback with the current accounts right after registration.
            am.addOnAccountsUpdatedListener(this, null /* handler */, true /* updateImmediately */);
            mRegistered = true;
        }

        public synchronized void cancel() {
            if (mRegistered) {
                try {
                    mAcctMgr.removeOnAccountsUpdatedListener(this);
                } catch (IllegalStateException ise) {
                    // already unregistered
                }
                mRegistered = false;
            }
        }

        /**
         * One account of the matching type is enough to keep the sync running. For example, two
         * accounts of other types cause the cancel. A null array is ignored.
         */
        public void onAccountsUpdated(Account[] accounts) {
            if (accounts != null) {
                int count = accounts.length;
                String baAcctType = mBaAccountType;
                for (int i = 0; i < count; i++) {
                    final Account acct = accounts[i];
                    final String type = acct.type;
                    if (type.equals(baAcctType)) {
                        // account presence still valid, so just return
                        return;
                    }
                }
                // BA account is missing so we need to stop the ongoing sync operation.
                try {
                    Log.d(TAG,
                        "AccountsUpdateListener.onAccountsUpdated() - BA account missing. Stop ongoing sync. operation now...");
                    // A RemoteException from cancel is only logged, and the listener is still
                    // unregistered below.
                    mSyncOp.cancel();
                } catch (RemoteException ignore) {
                    // currently ignored
                    Log.d(TAG, "Unable to stop ongoing sync. operation", ignore);
                }
                cancel();
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
        baNotificationManager.cancel(R.string.basyncmanager_started);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return baSyncManagerBinder;
    }

    /**
     * Requests the bind, then waits up to 70000 ms on f1ServiceRef for the mark. The remaining
     * time is recomputed on each pass, so an early wakeup does not extend the deadline, and
     * interruptions are ignored. The flag is cleared afterwards so the next initBASyncManager can
     * start a fresh bind.
     */
    private class BASyncServiceBindTask extends Thread {
        public void run() {
            bindSyncService();
            long timeoutTm = 70000;
            final long finishTm = System.currentTimeMillis() + timeoutTm;
            synchronized (f1ServiceRef) {
                long sleepTm = 0;
                // Example: with the deadline 70000 ms away, a wakeup at 30000 ms with no mark
                // waits the remaining 40000 ms. A notify after the mark is set ends the loop at
                // the next check.
                while ((sleepTm = finishTm - System.currentTimeMillis()) > 0) {
                    if (f1ServiceRef.isMarked()) {
                        break;
                    } else {
                        System.out.println("Thread in While Loop ");
                        try {
                            f1ServiceRef.wait(sleepTm);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            syncServiceBindInProgress.set(false);
        }
    }

    /**
     * Counts receivingItem and sendingItem calls for one listener. A new instance is created for
     * each initiateSyncNow call made without a listener, so the counts start at zero each time.
     */
    private class SyncProgressListener extends ISyncProgressListener.Stub {
        private int fReceivingItemsCount;

        private int fSendingItemsCount;

        @Override
        public void receivedChangesEstimation(String name, int changesCount) throws RemoteException {
            debug("***SyncProgressListener: receivedChangesEstimation() Method invoked---------" + changesCount);
        }

        @Override
        public void receivingItem(String name) throws RemoteException {
            fReceivingItemsCount = fReceivingItemsCount + 1;
            debug("++++++++++++++Receiving 1 item--total received=" + fReceivingItemsCount);
        }

        @Override
        public void sendingItem(String name) throws RemoteException {
            fSendingItemsCount = fSendingItemsCount + 1;
            debug("+++++++++++++send 1 item-total sent=" + fSendingItemsCount);
        }

        @Override
        public void stateChanged(int newState) throws RemoteException {
            debug("SyncProgressListener: stateChanged() Method invoked, new state=" + newState);
        }

    }

    /**
     * Synchronized on the service instance, and binds if needed. A RemoteException is logged and
     * yields null. The log line reads indices 1 to 4, so a non-null array must hold at least five
     * elements.
     */
    @Override
    public synchronized String[] getMostRecentSyncOpStatus(boolean recalculate, String accName)
        throws BAException {
        info("getMostRecentSyncOpStatus(" + recalculate + ")");
        String[] returnVal = null;
        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            returnVal = f1ServiceRef.getReference().getDataclassStatistics(recalculate, accName);
        } catch (RemoteException re) {
            warn("getMostRecentSyncOpStatus" + re.getMessage());

        }
        if (returnVal != null) {
            Log.d(getClass().getName(), "=========dataclassStatistics = " + returnVal[1]
                + ", pending cnt=" + returnVal[3] + ", total=" + returnVal[2] + ", &contactsCount = " + returnVal[4]);
        }
        return returnVal;
    }

    /**
     * Uses the string resource id as the PendingIntent request code. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing pending intent with that code, so the latest account name and
     * message win. FLAG_AUTO_CANCEL removes the notification once it is tapped.
     */
    private void showNotification(int notificationType, String accName) {
        CharSequence text = getText(notificationType);

        // Set the icon, scrolling text and timestamp
        Notification notification =
            new Notification(R.drawable.icon, text, System.currentTimeMillis());

        Intent startIntent = new Intent(this, BAMain.class);
        if (accName != null) {
            startIntent.putExtra("com.torsavio.android.sync.extra.ACCOUNT_NAME", accName);
        }
        startIntent.putExtra("errorMessage", text);
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent =
            PendingIntent.getActivity(this, notificationType, startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.app_name), text,
            contentIntent);
        // Send the notification; the notification type doubles as its id so it can be cancelled later.

        baNotificationManager.notify(notificationType, notification);
    }

    /**
     * Returns true only when the check throws UPDATE_REQUIRED with mandatory status, posting the
     * mandatory notification. An optional update posts the optional notification and returns
     * false. Other BAExceptions, such as the Wi-Fi refusal, and any other exception also return
     * false, so the sync proceeds.
     */
    public boolean backgroundUpdateCheck() {
        boolean isMandatory = false;
        try {
            doUpdatesCheck(null);
        } catch (BAException ue) {
            if (ue.getErrorCode() == ErrorCodes.UPDATE_REQUIRED) {
                // show notification here.
                if (isUpdateMandatory(ue)) {
                    isMandatory = true;
                    showNotification(R.string.sw_update_mandatory, null);
                } else {
                    showNotification(R.string.sw_update_optional, null);
                }
            }
        } catch (Exception exe) {
            // Need not worry

        }
        return isMandatory;
    }

    /**
     * No network check is made before asking the remote to remove the account. Binding and
     * validation are the same as in other operations.
     */
    public void removeAccount(Map<String, Object> parameters) throws BAException {
        info("RemoveAccount");
        debug("RemoveAccount() Method invoked");

        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {

            IOperation cOperation = f1ServiceRef.getReference().doRemoveAccount(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();

            isValidResult(result);

        } catch (RemoteException e) {

            throw new BAException(e);
        }
    }

    /**
     * Depends on the OperationResult attached to the exception, which isValidResult supplies for
     * UPDATE_REQUIRED. Missing extras or a missing "failure.status" give false.
     */
    private boolean isUpdateMandatory(BAException bae) {
        OperationResult opRes = bae.getOperationResult();
        Map<String, Object> extras = opRes.getExtras();
        if (extras != null) {
            Integer istatus = (Integer) extras.get("failure.status");
            if (istatus != null && istatus.intValue() == BAConstants.UPDATE_MANDATORY) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getWifiEnabled() {
        return checkForWifi;
    }

    /**
     * Being static, the flag is shared by every instance of this service in the process and
     * survives recreation of the service while the process lives. It defaults to true, which
     * enables the Wi-Fi-only refusal.
     */
    private static boolean checkForWifi = true;

    public void setWifiEnabled(boolean checkWifi) {
        checkForWifi = checkWifi;
    }

    /**
     * When f1.network.type is "wifi", the check passes. Otherwise it throws WIFI_IS_ENABLED only
     * when Wi-Fi is available, mobile is missing or unavailable, checkForWifi is true, and
     * WIFI_DONT_SHOW_MESSAGE_AGAIN is false. Example: Wi-Fi on, no mobile network and default
     * preferences throws; with mobile available it passes.
     */
    private void checkAvailableNetworkConnections() throws BAException {
        if (KEY_NETWORK_TYPE_WIFI.equals(android.provider.Settings.System.getString(getContentResolver(),
            KEY_NETWORK_TYPE))) {
            System.out.println("go on ---Wifi");
        } else {
            ConnectivityManager connMgr =
                (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwrkInfo =
                connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwrkInfo =
                connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            SharedPreferences storedPrefs = getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
            // showWifiDialog holds the WIFI_DONT_SHOW_MESSAGE_AGAIN preference, and a true value
            // suppresses the exception.
            boolean showWifiDialog = storedPrefs.getBoolean("WIFI_DONT_SHOW_MESSAGE_AGAIN", false);
            Log.i(TAG, "********************BASMS-checkAvailableNetworkConnections, wifi="
                + wifiNetwrkInfo.isAvailable() + ", xx=" + (mobileNetwrkInfo != null && mobileNetwrkInfo.isAvailable()));
            if (wifiNetwrkInfo.isAvailable() && (mobileNetwrkInfo == null || !mobileNetwrkInfo.isAvailable())) {
                if (getWifiEnabled() && !showWifiDialog) {
                    throw new BAException(getString(R.string.EMSG_WIFI_IS_ON_ERROR), ErrorCodes.WIFI_IS_ENABLED);
                }
            }
        }
    }

    /**
     * The result is only validated and nothing is returned, so the caller learns success or a
     * BAException.
     */
    public void createAssociateAccountToken(Map<String, Object> parameters) throws BAException {
        info("createAssociateAccountToken");
        checkAvailableNetworkConnections();
        debug("createAssociateAccountToken() Method invoked");

        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            IOperation cOperation =
                f1ServiceRef.getReference().doCreateAssociateAccountToken(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException e) {
            throw new BAException(e);
        }
    }

    public void modifyEndpointProperties(Map<String, Object> parameters) throws BAException {
        info("createAssociateAccountToken");
        checkAvailableNetworkConnections();
        debug("createAssociateAccountToken() Method invoked");

        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {
            IOperation cOperation = f1ServiceRef.getReference().doModifyAttribues(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException e) {
            throw new BAException(e);
        }
    }

    /**
     * The retrieved properties are not returned, so this method reports only success or failure.
     */
    public void retrieveEndpointProperties(Map<String, Object> parameters) throws BAException {
        info("createAssociateAccountToken");
        checkAvailableNetworkConnections();
        debug("createAssociateAccountToken() Method invoked");

        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }
        try {

            IOperation cOperation = f1ServiceRef.getReference().doRetrieveAttribues(parameters);
            cOperation.start();
            OperationResult result = cOperation.join();
            isValidResult(result);

        } catch (RemoteException e) {
            throw new BAException(e);
        }
    }

    /**
     * Calls the remote directly with no IOperation, no result validation and no network check, and
     * returns the remote's string unchanged.
     */
    public String generatePIN() throws BAException {
        info("generatePIN()");

        if (!f1ServiceRef.isMarked()) {
            initBASyncManager();
        }

        try {
            return f1ServiceRef.getReference().doGeneratePIN();
        } catch (RemoteException re) {

            debug("generatePIN() method - Exception Found " + re.getMessage());

            throw new BAException(re);
        }
    }

}

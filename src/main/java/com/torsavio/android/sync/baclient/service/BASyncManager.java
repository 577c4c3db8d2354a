/*
 * Contract between the screens and the backup service. Calls that can fail throw BAException,
 * whose code, text and optional OperationResult or account name describe the failure; the
 * remaining four methods answer status and Wi-Fi queries directly.
 */
package com.torsavio.android.sync.baclient.service;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.SyncScheduleEnum;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;

import java.util.Map;

/**
 * What the screens ask of the backup service; BASyncManagerService implements it and
 * BASyncManagerClientHelper hands it out.
 */
public interface BASyncManager {

    void initBASyncManager() throws BAException;

    /**
     * Calls taking accName act on that one account; the others act on the service as a whole or
     * take their inputs from the parameter map.
     */
    void setOperationObserver(IOperationObserver observer, String accName) throws BAException;

    void setSyncSchedule(SyncScheduleEnum newSchedule, String accName) throws BAException;

    void cancelOngoingSyncOp(String accName) throws BAException;

    void initiateSyncNow(Map<String, Object> parameters, ISyncProgressListener listener)
        throws BAException;

    void changePIN(String oldPin, String newPin, String accName) throws BAException;

    void updateNativeMDN(String pin) throws BAException;

    String restorePIN() throws BAException;

    boolean checkPin(String pin) throws BAException;

    /**
     * The create and exists calls return an OperationResult on success as well, rather than
     * reporting only through exceptions.
     */
    OperationResult createAccount(Map<String, Object> parameters) throws BAException;

    OperationResult createAssociatedAccount(Map<String, Object> parameters) throws BAException;

    void updateExistingAccountAssociation(Map<String, Object> parameters) throws BAException;

    void createAssociateAccountToken(Map<String, Object> parameters) throws BAException;

    void doUpdatesCheck(Map<String, Object> parameters) throws BAException;

    OperationResult checkBAAccountExists() throws BAException;

    void applySettings(Map<String, Object> schedulingMap) throws BAException;

    void resetApp() throws BAException;

    String generatePIN() throws BAException;

    /**
     * With recalculate false the caller asks for the status without having it worked out again.
     */
    String[] getMostRecentSyncOpStatus(boolean recalculate, String accName) throws BAException;

    /**
     * These four declare no checked exception, so callers need no BAException handling for them.
     */
    boolean isSyncOpInProgress(String accName);

    boolean isSyncServiceProvisioned();

    void setWifiEnabled(boolean checkWifi);

    boolean getWifiEnabled();
}

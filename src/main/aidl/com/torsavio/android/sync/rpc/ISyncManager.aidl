package com.torsavio.android.sync.rpc;

import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncProgressListener;

/**
 * The sync service. Each do* method returns an operation that runs once it is started.
 */
interface ISyncManager {
    IOperation doSynchronize(in Map params, ISyncProgressListener listener);
    IOperation doChangePin(in Map params);
    IOperation doUpdateNativeMDN(in Map params);
    IOperation doRequestPin(in Map params);
    IOperation doProvision(in Map params);
    IOperation doWsgProvision(in Map params);
    IOperation doUpdateExistingAccountAssociation(in Map params);
    IOperation doRemoveAccountAssociation(in Map params);
    IOperation doCheckUpdates(in Map params);
    IOperation doCheckAccount(in Map params);
    IOperation doApplySettings(in Map params);
    IOperation doUndoSettings(in Map params);
    IOperation doResetApp(in Map params);
    IOperation doUpdateApp(in Map params);
    IOperation doRemoveAccount(in Map params);
    IOperation doCreateAssociateAccountToken(in Map params);
    IOperation doModifyAttribues(in Map params);
    IOperation doRetrieveAttribues(in Map params);
    String[] getDataclassStatistics(boolean recalculate, String accountName);
    String doGeneratePIN();
}

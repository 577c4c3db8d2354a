package com.torsavio.android.sync.rpc;

import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.OperationResult;

/**
 * One operation of the sync service. States: 0 new, 1 waiting, 2 running, 3 cancel pending,
 * 4 done.
 */
interface IOperation {
    OperationResult getResult();
    int getState();
    OperationResult join();
    void cancel();
    void start();
    void setObserver(IOperationObserver observer);
}

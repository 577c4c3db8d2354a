package com.torsavio.android.sync.rpc;

interface ISyncProgressListener {
    void receivedChangesEstimation(String dataclass, int changes);
    void receivingItem(String dataclass);
    void sendingItem(String dataclass);
    void stateChanged(int state);
}

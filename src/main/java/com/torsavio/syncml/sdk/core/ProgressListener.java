package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;

/**
 * Told the progress of a sync by ClientCore. Any callback may throw
 * OperationCancelledException; the sync then stops and ends with code 1 (cancelled).
 * The contextName is the local name of the dataclass ("contacts"), a change is a modification
 * code (1 add, 2 replace, 4 delete).
 */
public interface ProgressListener {

    /**
     * A message is about to be sent to the server.
     */
    public void communicating() throws OperationCancelledException;

    /**
     * The server's reply announced this many changes for the client.
     */
    public void receivedChangesEstimation(String contextName, int totalChanges, int adds, int deletes, int moves, int replaces) throws OperationCancelledException;

    /**
     * A change from the server was applied to the local item luid.
     */
    public void receivingItem(String contextName, String luid, int change) throws OperationCancelledException;

    /**
     * The local item luid is put into the message to the server.
     */
    public void sendingItem(String contextName, String luid, int change) throws OperationCancelledException;

    /**
     * @param progress the phase the sync entered: 1 reading local changes, 2 exchanging with the
     *            server, 3 applying the server's changes, 4 done
     */
    public void stateChanged(int progress) throws OperationCancelledException;
}

/*
 * Contract of a sync engine: attach a progress listener, then call synchronize with an account
 * name to get a SyncResult.
 */
package com.torsavio.syncml.sdk.core;

/**
 * Runs a sync session of the dataclasses in its SyncSettings.
 */
public interface ClientCore {

    public void setProgressListener(ProgressListener listener);

    /**
     * @return how the sync ended; failures are reported here, not thrown
     */
    public SyncResult synchronize(String accountName);
}

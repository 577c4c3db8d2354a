/*
 * A single polling callback through which a waiting caller can be asked to stop.
 */
package com.torsavio.syncml.sdk.am;

/**
 * Polled by long-running work; true asks that work to stop with an OperationCancelledException.
 */
public interface InterruptRequestor {

    public boolean isInterruptRequested();
}

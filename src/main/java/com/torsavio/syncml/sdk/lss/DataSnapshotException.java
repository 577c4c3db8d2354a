/*
 * Reports a snapshot that could not be read or written, optionally with the underlying cause, as
 * an F1Exception like the other sync failures.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A data snapshot (the checksums of the items at the last sync) could not be read or written.
 */
public class DataSnapshotException extends F1Exception {

    public DataSnapshotException(String message) {
        super(message);
    }

    public DataSnapshotException(String message, Throwable cause) {
        super(message, cause);
    }
}

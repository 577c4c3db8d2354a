/*
 * Timeout exception whose constructor always passes no cause and fixes the detail at 1.
 */
package com.torsavio.syncml.sdk.transport;

/**
 * The server did not answer within the connection timeout. Counts as a network loss (detail 1).
 */
public class ConnectionTimeoutException extends TransportException {

    public ConnectionTimeoutException(String message) {
        super(message, null, 1);
    }
}

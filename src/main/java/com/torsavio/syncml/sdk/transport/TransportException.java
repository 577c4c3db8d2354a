/*
 * Exception for a failed exchange with a server, carrying an optional cause and, through the
 * second constructor, an int detail handed to F1Exception.
 */
package com.torsavio.syncml.sdk.transport;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A failed exchange with a server. Detail 1 means the connection failed or was lost; the WSG
 * client also carries a WSG error code as the detail (see WsgTransaction).
 */
public class TransportException extends F1Exception {

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(String message, Throwable cause, int detail) {
        super(message, cause, detail);
    }
}

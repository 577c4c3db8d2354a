/*
 * Marks a cancelled operation with a fixed message and detail code 0.
 */
package com.torsavio.syncml.sdk;

/**
 * Thrown when the user, or the InterruptRequestor polled by a network request, cancels an
 * operation.
 */
public class OperationCancelledException extends F1Exception {

    public OperationCancelledException() {
        super("Operation cancelled");
    }
}

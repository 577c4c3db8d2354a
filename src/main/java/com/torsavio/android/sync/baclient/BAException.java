/*
 * Every constructor fixes an error code and a text. The three-argument forms chain to the
 * (message, code) one and add one detail, leaving the other detail null.
 */
package com.torsavio.android.sync.baclient;

import com.torsavio.android.sync.rpc.OperationResult;

/**
 * A failure reported to the screens: an error code (the codes of the sync service, or 11 for
 * an unknown error), its text, and for some codes the operation result or the account name.
 */
public class BAException extends Exception {

    private static final int UNKNOWN_ERROR = 11;

    private int fErrorCode;
    private String fErrorMessage;
    private OperationResult fOperationResult;
    private String fAccountName;

    public BAException(Throwable cause) {
        super(cause);
        fErrorCode = UNKNOWN_ERROR;
        // For a cause-only exception getMessage() is the cause's toString(), or null when the
        // cause is null, and that becomes the error text.
        fErrorMessage = getMessage();
    }

    public BAException(String message) {
        this(message, UNKNOWN_ERROR);
    }

    public BAException(String message, int errorCode) {
        super(message);
        fErrorCode = errorCode;
        fErrorMessage = message;
    }

    public BAException(String message, int errorCode, OperationResult operationResult) {
        this(message, errorCode);
        fOperationResult = operationResult;
    }

    public BAException(String message, int errorCode, String accountName) {
        this(message, errorCode);
        fAccountName = accountName;
    }

    public int getErrorCode() {
        return fErrorCode;
    }

    public String getErrorMessage() {
        return fErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        // Changes only what getErrorMessage returns; getMessage() keeps the text given at
        // construction.
        fErrorMessage = errorMessage;
    }

    public OperationResult getOperationResult() {
        return fOperationResult;
    }

    public String getAccountName() {
        return fAccountName;
    }
}

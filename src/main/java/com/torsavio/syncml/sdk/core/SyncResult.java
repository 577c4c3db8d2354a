/*
 * Holds how one sync ended: the result code, the URL the session ended at and the exception behind
 * a failure or cancel. The values are set only in the constructor and are read through the
 * getters.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * How a sync ended. Codes: 0 ok, 1 cancelled, 2 unauthorized (HTTP 401), 3 communication
 * failure (the TransportException; detail 1 when the connection failed or was lost), 4 other
 * server status, 5 configuration, 7 database, 8 server busy, 12 update required, 18 forbidden
 * (HTTP 403), 19 server unavailable (HTTP 503; the exception is the HttpException, with its
 * "retry-after" header), 20 ok after the server moved (HTTP 301 or 302; the exception is the
 * HttpException with the new URL in its "location" header).
 */
public class SyncResult {

    /**
     * One of the codes listed above; 0 and 20 are the two that end with the sync done.
     */
    private int fCode;
    private String fUrl;
    private F1Exception fException;

    /**
     * Nothing checks the arguments, and the exception may be null, as it is for code 0.
     */
    public SyncResult(int code, String url, F1Exception exception) {
        this.fCode = code;
        this.fUrl = url;
        this.fException = exception;
    }

    public int getCode() {
        return fCode;
    }

    /**
     * @return the sync URL the session ended at
     */
    public String getUrl() {
        return fUrl;
    }

    /**
     * @return what failed (or cancelled), null for code 0
     */
    public F1Exception getException() {
        return fException;
    }
}

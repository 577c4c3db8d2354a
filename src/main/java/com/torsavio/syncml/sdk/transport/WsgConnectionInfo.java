/*
 * Describes one request for Transport. The public fields give the method, the body flag and the
 * headers. The private appended path is joined to the inherited base URL only when getRequestUrl
 * is called. The moved flag only records the 301 case for a caller to read through isMoved.
 */
package com.torsavio.syncml.sdk.transport;

import java.util.Hashtable;

/**
 * One HTTP request to a server: the base URL (getUrl) plus the path and query appended to it,
 * the method, whether a body is sent, and the request headers.
 */
public class WsgConnectionInfo extends ConnectionInfo {

    /** true for a request with a body (POST or PUT) */
    public boolean isPostRequest;
    /** "GET", "POST", "PUT" or "DELETE" */
    public String httpRequestType = "GET";
    /** header name to String value */
    public Hashtable headers = new Hashtable();

    private String fAppendURL;
    private boolean fMoved;

    /**
     * @param appendURL path and query appended to the base URL, e.g. "/wsg/public/nab/v1/account/123"
     */
    public void setAppendURL(String appendURL) {
        this.fAppendURL = appendURL;
    }

    /**
     * @return the URL the request goes to: the base URL followed by the appended path
     */
    public String getRequestUrl() {
        return fAppendURL == null ? getUrl() : getUrl() + fAppendURL;
    }

    /**
     * Set after the server answered 301: the base URL was changed for good and should be stored.
     */
    public void setMoved(boolean moved) {
        this.fMoved = moved;
    }

    public boolean isMoved() {
        return fMoved;
    }
}

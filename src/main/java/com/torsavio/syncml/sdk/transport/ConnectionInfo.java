/*
 * Holds a server base URL, from which subclasses build the full URL of a request.
 */
package com.torsavio.syncml.sdk.transport;

/**
 * Where a client connects: the server base URL.
 */
public class ConnectionInfo {

    private String fUrl;

    public String getUrl() {
        return fUrl;
    }

    public void setUrl(String url) {
        this.fUrl = url;
    }
}

/*
 * Collects one sync's configuration before ClientCore runs it: the server address and credentials,
 * the dataclasses to sync, the network retry and timeout values, conflict resolution, protocol
 * version and encoding, and reports of who started this sync and how the previous one failed.
 * Callers fill it through setters before the sync starts. The nested classes are value holders
 * whose fields are set only in their constructors.
 */
package com.torsavio.syncml.sdk.core;

import java.util.Vector;

/**
 * What a ClientCore syncs, where and how: the sync URL and credentials, the dataclasses, the
 * network retries, delay and timeout, and what the client reports of itself.
 */
public class SyncSettings {

    /**
     * Who started the sync: 1 the user, 2 the schedule, 3 the server (SMS).
     */
    public static class InfoSIRP {
        private int fSyncInitiator;

        public InfoSIRP(int syncInitiator) {
            this.fSyncInitiator = syncInitiator;
        }
    }

    /**
     * The error of the previous sync: its report code (401-407) and its SyncResult code.
     */
    public static class InfoERP {
        /**
         * The report code (401-407) is separate from fLastSyncError, which holds a SyncResult code
         * such as 3 or 19.
         */
        private int fErpCode;
        private int fLastSyncError;

        public InfoERP(int erpCode, int lastSyncError) {
            this.fErpCode = erpCode;
            this.fLastSyncError = lastSyncError;
        }
    }

    /**
     * A dataclass to sync: the requested mode (200 two-way, 201 slow), the local database name
     * ("contacts") and the server's name for it ("CONTACTS").
     */
    public static class SyncDataclass {
        /**
         * For example, new SyncDataclass(200, "contacts", "CONTACTS") asks for a two-way sync of
         * the local contacts database against the server's CONTACTS.
         */
        private int fSyncMode;
        private String fLocalName;
        private String fRemoteName;

        public SyncDataclass(int syncMode, String localName, String remoteName) {
            this.fSyncMode = syncMode;
            this.fLocalName = localName;
            this.fRemoteName = remoteName;
        }

        public String getLocalName() {
            return fLocalName;
        }
    }

    private String fUrl;
    private String fUser;
    private String fPassword;
    private String fEndPointID;
    private boolean fSendDevinfo;
    /**
     * Defaults are 3 retries, 5 seconds apart, and 110 seconds per exchange. Read as the setter
     * comments describe, a connection that keeps failing gets four attempts and 15 seconds of
     * waiting in all.
     */
    private int fNetworkRetries = 3;
    private int fNetworkRetryDelay = 5;
    private int fConnectionTimeout = 110;
    private InfoSIRP fSirp;
    private InfoERP fErp;
    /**
     * Stays 1 unless setConflictRes is called.
     */
    private int fConflictRes = 1;
    /**
     * Kept in the order they are added; addDataclass accepts a duplicate without complaint.
     */
    private Vector<SyncDataclass> fDataclasses = new Vector<SyncDataclass>();
    /**
     * Version, ping timeout and encoding have no initializer, so they are 0, 0 and null until set.
     */
    private int fVersion;
    private String fEncoding;
    private int fPingTimeout;
    private boolean fAsyncDatabase;

    public void setUrl(String url) {
        this.fUrl = url;
    }

    public String getUrl() {
        return fUrl;
    }

    public void setUser(String user) {
        this.fUser = user;
    }

    public String getUser() {
        return fUser;
    }

    public void setPassword(String password) {
        this.fPassword = password;
    }

    /**
     * @return the password, null when none was set
     */
    public String getPassword() {
        return fPassword;
    }

    public void setEndPointID(String endPointID) {
        this.fEndPointID = endPointID;
    }

    /**
     * Asks that the device information be sent with this sync.
     */
    public void forceSendingDevinfo() {
        // No method clears this flag; only a new SyncSettings starts with it off.
        this.fSendDevinfo = true;
    }

    /**
     * @param networkRetries attempts after the first one when the connection fails
     */
    public void setNetworkRetries(int networkRetries) {
        this.fNetworkRetries = networkRetries;
    }

    public int getNetworkRetries() {
        return fNetworkRetries;
    }

    /**
     * @param networkRetryDelay seconds between attempts
     */
    public void setNetworkRetryDelay(int networkRetryDelay) {
        this.fNetworkRetryDelay = networkRetryDelay;
    }

    public int getNetworkRetryDelay() {
        return fNetworkRetryDelay;
    }

    /**
     * @param connectionTimeout seconds one exchange may take
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.fConnectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return fConnectionTimeout;
    }

    public void setSirp(InfoSIRP sirp) {
        this.fSirp = sirp;
    }

    public void setConflictRes(int conflictRes) {
        this.fConflictRes = conflictRes;
    }

    public void setErp(InfoERP erp) {
        this.fErp = erp;
    }

    public void addDataclass(SyncDataclass dataclass) {
        fDataclasses.addElement(dataclass);
    }

    public Vector<SyncDataclass> getDataclasses() {
        // Returns the live Vector itself, so any change made through it changes these settings.
        return fDataclasses;
    }

    /**
     * @param version the sync protocol version
     */
    public void setVersion(int version) {
        this.fVersion = version;
    }

    public int getVersion() {
        return fVersion;
    }

    public void setEncoding(String encoding) {
        this.fEncoding = encoding;
    }

    public void setPingTimeout(int pingTimeout) {
        this.fPingTimeout = pingTimeout;
    }

    /**
     * Like the devinfo flag, this can only be turned on, never off again.
     */
    public void enableAsyncDatabase() {
        this.fAsyncDatabase = true;
    }
}

package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the backup service's servers, which cannot be had here: the account management
 * (AM) server at /am (AmStub) and the web services gateway (WSG) at /wsg/... (WsgStub), on
 * 127.0.0.1, with the accounts held in memory by this object (every state call is synchronized
 * on it), and the contacts sync endpoint at /sync (SyncStub).
 * Run by hand: java server.StubServer [port] (default 8080), until killed.
 */
public class StubServer {

    /** Devices that one account admits through tokens. */
    static final int LINK_LIMIT = 3;
    /** Wrong PINs in a row that lock an account. */
    static final int PIN_TRIES = 5;
    static final long TOKEN_LIFETIME = 10 * 60 * 1000L;
    static final long ACCOUNT_LIFETIME = 365L * 24 * 60 * 60 * 1000;

    /** One account of the service. */
    static class Account {
        String mdn;
        String userName;
        String pin;
        boolean pinRequestAllowed = true;
        long expirationDate;
        String rule;
        boolean locked;
        int wrongPins;
        /** device id to Device: phones registered through AM, end points added through WSG */
        final Map<String, Device> devices = new LinkedHashMap<String, Device>();
        String token;
        long tokenExpiry;
        /** the contacts stored for the account, kept by the sync endpoint */
        final Map<String, Object> items = new LinkedHashMap<String, Object>();
    }

    /** A device of an account; a WSG end point has its own user name and password. */
    static class Device {
        String id;
        String userName;
        String password;
        boolean linked;
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
    }

    final Map<String, Account> byMdn = new HashMap<String, Account>();
    final Map<String, Account> byUser = new HashMap<String, Account>();
    int updateStatus;
    String updateUrl;

    private final SecureRandom random = new SecureRandom();
    private int serial = 1000;
    private final HttpServer http;
    private final SyncStub sync;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/am", new AmStub(this));
        http.createContext("/wsg", new WsgStub(this));
        sync = new SyncStub(this);
        http.createContext("/sync", sync);
    }

    /** The contacts sync endpoint at /sync. */
    public SyncStub getSyncStub() {
        return sync;
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getAmUrl() {
        return getWsgUrl() + "/am";
    }

    public String getWsgUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getSyncUrl() {
        return getWsgUrl() + "/sync";
    }

    public void addContext(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    //--------------------------------------------------------------------
    // state a test arranges or inspects

    /**
     * @return the new account's user name
     */
    public synchronized String createAccount(String mdn, String pin) {
        return newAccount(mdn, pin).userName;
    }

    public synchronized String getUserName(String mdn) {
        return byMdn.get(mdn).userName;
    }

    public synchronized boolean hasAccount(String mdn) {
        return byMdn.containsKey(mdn);
    }

    public synchronized String getPin(String mdn) {
        return byMdn.get(mdn).pin;
    }

    /** The PIN changed elsewhere. */
    public synchronized void setPin(String mdn, String pin) {
        byMdn.get(mdn).pin = pin;
    }

    public synchronized String getScheduleRule(String mdn) {
        return byMdn.get(mdn).rule;
    }

    /** @return the user name of the account's WSG end point with the device id, null if none */
    public synchronized String getDeviceUserName(String mdn, String deviceId) {
        Device device = byMdn.get(mdn).devices.get(deviceId);
        return device == null ? null : device.userName;
    }

    /**
     * @param status 0 no update, 1 optional, 2 mandatory
     */
    public synchronized void offerUpdate(int status, String url) {
        updateStatus = status;
        updateUrl = url;
    }

    /**
     * @return the token last sent by SMS for linking the account, null once used
     */
    public synchronized String getToken(String mdn) {
        return byMdn.get(mdn).token;
    }

    /** The account of otherMdn linked to the device whose number is deviceMdn. */
    public synchronized void linkAccount(String deviceMdn, String otherMdn) {
        Device device = addDevice(byMdn.get(otherMdn), "device-" + deviceMdn);
        device.linked = true;
        device.attributes.put("device.mdn", deviceMdn);
    }

    /**
     * The sync endpoint's check. A phone sends authUsername "userName;deviceId" and authPasswd
     * Utils.createAuthHash(PIN, userName, deviceId) of a device of the account; a tablet sends
     * the device user name and password that its WSG end point got.
     * @return the user name of the account, null if nothing matches
     */
    public synchronized String authenticateSync(String user, String password) {
        Account account = authenticate(user, password);
        if (account != null) {
            return account.userName;
        }
        for (Account each : byMdn.values()) {
            for (Device device : each.devices.values()) {
                if (device.userName != null && device.userName.equals(user) && device.password.equals(password)) {
                    return each.userName;
                }
            }
        }
        return null;
    }

    /**
     * @return the account's stored contacts, to be used while synchronized on this server
     */
    public synchronized Map<String, Object> itemsOf(String userName) {
        return byUser.get(userName).items;
    }

    //--------------------------------------------------------------------
    // for the stubs, called while synchronized on this server

    Account newAccount(String mdn, String pin) {
        Account account = new Account();
        account.mdn = mdn;
        account.userName = "u" + (++serial);
        account.pin = pin;
        account.expirationDate = System.currentTimeMillis() + ACCOUNT_LIFETIME;
        byMdn.put(mdn, account);
        byUser.put(account.userName, account);
        return account;
    }

    void moveAccount(Account account, String newMdn) {
        byMdn.remove(account.mdn);
        account.mdn = newMdn;
        byMdn.put(newMdn, account);
    }

    Device addDevice(Account account, String deviceId) {
        Device device = account.devices.get(deviceId);
        if (device == null) {
            device = new Device();
            device.id = deviceId;
            account.devices.put(deviceId, device);
        }
        return device;
    }

    /** Gives the device end point credentials if it has none. */
    void giveCredentials(Device device) {
        if (device.userName == null) {
            device.userName = "d" + (++serial);
            device.password = Long.toHexString(random.nextLong());
        }
    }

    String newToken() {
        return String.format("%08d", random.nextInt(100000000));
    }

    /**
     * The phone rule: authUser "userName;deviceId" of a device of the account, authPassword the
     * hash of its PIN.
     */
    Account authenticate(String authUser, String authPassword) {
        if (authUser == null || authPassword == null || authUser.indexOf(';') < 0) {
            return null;
        }
        String userName = authUser.substring(0, authUser.indexOf(';'));
        String deviceId = authUser.substring(authUser.indexOf(';') + 1);
        Account account = byUser.get(userName);
        if (account == null || !account.devices.containsKey(deviceId)
                || !authPassword.equals(authHash(account.pin, userName, deviceId))) {
            return null;
        }
        return account;
    }

    /** As the client computes it: SHA-1 of pin:userName:deviceId, lower-case hex. */
    static String authHash(String pin, String userName, String deviceId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((pin + ":" + userName + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("AM:   " + server.getAmUrl());
        System.out.println("WSG:  " + server.getWsgUrl());
        System.out.println("sync: " + server.getSyncUrl());
    }
}

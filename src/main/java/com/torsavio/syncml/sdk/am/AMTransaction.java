/*
 * Builds one account management request as a numeric type plus a table of named String parameters.
 * encode turns it into a single "type=N&key=value…" line, and setResponse later reads the matching
 * reply line into typed fields that the getters return. Factories set the type and fill the
 * parameters through put, which drops a key whose value is null. Two factories start from another
 * factory and then overwrite the type. encode and setResponse are package-private, so only this
 * package drives the exchange, and the reply getters mean something only after setResponse has
 * run.
 */
package com.torsavio.syncml.sdk.am;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One account management (AM) request and, after AMManager.send, its reply. The request is a
 * type number and named String parameters; the wire form of both is described in AMManager.
 */
public class AMTransaction {

    /**
     * Request type that encode writes first. It is fixed by the factory that made the transaction,
     * except where a factory reuses another factory and overwrites it.
     */
    private int fType;
    /**
     * Maps a parameter name to its raw value. Only non-null Strings are ever stored, which is why
     * encode can cast every value to String. A Hashtable keeps no order, so the order of
     * parameters on the wire line is not fixed.
     */
    private Hashtable fRequest = new Hashtable();

    // reply; -1 until a reply line was read
    private int fResult = -1;
    /**
     * Each reply field keeps its Java default (0 or null) unless setResponse saw its key. A 0 from
     * getStatus or getItemsNum can therefore also mean the key was absent.
     */
    private int fStatus;
    private String fUrl;
    private String fUserName;
    private String fPin;
    private Date fExpirationDate;
    private int fItemsNum;
    private Vector fCountryList;
    private String fRule;
    private Vector fAccountStates;

    /**
     * Private, so a transaction is only made through the factories, which set a type together with
     * the parameters it needs.
     */
    private AMTransaction(int type) {
        this.fType = type;
    }

    //--------------------------------------------------------------------
    // factories, one per transaction type

    public static AMTransaction createUpdatesCheck(String number, String model, String clientVersion, String baseModel) {
        AMTransaction tx = new AMTransaction(1);
        tx.setNumber(number);
        tx.setDeviceModel(model);
        tx.setClientVersion(clientVersion);
        tx.setBaseModel(baseModel);
        return tx;
    }

    public static AMTransaction createRetrieveLongCodes(String number, String userName, String model, String clientVersion, String baseModel, String country) {
        // Starts from the updates-check parameters (number, model, clientVersion, baseModel) and
        // then replaces the type. The request sends those four plus userName and country.
        AMTransaction tx = createUpdatesCheck(number, model, clientVersion, baseModel);
        tx.fType = 2;
        tx.put("userName", userName);
        tx.put("country", country);
        return tx;
    }

    public static AMTransaction createRequestPIN(String account, String userName, String model, String baseModel, String clientVersion, boolean isTablet) {
        AMTransaction tx = new AMTransaction(5);
        tx.put("account", account);
        tx.put("userName", userName);
        tx.setDeviceModel(model);
        tx.setBaseModel(baseModel);
        tx.setClientVersion(clientVersion);
        // Sent as the text "true" or "false".
        tx.put("tablet", String.valueOf(isTablet));
        return tx;
    }

    public static AMTransaction createCreateNew() {
        return new AMTransaction(6);
    }

    public static AMTransaction createReuseOld() {
        return new AMTransaction(7);
    }

    public static AMTransaction createUpdateDevice(String account, String userName, String pin, String deviceId, String model, String clientVersion, String baseModel) {
        AMTransaction tx = new AMTransaction(8);
        tx.put("account", account);
        tx.put("userName", userName);
        tx.setPin(pin);
        tx.setDeviceId(deviceId);
        tx.setDeviceModel(model);
        tx.setClientVersion(clientVersion);
        tx.setBaseModel(baseModel);
        return tx;
    }

    public static AMTransaction createGetItemsNumber(String account, String authUser, String authPassword, int itemsType, String clientVersion) {
        AMTransaction tx = new AMTransaction(11);
        tx.put("account", account);
        tx.put("authUser", authUser);
        tx.put("authPassword", authPassword);
        // Sent as decimal text; for example, 3 becomes "3".
        tx.put("itemsType", String.valueOf(itemsType));
        tx.setClientVersion(clientVersion);
        return tx;
    }

    public static AMTransaction createChangePIN(String account, String userName, String pin, String newPin, String model, String baseModel, String clientVersion, String deviceId) {
        AMTransaction tx = new AMTransaction(12);
        tx.put("account", account);
        tx.put("userName", userName);
        tx.setPin(pin);
        tx.put("newPin", newPin);
        tx.setDeviceModel(model);
        tx.setBaseModel(baseModel);
        tx.setClientVersion(clientVersion);
        tx.setDeviceId(deviceId);
        return tx;
    }

    public static AMTransaction createUpdatePhoneNumber(String number, String authUser, String authPassword, String deviceId, String newNumber, String clientVersion) {
        AMTransaction tx = new AMTransaction(13);
        tx.setNumber(number);
        tx.put("authUser", authUser);
        tx.put("authPassword", authPassword);
        tx.setDeviceId(deviceId);
        tx.put("newNumber", newNumber);
        tx.setClientVersion(clientVersion);
        return tx;
    }

    public static AMTransaction createForgotPIN(String account, String userName, String clientVersion, int channel) {
        AMTransaction tx = new AMTransaction(14);
        tx.put("account", account);
        tx.put("userName", userName);
        tx.setClientVersion(clientVersion);
        tx.put("channel", String.valueOf(channel));
        return tx;
    }

    public static AMTransaction createStoreSchedule(String account, String authUser, String authPassword, String rule, String clientVersion) {
        // Built on the restore-schedule request, so it sends account, authUser, authPassword and
        // clientVersion, with the type changed and rule added. A null rule leaves rule out of the
        // request.
        AMTransaction tx = createRestoreSchedule(account, authUser, authPassword, clientVersion);
        tx.fType = 31;
        tx.put("rule", rule);
        return tx;
    }

    public static AMTransaction createRestoreSchedule(String account, String authUser, String authPassword, String clientVersion) {
        AMTransaction tx = new AMTransaction(32);
        tx.put("account", account);
        tx.put("authUser", authUser);
        tx.put("authPassword", authPassword);
        tx.setClientVersion(clientVersion);
        return tx;
    }

    public static AMTransaction createGetAccountStatus(String account, String userName, String clientVersion) {
        AMTransaction tx = new AMTransaction(17);
        tx.put("account", account);
        tx.put("userName", userName);
        tx.setClientVersion(clientVersion);
        return tx;
    }

    public static AMTransaction createCheckUser(String number, String clientVersion) {
        AMTransaction tx = new AMTransaction(18);
        tx.setNumber(number);
        tx.setClientVersion(clientVersion);
        return tx;
    }

    public static AMTransaction createCreateAccountOnly() {
        return new AMTransaction(33);
    }

    //--------------------------------------------------------------------
    // request parameters; a null value leaves the parameter out

    public void setNumber(String number) {
        put("number", number);
    }

    public void setPin(String pin) {
        put("pin", pin);
    }

    public void setPinSms(boolean pinSms) {
        // Always stores a value, because String.valueOf of a boolean is never null; this setter
        // cannot clear the parameter.
        put("pinSms", String.valueOf(pinSms));
    }

    public void setDeviceId(String deviceId) {
        put("deviceId", deviceId);
    }

    public void setDeviceModel(String model) {
        put("model", model);
    }

    public void setClientVersion(String clientVersion) {
        put("clientVersion", clientVersion);
    }

    public void setBaseModel(String baseModel) {
        put("baseModel", baseModel);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setSubscriberId(String subscriberId) {
        put("subscriberId", subscriberId);
    }

    public void setPlatform(String platform) {
        put("platform", platform);
    }

    private void put(String key, String value) {
        // A null value removes any earlier value under the key, so each setter can also clear its
        // parameter. For example, setPin(null) after setPin("1234") leaves no pin in the request.
        if (value == null) {
            fRequest.remove(key);
        } else {
            fRequest.put(key, value);
        }
    }

    //--------------------------------------------------------------------
    // reply

    /**
     * @return 0 on success, the AM failure code otherwise, -1 if the reply had no line for this
     *         transaction
     */
    public int getResult() {
        return fResult;
    }

    public int getStatus() {
        return fStatus;
    }

    public String getUrl() {
        return fUrl;
    }

    public String getUserName() {
        return fUserName;
    }

    public boolean hasPin() {
        return fPin != null;
    }

    public String getPin() {
        return fPin;
    }

    public boolean isExpirationDate() {
        return fExpirationDate != null;
    }

    /**
     * Returned as Object; the value is a Date or null, and isExpirationDate tells which.
     */
    public Object getExpirationDate() {
        return fExpirationDate;
    }

    public int getItemsNum() {
        return fItemsNum;
    }

    /**
     * @return CountryInfo elements, or null if the reply had no country list
     */
    public Vector getCountryList() {
        return fCountryList;
    }

    public String getRule() {
        return fRule;
    }

    public boolean hasAccountStates() {
        return fAccountStates != null;
    }

    /**
     * @return a Vector of state names (String)
     */
    public Object getAccountStates() {
        // Declared as Object but holds the Vector built by split, or null when the reply had no
        // accountStates key.
        return fAccountStates;
    }

    //--------------------------------------------------------------------
    // wire form (see AMManager)

    String encode() {
        // Only values are URL-encoded; keys are written as they stand, since they are the fixed
        // names used by the setters. For example, type 5 with account "a@b" gives
        // "type=5&account=a%40b" plus the other pairs.
        StringBuffer line = new StringBuffer("type=").append(fType);
        Enumeration keys = fRequest.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            try {
                // URLEncoder applies form encoding: a space becomes "+", and '&' and '=' become
                // %26 and %3D. A value therefore cannot break the pair structure of the line.
                line.append('&').append(key).append('=').append(URLEncoder.encode((String) fRequest.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The Java platform always supports UTF-8, so this branch is not expected to run.
                // Wrapping it as unchecked keeps the method free of checked exceptions.
                throw new IllegalStateException(e.toString());
            }
        }
        return line.toString();
    }

    void setResponse(String line) {
        // Pairs without '=' are skipped and unknown keys are ignored. If a key appears twice, the
        // later value overwrites the earlier one.
        String[] pairs = line.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            // Splits at the first '=' only. This is safe because an '=' inside a value arrives
            // encoded as %3D and is decoded only afterwards.
            String key = pairs[i].substring(0, eq);
            String value;
            try {
                // The inverse of encode: "+" becomes a space, and %XX sequences are read as UTF-8
                // bytes.
                value = URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e.toString());
            }
            if (key.equals("result")) {
                fResult = Integer.parseInt(value);
            } else if (key.equals("status")) {
                fStatus = Integer.parseInt(value);
            } else if (key.equals("url")) {
                fUrl = value;
            } else if (key.equals("userName")) {
                fUserName = value;
            } else if (key.equals("pin")) {
                fPin = value;
            } else if (key.equals("expirationDate")) {
                // The value is milliseconds since the epoch; for example, "0" gives the start of
                // the epoch.
                fExpirationDate = new Date(Long.parseLong(value));
            } else if (key.equals("itemsNum")) {
                fItemsNum = Integer.parseInt(value);
            } else if (key.equals("countries")) {
                // A fresh list replaces any earlier one. An empty value yields an empty Vector
                // rather than null, so getCountryList tells "no key" (null) apart from "empty
                // list".
                fCountryList = new Vector();
                Vector codes = split(value);
                for (int c = 0; c < codes.size(); c++) {
                    fCountryList.addElement(new CountryInfo((String) codes.elementAt(c)));
                }
            } else if (key.equals("rule")) {
                fRule = value;
            } else if (key.equals("accountStates")) {
                // As with countries, an empty value gives an empty Vector, and a missing key
                // leaves the field null.
                fAccountStates = split(value);
            }
        }
    }

    private static Vector split(String list) {
        Vector items = new Vector();
        // The guard matters because "".split(",") returns one empty string, which would otherwise
        // add a single "" item. String.split also drops trailing empty parts: "a,b," gives two
        // items, while ",a" keeps a leading "".
        if (list.length() > 0) {
            String[] parts = list.split(",");
            for (int i = 0; i < parts.length; i++) {
                items.addElement(parts[i]);
            }
        }
        return items;
    }
}

/*
 * Builds the XML request body for one WSG task and then reads that task's XML reply into fields.
 * Static factories assemble the body from WSGXMLConstants pieces through head, endPoint, attribute
 * and escape, and toString hands the finished string to the sender. After the exchange,
 * setResponse is called with the reply text and an XMLHandler. It either throws for an error root
 * or fills the result code, user names, passwords, associated accounts and attribute table, which
 * the getters then expose. Fields the reply does not mention keep their initial values: null, 0 or
 * an empty table.
 */
package com.torsavio.sync.service.wsg;

import com.torsavio.sync.service.common.WSGErrorCodes;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One request to the web services gateway (WSG) and, after WsgManager.send, its reply. The
 * request body is built from WSGXMLConstants; WsgTask sets the URL, method and headers.
 *
 * Wire format (the comment is plain text, not HTML)
 * =================================================
 * Every request goes to the WSG base URL (session preference "wsg_connection_url", without a
 * trailing "/") followed by the path below. Path parts are inserted as they are, not encoded.
 *
 * task  method  path (after the base URL)                                   body
 *  1    GET     /wsg/public/nab/v1/account/{phoneNumber}                     -    check user
 *  2    POST    /wsg/public/nab/v1/account/createtoken                       XML  create token
 *  3    POST    /wsg/public/nab/v1/{accountName}/endpoints?accountInfo=true  XML  add end point
 *  4    GET     /wsg/public/nab/v1/{userName}/endpoints                      -    get attributes
 *  5    DELETE  /wsg/public/nab/v1/{accountName}/endpoints/{deviceId}        -    remove end point
 *  6    PUT     /wsg/public/nab/v1/{userName}/endpoints                      XML  modify end point
 *  7    GET     /wsg/public/nab/v1/registrar/service-urls?mdn={phoneNumber}  -    provisioning URL
 *
 * Headers. Basic(a,b) means "Basic " + Base64("a:b"); Client(a,b,c) means
 * "Basic " + Base64(Base64("a:b") + ":" + c).
 *  tasks 1, 2, 7  Authorization: Basic(tablet_user,YOUR_TABLET_USER_PASSWORD)
 *                 Authorization-Domain: torsavio
 *                 X-F1-Client-Authorization: Client(shared.tablet,tablet_client_id,YOUR_CLIENT_SECRET)
 *  task 3         Authorization: Basic(accountName,PIN) and X-F1-Authorization-Type: F1:Pin when
 *                 the account name equals the phone number (ignoring case), else
 *                 Basic(accountName,token) and X-F1-Authorization-Type: F1:Token;
 *                 X-F1-Client-Authorization as task 1
 *  tasks 4, 6     Authorization: Basic(userName,devicePassword)
 *                 Authorization-Domain: torsavio
 *                 X-F1-Client-Authorization: Client(tablet,deviceId,devicePassword)
 *  task 5         Authorization: Basic(accountName,devicePassword),
 *                 X-F1-Client-Authorization as task 4
 * Tasks 2, 3, 4, 6 also send "Content-type: application/xml".
 *
 * Request bodies: one line on the wire (broken here for reading), "\t" is a tab character,
 * values are XML-escaped, parts in [] are left out when the value is empty or missing. HEAD is
 *   <?xml version="1.0" encoding="UTF-8"?><f1:ROOT xmlns:f1="http://www.syncvendor.example/xmlns/f1" xsi:schemaLocation="SCHEMA" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
 * with ROOT and SCHEMA per task:
 *  task 2: ROOT create-token-request,
 *          SCHEMA http://www.syncvendor.example/xmlns/f1provisioning_lookup_token.xsd
 *    HEAD<f1:name>tab_man1</f1:name><f1:password>PASSWORD_PLACEHOLDER</f1:password>
 *     <f1:accountAlias>{accountName} </f1:accountAlias><f1:deviceAddress>{accountName}</f1:deviceAddress>
 *    </f1:create-token-request>
 *    (the alias text ends with a space: trim it)
 *  task 3: ROOT end-point-add-request,
 *          SCHEMA http://www.syncvendor.example/xmlns/f1 EndPointAddRequest.xsd
 *    HEAD<f1:endpoint xsi:type="f1:EndPoint" endpointtype="tablet"\tendpointid="{deviceId}">[<f1:name>{deviceName}</f1:name>]
 *    <f1:attributes><f1:attribute name="device.mdn" value="{phoneNumber}"/><f1:attribute name="device.model"  value="{model}"/>
 *    [<f1:attribute name="device.notification.address"  value="c2dm:{c2dmId}"/>]</f1:attributes></f1:endpoint>
 *    </f1:end-point-add-request>
 *  task 6: ROOT access-point-opers-request,
 *          SCHEMA http://www.syncvendor.example/xmlns/f1 EndPointOperations.xsd
 *    HEAD<f1:MODIFY><f1:endpoint ...as in task 3...>[<f1:name>{deviceName}</f1:name>]<f1:attributes>
 *    <f1:attribute name="{name}" value="{value}"/>...  (names such as "device.mdn", "sync.schedule")
 *    </f1:attributes></f1:endpoint></f1:MODIFY></f1:access-point-opers-request>
 *
 * Replies: HTTP 200 with an XML body (UTF-8), or an empty body. Elements are matched by their
 * name without the prefix, anywhere below the root; namespace declarations are not needed.
 *  - Error: the root is <f1:error code="N">text</f1:error>. The request failed with WSG error
 *    code N, which reaches the caller as the result code: 404 account does not exist,
 *    422 MDN in use, 4148 end point id exists, 4174 device link not allowed, 4175 link limit
 *    reached, 4176-4178, 10000-10009 as in WSGErrorCodes (10003 wrong PIN, 10006 token expired,
 *    10008 bad token...). N must not be 1 (that means "network lost").
 *  - Any other root is a success reply. Its optional attribute result="N" reports a refusal:
 *    1 failed, 4 not allowed, 5 device locked, 6 not eligible, 11 account locked (0 or absent:
 *    success). What is read below the root:
 *    task 1: <f1:userName>{user name of the phone number's account}</f1:userName>, left out when
 *            the number has no account, and <f1:associatedAccount alias="{MDN}" userName="{user}"/>
 *            per account linked to the number, the number's own account included
 *    task 3: <f1:device userName="{device user name}" password="{device password}"/> and
 *            <f1:account userName="{account user name}" password="{account password (PIN)}"/>
 *    task 4: <f1:attribute name="{name}" value="{value}"/> per attribute of the end point whose
 *            id is in the client authorization, e.g. name "sync.schedule", value "D1 0130"
 *    tasks 2, 5, 6, 7: nothing
 *    e.g. <f1:account-info xmlns:f1="http://www.syncvendor.example/xmlns/f1"><f1:userName>u1</f1:userName>
 *         <f1:associatedAccount alias="15551230001" userName="u1"/></f1:account-info>
 * HTTP-level answers: 301 or 302 with "Location" (the new base URL keeps the base path and takes
 * scheme, host and port from the Location, see Utils.extractServerUrl; after a 301 it is
 * stored), 403 forbidden, 503 unavailable. Other non-2xx statuses carry no result.
 * The subscriber id, platform and session id set on a transaction are not sent: no request has
 * a place for them.
 */
public class WsgTransaction {

    /**
     * The complete request body, fixed at construction; the factories for requests without a body
     * store "".
     */
    private String fRequest;
    private String fSubscriberId;
    private String fPlatform;
    private String fSessionId;

    /**
     * Stays 0 until a reply root carries a result attribute, so an empty reply, or one without the
     * attribute, reads as success.
     */
    private int fResult;
    private String fUserName;
    /**
     * Filled from associatedAccount elements, alias to user name; a repeated alias keeps the last
     * user name read.
     */
    private Hashtable fAssociatedAccount = new Hashtable();
    private String fDeviceUserName;
    private String fDevicePassword;
    private String fAccountUserName;
    private String fAccountPassword;
    /**
     * Filled from attribute elements, name to value; a repeated name keeps the last value read.
     */
    private Hashtable fResultsTable = new Hashtable();

    private WsgTransaction(String request) {
        this.fRequest = request;
    }

    //--------------------------------------------------------------------
    // factories, one per task

    public static WsgTransaction createCheckUser() {
        // Check user is a GET, so the body is empty.
        return new WsgTransaction("");
    }

    public static WsgTransaction createToken(String accountAlias, String deviceAddress) {
        // Body order: the header, then name and password from constants, then the escaped alias
        // and device address. A null alias or address becomes an empty element through escape.
        return new WsgTransaction(head(WSGXMLConstants.CREATE_TOKEN_START_ELEMENT, WSGXMLConstants.SCHEMA_LOCATION_URL)
                + WSGXMLConstants.F1_NAME_START + WSGXMLConstants.F1_NAME_VALUE_TAB_MAN + WSGXMLConstants.F1_NAME_END
                + WSGXMLConstants.F1_PASSWORD_START + WSGXMLConstants.F1_PASSWORD_VALUE + WSGXMLConstants.F1_PASSWORD_END
                + WSGXMLConstants.ACCOUNT_ALIAS_START_ELEMENT + escape(accountAlias) + WSGXMLConstants.ACCOUNT_ALIAS_END_ELEMENT
                + WSGXMLConstants.DEVICE_ADDRESS_START_ELEMENT + escape(deviceAddress) + WSGXMLConstants.DEVICE_ADDRESS_END_ELEMENT
                + WSGXMLConstants.CREATE_TOKEN_END_ELEMENT);
    }

    /**
     * The account name and token travel in the URL and the Authorization header, and the client
     * version is not sent.
     */
    public static WsgTransaction createAccountAssociation(String accountName, String assocToken, String clientVersion,
            String deviceModel, String deviceId, String phoneNumber, String c2dmRegId, String deviceName) {
        // DEVICE_MDN and DEVICE_MODEL go in as the quoted name unchanged. A null phone number or
        // model drops that attribute, because attribute returns "".
        String attributes = attribute(WSGXMLConstants.DEVICE_MDN, phoneNumber)
                + attribute(WSGXMLConstants.DEVICE_MODEL, deviceModel);
        // The notification attribute is added only for a non-null registration id, whose escaped
        // value follows the C2DM_VALUE prefix inside the quotes.
        if (c2dmRegId != null) {
            attributes += WSGXMLConstants.F1_ATTRIBUTES_NAME + WSGXMLConstants.C2DM_NAME + WSGXMLConstants.F1_ATTRIBUTES_VALUE
                    + WSGXMLConstants.C2DM_VALUE + escape(c2dmRegId) + "\"" + WSGXMLConstants.END_ELEMENT;
        }
        // The endpoint carries the device id, the optional name and the attributes built above,
        // placed between the add-request header and its closing element.
        return new WsgTransaction(head(WSGXMLConstants.CREATE_DEVICE_START_ELEMENT, WSGXMLConstants.END_POINT_ADD_REQUEST_URL)
                + endPoint(deviceId, deviceName, attributes)
                + WSGXMLConstants.CREATE_DEVICE_END_ELEMENT);
    }

    public static WsgTransaction createGetDeviceAttributes() {
        return new WsgTransaction("");
    }

    /**
     * A DELETE: the phone number and client version are not sent.
     */
    public static WsgTransaction createRemoveAccountAssociation(String phoneNumber, String clientVersion) {
        return new WsgTransaction("");
    }

    /**
     * @param attributes attribute name to value (String), may be null
     */
    public static WsgTransaction createModifyEndpoints(Hashtable attributes, String deviceId, String deviceName) {
        // Stays empty when the table is null or empty, which gives an empty attributes element.
        String list = "";
        if (attributes != null) {
            // Hashtable enumeration order is unspecified, so the attribute order in the body can
            // differ between runs.
            Enumeration names = attributes.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // The name is escaped and quoted here because attribute inserts its name as given.
                // A null value drops the pair, and keys and values must be Strings or the casts
                // throw ClassCastException.
                list += attribute("\"" + escape(name) + "\"", (String) attributes.get(name));
            }
        }
        // The endpoint is wrapped in MODIFY and then in the operations request, so two closing
        // elements follow it.
        return new WsgTransaction(head(WSGXMLConstants.MODIFY_DEVICE_START_ELEMENT, WSGXMLConstants.MODIFY_END_POINT_OPS_REQUEST_URL)
                + WSGXMLConstants.MODIFY_START_ELEMENT
                + endPoint(deviceId, deviceName, list)
                + WSGXMLConstants.MODIFY_END_ELEMENT
                + WSGXMLConstants.MODIFY_DEVICE_END_ELEMENT);
    }

    public static WsgTransaction createGetAccountPU() {
        return new WsgTransaction("");
    }

    /**
     * The shared XML declaration and root start tag: the start element, the f1 namespace, the
     * schema location for the task and the xsi namespace, closed by END_TAG.
     */
    private static String head(String startElement, String schemaLocation) {
        return WSGXMLConstants.XML_SCHEMA + startElement
                + WSGXMLConstants.XMLNS_F1 + WSGXMLConstants.XMLNS_F1_URL
                + WSGXMLConstants.XSI_SCHEMA_LOCATION + schemaLocation
                + WSGXMLConstants.XMLNS_XSI + WSGXMLConstants.XMLNS_XSI_URL + WSGXMLConstants.END_TAG;
    }

    /**
     * A null device id gives an empty endpoint id through escape.
     */
    private static String endPoint(String deviceId, String deviceName, String attributes) {
        String name = "";
        // A null or empty device name leaves the name element out entirely.
        if (deviceName != null && deviceName.length() > 0) {
            name = WSGXMLConstants.F1_NAME_START + escape(deviceName) + WSGXMLConstants.F1_NAME_END;
        }
        return WSGXMLConstants.END_POINT_START_ELEMENT + WSGXMLConstants.XSI_TYPE + WSGXMLConstants.XSI_TYPE_VALUE
                + WSGXMLConstants.END_POINT_TYPE + WSGXMLConstants.END_POINT_TYPE_VALUE
                + WSGXMLConstants.END_POINT_ID + "\"" + escape(deviceId) + "\"" + WSGXMLConstants.END_TAG
                + name
                + WSGXMLConstants.F1_ATTRIBUTES_START + attributes + WSGXMLConstants.F1_ATTRIBUTES_END
                + WSGXMLConstants.END_POINT_END_ELEMENT;
    }

    /**
     * @param quotedName the attribute name with its quotes
     */
    private static String attribute(String quotedName, String value) {
        // A null value yields "", so callers can concatenate without checks and the attribute is
        // simply absent. Only the value is escaped; the name is inserted verbatim.
        if (value == null) {
            return "";
        }
        return WSGXMLConstants.F1_ATTRIBUTES_NAME + quotedName + WSGXMLConstants.F1_ATTRIBUTES_VALUE
                + "\"" + escape(value) + "\"" + WSGXMLConstants.END_ELEMENT;
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // "&" is replaced first so that the "&" in entities added by the later replacements is not
        // escaped again; e.g. a<b"c becomes a&lt;b&quot;c. Apostrophes are left as they are, since
        // every value sits inside double quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    //--------------------------------------------------------------------

    public void setSubscriberId(String subscriberId) {
        this.fSubscriberId = subscriberId;
    }

    public void setPlatform(String platform) {
        this.fPlatform = platform;
    }

    public void setSessionId(String sessionId) {
        this.fSessionId = sessionId;
    }

    /**
     * @return the request body, "" for a request without one
     */
    @Override
    public String toString() {
        // The body built at construction; it is "" for check user, get attributes, remove end
        // point and provisioning URL.
        return fRequest;
    }

    /**
     * Reads the reply.
     * @throws TransportException whose detail is the WSG error code of an error reply
     */
    public void setResponse(String response, XMLHandler xmlHandler) throws TransportException {
        // A reply that is empty or only whitespace sets nothing and returns normally, leaving
        // every field at its initial value.
        if (response.trim().length() == 0) {
            return;
        }
        // A malformed reply fails here with the handler's TransportException, before any field
        // changes.
        Element root = xmlHandler.parse(response);
        // The prefix is stripped, so "f1:error", "x:error" and plain "error" all count as an error
        // reply.
        if (localName(root).equals("error")) {
            int code;
            try {
                // A missing code attribute reads as "", and it or any non-numeric text falls back
                // to UNKNOWN_ERROR.
                code = Integer.parseInt(root.getAttribute("code").trim());
            } catch (NumberFormatException e) {
                code = WSGErrorCodes.UNKNOWN_ERROR;
            }
            // The WSG code becomes the exception detail; e.g. <f1:error
            // code="10006">expired</f1:error> throws detail 10006 with the message "WSG error
            // 10006: expired".
            throw new TransportException("WSG error " + code + ": " + root.getTextContent().trim(), null, code);
        }
        if (root.hasAttribute("result")) {
            fResult = Integer.parseInt(root.getAttribute("result").trim());
        }
        // "*" returns every descendant element in document order at any depth, excluding the root
        // itself, so each element is found however deeply it is nested.
        NodeList elements = root.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String name = localName(element);
            // For userName, device and account, a later element of the same name overwrites the
            // values read from an earlier one.
            if (name.equals("userName")) {
                fUserName = element.getTextContent().trim();
            } else if (name.equals("associatedAccount")) {
                fAssociatedAccount.put(element.getAttribute("alias"), element.getAttribute("userName"));
            } else if (name.equals("device")) {
                // DOM getAttribute returns "" for an absent attribute, so these fields become ""
                // rather than null when the element lacks it.
                fDeviceUserName = element.getAttribute("userName");
                fDevicePassword = element.getAttribute("password");
            } else if (name.equals("account")) {
                fAccountUserName = element.getAttribute("userName");
                fAccountPassword = element.getAttribute("password");
            } else if (name.equals("attribute")) {
                fResultsTable.put(element.getAttribute("name"), element.getAttribute("value"));
            }
        }
    }

    private static String localName(Element element) {
        String name = element.getTagName();
        // indexOf gives -1 when there is no colon, so the whole name is kept: "f1:device" becomes
        // "device" and "device" stays "device".
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * @return 0 on success, else the refusal code of the reply
     */
    public int getResult() {
        return fResult;
    }

    /**
     * Null unless the reply contained a userName element; its text is trimmed.
     */
    public String getUserName() {
        return fUserName;
    }

    /**
     * @return alias (MDN) to account user name; empty if the reply listed none
     */
    public Hashtable getAssociatedAccount() {
        // Returns the live table, so the caller's changes show in later calls.
        return fAssociatedAccount;
    }

    /**
     * Null until a reply with a device element has been read.
     */
    public String getDeviceUserName() {
        return fDeviceUserName;
    }

    public String getDevicePassword() {
        return fDevicePassword;
    }

    /**
     * Null until a reply with an account element has been read.
     */
    public String getAccountUserName() {
        return fAccountUserName;
    }

    public String getAccountPassword() {
        return fAccountPassword;
    }

    /**
     * @return attribute name to value; empty if the reply listed none
     */
    public Hashtable getResultsTable() {
        // Returns the live table, not a snapshot.
        return fResultsTable;
    }
}

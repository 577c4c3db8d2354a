package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the web services gateway (WSG) under /wsg/public/nab/v1/ (the wire format is in
 * the client's WsgTransaction): check user, create token, add end point, get end point
 * attributes, remove end point, modify end point, service URLs. A refused request gets HTTP 200
 * with <f1:error code="N">, or a reply whose root has result="11" for a locked account.
 */
class WsgStub implements HttpHandler {

    private static final String PREFIX = "/wsg/public/nab/v1/";
    private static final String NS = " xmlns:f1=\"http://www.syncvendor.example/xmlns/f1\"";
    /** the credentials the client application sends for the requests that name no account */
    private static final String APP_USER = "tablet_user:YOUR_TABLET_USER_PASSWORD";

    private final StubServer server;

    WsgStub(StubServer server) {
        this.server = server;
    }

    /** A refusal with a WSG error code. */
    private static class WsgError extends Exception {
        final int code;

        WsgError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply;
        try {
            if (!path.startsWith(PREFIX)) {
                throw new WsgError(404, "Unknown path " + path);
            }
            String[] parts = path.substring(PREFIX.length()).split("/");
            synchronized (server) {
                if (parts[0].equals("account") && parts.length == 2 && method.equals("POST")) {
                    reply = createToken(exchange, body);
                } else if (parts[0].equals("account") && parts.length == 2 && method.equals("GET")) {
                    reply = checkUser(exchange, parts[1]);
                } else if (parts[0].equals("registrar") && method.equals("GET")) {
                    reply = serviceUrls(exchange);
                } else if (parts.length == 2 && parts[1].equals("endpoints") && method.equals("POST")) {
                    reply = addEndPoint(exchange, parts[0], body);
                } else if (parts.length == 2 && parts[1].equals("endpoints") && method.equals("GET")) {
                    reply = getAttributes(exchange, parts[0]);
                } else if (parts.length == 2 && parts[1].equals("endpoints") && method.equals("PUT")) {
                    reply = modifyEndPoint(exchange, parts[0], body);
                } else if (parts.length == 3 && parts[1].equals("endpoints") && method.equals("DELETE")) {
                    reply = removeEndPoint(exchange, parts[0], parts[2]);
                } else {
                    throw new WsgError(404, "Unknown request " + method + " " + path);
                }
            }
        } catch (WsgError e) {
            reply = "<f1:error" + NS + " code=\"" + e.code + "\">" + escape(e.getMessage()) + "</f1:error>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    //--------------------------------------------------------------------
    // the tasks

    /** Task 1: the number's own account and the accounts linked to a device of that number. */
    private String checkUser(HttpExchange exchange, String number) throws WsgError {
        checkApp(exchange);
        StubServer.Account own = server.byMdn.get(number);
        StringBuilder reply = new StringBuilder("<f1:account-info" + NS + ">");
        if (own != null) {
            reply.append("<f1:userName>").append(escape(own.userName)).append("</f1:userName>");
        }
        boolean any = false;
        for (StubServer.Account account : server.byMdn.values()) {
            boolean linked = account == own;
            for (StubServer.Device device : account.devices.values()) {
                linked |= number.equals(device.attributes.get("device.mdn"));
            }
            if (linked) {
                reply.append("<f1:associatedAccount alias=\"").append(escape(account.mdn))
                        .append("\" userName=\"").append(escape(account.userName)).append("\"/>");
                any = true;
            }
        }
        if (!any) {
            throw new WsgError(404, "No account for " + number);
        }
        return reply.append("</f1:account-info>").toString();
    }

    /** Task 2: a new token for linking the account, sent to its number. */
    private String createToken(HttpExchange exchange, byte[] body) throws WsgError {
        checkApp(exchange);
        String alias = text(parse(body), "accountAlias");
        StubServer.Account account = server.byMdn.get(alias);
        if (account == null) {
            throw new WsgError(404, "No account " + alias);
        }
        if (account.locked) {
            return refusal(11);
        }
        account.token = server.newToken();
        account.tokenExpiry = System.currentTimeMillis() + StubServer.TOKEN_LIFETIME;
        return "<f1:create-token-response" + NS + "/>";
    }

    /**
     * Task 3: the device becomes an end point of the account, authorised by the account's PIN or
     * by the token sent for it.
     */
    private String addEndPoint(HttpExchange exchange, String accountName, byte[] body) throws WsgError {
        StubServer.Account account = server.byMdn.get(accountName);
        if (account == null) {
            throw new WsgError(404, "No account " + accountName);
        }
        String[] basic = basic(exchange);
        boolean byToken = "F1:Token".equals(exchange.getRequestHeaders().getFirst("X-F1-Authorization-Type"));
        if (!accountName.equalsIgnoreCase(basic[0])) {
            throw new WsgError(401, "Wrong user " + basic[0]);
        }
        if (!byToken && !account.pin.equals(basic[1])) {
            throw new WsgError(10003, "Wrong PIN");
        }
        if (byToken && (account.token == null || !account.token.equals(basic[1]))) {
            throw new WsgError(10008, "Token not valid");
        }
        if (byToken && account.tokenExpiry < System.currentTimeMillis()) {
            throw new WsgError(10006, "Token expired");
        }
        if (account.locked) {
            return refusal(11);
        }
        Element endPoint = first(parse(body), "endpoint");
        String deviceId = endPoint.getAttribute("endpointid");
        if (byToken && !account.devices.containsKey(deviceId)) {
            int linked = 0;
            for (StubServer.Device device : account.devices.values()) {
                linked += device.linked ? 1 : 0;
            }
            if (linked >= StubServer.LINK_LIMIT) {
                throw new WsgError(4175, "Device link limit reached");
            }
        }
        StubServer.Device device = server.addDevice(account, deviceId);
        device.linked |= byToken;
        device.attributes.putAll(attributes(endPoint));
        server.giveCredentials(device);
        if (byToken) {
            account.token = null;
        }
        return "<f1:end-point-add-response" + NS + "><f1:device userName=\"" + escape(device.userName)
                + "\" password=\"" + escape(device.password) + "\"/><f1:account userName=\""
                + escape(account.userName) + "\" password=\"" + escape(account.pin)
                + "\"/></f1:end-point-add-response>";
    }

    /** Task 4: the attributes of the calling end point, with the account's schedule rule. */
    private String getAttributes(HttpExchange exchange, String userName) throws WsgError {
        StubServer.Account account = server.byUser.get(userName);
        StubServer.Device device = endPoint(exchange, account, userName);
        Map<String, String> attributes = new LinkedHashMap<String, String>(device.attributes);
        if (account.rule != null) {
            attributes.put("sync.schedule", account.rule);
        }
        StringBuilder reply = new StringBuilder("<f1:endpoint-info" + NS + "><f1:attributes>");
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            reply.append("<f1:attribute name=\"").append(escape(entry.getKey())).append("\" value=\"")
                    .append(escape(entry.getValue())).append("\"/>");
        }
        return reply.append("</f1:attributes></f1:endpoint-info>").toString();
    }

    /** Task 5: the device stops being an end point of the account. */
    private String removeEndPoint(HttpExchange exchange, String accountName, String deviceId) throws WsgError {
        StubServer.Account account = server.byMdn.get(accountName);
        if (account == null) {
            throw new WsgError(404, "No account " + accountName);
        }
        StubServer.Device device = account.devices.get(deviceId);
        if (device == null || device.password == null) {
            throw new WsgError(4096, "No end point " + deviceId);
        }
        if (!device.password.equals(basic(exchange)[1])) {
            throw new WsgError(10004, "Wrong device password");
        }
        account.devices.remove(deviceId);
        return "";
    }

    /**
     * Task 6: sets attributes of the calling end point. "sync.schedule" is the account's rule; a
     * new "device.mdn" moves the account along when it is the device's own account.
     */
    private String modifyEndPoint(HttpExchange exchange, String userName, byte[] body) throws WsgError {
        StubServer.Account account = server.byUser.get(userName);
        StubServer.Device device = endPoint(exchange, account, userName);
        if (account.locked) {
            return refusal(11);
        }
        Map<String, String> attributes = attributes(first(parse(body), "endpoint"));
        String newMdn = attributes.get("device.mdn");
        boolean moves = newMdn != null && account.mdn.equals(device.attributes.get("device.mdn"))
                && !newMdn.equals(account.mdn);
        if (moves && server.byMdn.containsKey(newMdn)) {
            throw new WsgError(422, "Number " + newMdn + " in use");
        }
        if (moves) {
            server.moveAccount(account, newMdn);
        }
        if (attributes.containsKey("sync.schedule")) {
            account.rule = attributes.remove("sync.schedule");
        }
        device.attributes.putAll(attributes);
        return "";
    }

    /** Task 7: where the number's client finds the servers. */
    private String serviceUrls(HttpExchange exchange) throws WsgError {
        checkApp(exchange);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        return "<f1:service-urls" + NS + "><f1:url name=\"am\" value=\"" + base + "/am\"/><f1:url name=\"wsg\" value=\""
                + base + "\"/><f1:url name=\"sync\" value=\"" + base + "/sync\"/></f1:service-urls>";
    }

    //--------------------------------------------------------------------

    private void checkApp(HttpExchange exchange) throws WsgError {
        String[] basic = basic(exchange);
        if (!APP_USER.equals(basic[0] + ":" + basic[1])) {
            throw new WsgError(401, "Unknown client");
        }
    }

    /**
     * The end point named by the client authorization Client(tablet, deviceId, devicePassword),
     * checked against Basic(userName, devicePassword).
     */
    private StubServer.Device endPoint(HttpExchange exchange, StubServer.Account account, String userName)
            throws WsgError {
        if (account == null) {
            throw new WsgError(404, "No account " + userName);
        }
        String client = decode(exchange.getRequestHeaders().getFirst("X-F1-Client-Authorization"));
        String deviceId = client.substring(0, client.indexOf(':'));
        deviceId = new String(Base64.getDecoder().decode(deviceId), StandardCharsets.UTF_8);
        deviceId = deviceId.substring(deviceId.indexOf(':') + 1);
        StubServer.Device device = account.devices.get(deviceId);
        if (device == null || device.password == null) {
            throw new WsgError(4096, "No end point " + deviceId);
        }
        if (!device.password.equals(basic(exchange)[1])) {
            throw new WsgError(10004, "Wrong device password");
        }
        return device;
    }

    /** @return user and password of the Authorization header */
    private static String[] basic(HttpExchange exchange) throws WsgError {
        String text = decode(exchange.getRequestHeaders().getFirst("Authorization"));
        int colon = text.indexOf(':');
        if (colon < 0) {
            throw new WsgError(401, "No credentials");
        }
        return new String[] {text.substring(0, colon), text.substring(colon + 1)};
    }

    private static String decode(String header) throws WsgError {
        if (header == null || !header.startsWith("Basic ")) {
            throw new WsgError(401, "No credentials");
        }
        return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    }

    private static Element parse(byte[] body) throws WsgError {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new WsgError(4010, "Invalid XML: " + e.getMessage());
        }
    }

    /** The first element below the root with the local name, matched as the client matches. */
    private static Element first(Element root, String name) throws WsgError {
        NodeList elements = root.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.getTagName().substring(element.getTagName().indexOf(':') + 1).equals(name)) {
                return element;
            }
        }
        throw new WsgError(4010, "No " + name);
    }

    private static String text(Element root, String name) throws WsgError {
        return first(root, name).getTextContent().trim();
    }

    private static Map<String, String> attributes(Element endPoint) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        NodeList elements = endPoint.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.getTagName().endsWith("attribute")) {
                attributes.put(element.getAttribute("name"), element.getAttribute("value"));
            }
        }
        return attributes;
    }

    private static String refusal(int result) {
        return "<f1:response" + NS + " result=\"" + result + "\"/>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the contacts sync server (mounted at /sync): keeps each account's contacts and
 * groups in memory (StubServer.itemsOf, by server id), applies what a client sends and answers
 * with the changes that client has not seen. The wire protocol, and how the server keeps a
 * device record per anchor, is described in the client's ClientCoreImpl.
 * Credentials are checked with StubServer.authenticateSync. A test can make the server busy
 * (503 with Retry-After) or move it (301 with Location).
 */
public class SyncStub implements HttpHandler {

    private static final String VCARD = "text/x-vcard";

    /** An item kept for an account. */
    static class Item {
        String contentType;
        String data;
        int version = 1;

        Item(String contentType, String data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** What one device holds: its local id to server id map, and the version it has of each item. */
    static class Device {
        final Map<String, String> luids = new HashMap<String, String>();
        final Map<String, Integer> seen = new HashMap<String, Integer>();
    }

    private final StubServer server;
    /** user name to (anchor to Device) */
    private final Map<String, Map<String, Device>> devices = new HashMap<String, Map<String, Device>>();
    private int serial;
    private int anchors;
    private int retryAfter;
    private volatile long delay;
    private String movedTo;

    public SyncStub(StubServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String reply = null;
        synchronized (server) {
            if (movedTo != null && !exchange.getRequestURI().getPath().equals(URI.create(movedTo).getPath())) {
                exchange.getResponseHeaders().set("Location", movedTo);
                exchange.sendResponseHeaders(301, -1);
            } else if (retryAfter > 0) {
                exchange.getResponseHeaders().set("Retry-After", String.valueOf(retryAfter));
                exchange.sendResponseHeaders(503, -1);
            } else {
                String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    exchange.sendResponseHeaders(401, -1);
                } else {
                    reply = process(user, body.split("\r?\n"));
                }
            }
        }
        if (reply != null) {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    //--------------------------------------------------------------------
    // state a test arranges or inspects

    /** @return the number of contacts (vCards, not groups) stored for the account */
    public int getContactCount(String userName) {
        return getContacts(userName).size();
    }

    /** @return the vCards stored for the account */
    public List<String> getContacts(String userName) {
        synchronized (server) {
            List<String> contacts = new ArrayList<String>();
            for (Object each : server.itemsOf(userName).values()) {
                Item item = (Item) each;
                if (item.contentType.equals(VCARD)) {
                    contacts.add(item.data);
                }
            }
            return contacts;
        }
    }

    /** A contact that another device stored for the account. */
    public void addContact(String userName, String vCard) {
        synchronized (server) {
            server.itemsOf(userName).put("s" + (++serial), new Item(VCARD, vCard));
        }
    }

    /** Another device's edit of a stored contact: text in its vCard replaced. */
    public void editContact(String userName, String text, String replacement) {
        synchronized (server) {
            for (Object each : server.itemsOf(userName).values()) {
                Item item = (Item) each;
                if (item.data.contains(text)) {
                    item.data = item.data.replace(text, replacement);
                    item.version++;
                }
            }
        }
    }

    /** From now on every request is answered this many milliseconds late. */
    public void setDelay(long millis) {
        delay = millis;
    }

    /** From now on every request is answered 503 with this Retry-After; 0 ends it. */
    public void setBusy(int retryAfterSeconds) {
        synchronized (server) {
            retryAfter = retryAfterSeconds;
        }
    }

    /**
     * Moves the endpoint to newBaseUrl + "/sync": mounts it there on this server, and answers
     * every request to another path 301 with that Location. newBaseUrl must be this server's
     * address with another path, e.g. server.getWsgUrl() + "/moved".
     */
    public void moveTo(String newBaseUrl) {
        synchronized (server) {
            movedTo = newBaseUrl + "/sync";
            server.addContext(URI.create(movedTo).getPath(), this);
        }
    }

    //--------------------------------------------------------------------

    /** @return the account's user name, null if the Basic credentials match none */
    private String authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return server.authenticateSync(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    private String process(String user, String[] lines) {
        Map<String, Device> userDevices = devices.computeIfAbsent(user, k -> new HashMap<String, Device>());
        Map<String, Object> items = server.itemsOf(user);
        String anchor = "0";
        boolean slow = false;
        for (String line : lines) {
            if (line.startsWith("anchor ")) {
                anchor = line.substring(7);
            } else if (line.equals("slow 1")) {
                slow = true;
            }
        }

        if (lines[0].startsWith("MAP ")) {
            Device device = userDevices.get(anchor);
            if (device == null) {
                return "status 508\n";
            }
            for (String line : lines) {
                String[] words = line.split(" ");
                if (words[0].equals("map")) {
                    device.luids.put(words[1], words[2]);
                }
            }
            return "status 200\n";
        }

        Device device = userDevices.remove(anchor);
        if (slow) {
            device = new Device();
        } else if (device == null) {
            return "status 508\n";
        }

        // the client's changes
        for (String line : lines) {
            String[] words = line.split(" ");
            if (words[0].equals("add") || words[0].equals("replace")) {
                String data = new String(Base64.getDecoder().decode(words[3]), StandardCharsets.UTF_8);
                String guid = device.luids.get(words[1]);
                Item item = guid == null ? null : (Item) items.get(guid);
                if (item == null && slow) {
                    for (Map.Entry<String, Object> entry : items.entrySet()) {
                        Item each = (Item) entry.getValue();
                        if (!device.seen.containsKey(entry.getKey()) && each.contentType.equals(words[2]) && each.data.equals(data)) {
                            guid = entry.getKey();
                            item = each;
                            break;
                        }
                    }
                }
                if (item == null) {
                    guid = "s" + (++serial);
                    item = new Item(words[2], data);
                    items.put(guid, item);
                } else if (!item.data.equals(data) || !item.contentType.equals(words[2])) {
                    item.contentType = words[2];
                    item.data = data;
                    item.version++;
                }
                device.luids.put(words[1], guid);
                device.seen.put(guid, item.version);
            } else if (words[0].equals("delete")) {
                String guid = device.luids.remove(words[1]);
                if (guid != null) {
                    items.remove(guid);
                    device.seen.remove(guid);
                }
            }
        }

        // the changes the device has not seen
        String newAnchor = String.valueOf(++anchors);
        StringBuilder reply = new StringBuilder("status 200\nanchor " + newAnchor + "\n");
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            String guid = entry.getKey();
            Item item = (Item) entry.getValue();
            Integer seen = device.seen.get(guid);
            String data = Base64.getEncoder().encodeToString(item.data.getBytes(StandardCharsets.UTF_8));
            if (seen == null) {
                reply.append("add ").append(guid).append(' ').append(item.contentType).append(' ').append(data).append('\n');
            } else if (seen.intValue() != item.version && luidOf(device, guid) != null) {
                reply.append("replace ").append(luidOf(device, guid)).append(' ').append(data).append('\n');
            }
            device.seen.put(guid, item.version);
        }
        for (String guid : new ArrayList<String>(device.seen.keySet())) {
            if (!items.containsKey(guid)) {
                String luid = luidOf(device, guid);
                device.seen.remove(guid);
                if (luid != null) {
                    device.luids.remove(luid);
                    reply.append("delete ").append(luid).append('\n');
                }
            }
        }
        userDevices.put(newAnchor, device);
        return reply.toString();
    }

    private static String luidOf(Device device, String guid) {
        for (Map.Entry<String, String> entry : device.luids.entrySet()) {
            if (entry.getValue().equals(guid)) {
                return entry.getKey();
            }
        }
        return null;
    }
}

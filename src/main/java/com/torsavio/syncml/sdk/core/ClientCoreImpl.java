/*
 * The public synchronize opens each configured dataclass's Database, runs one session on it and
 * closes it, turning the first exception into a SyncResult code. A session builds the text request
 * from the database's records and exchanges it through SyncConnection, starting over as a slow
 * sync on a 508. It then marks the sent items, applies the reply, sends the map and stores the new
 * anchor. fUrl and fMoved are shared by all dataclasses, so a redirect holds for the rest of the
 * run. The listener is called without a null check outside the interrupt requestor, so it must be
 * set before synchronize.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.am.PostConnection;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;

import org.bouncycastle.util.encoders.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Runs a sync session with the contacts sync server for each dataclass of its SyncSettings,
 * on the Database that the Configuration's DatabaseFactory opens for it.
 *
 * Wire protocol (the comment is plain text, not HTML)
 * ===================================================
 * A session is one HTTP POST to the sync URL (SyncSettings.getUrl), and a second one (the map)
 * when the server sent items to add. Each request has the headers "Authorization: Basic "
 * followed by the Base64 of "user:password" (SyncSettings.getUser, getPassword) and
 * "Content-type: text/plain; charset=UTF-8". A body is UTF-8 text, one line per command, each
 * line ending with "\n", its words separated by one space. luid is the client's local id of
 * an item (e.g. "12", "g3"), guid the server's id; neither holds a space. data is the item in
 * its content type ("text/x-vcard": a vCard 2.1; "text/x-f1-mobilecontactgroup": a contact
 * group, see VersitCodecContactGroup), in Base64.
 *
 * Sync request:
 *   SYNC version                    first line; version is SyncSettings.getVersion (2)
 *   anchor a                        the anchor the server gave at the end of the last sync of
 *                                   this database, "0" if there was none
 *   slow 0|1                        1: slow sync, the client sends all its items as adds
 *   add luid contentType data       an item the client added (every item on a slow sync)
 *   replace luid contentType data   an item the client changed
 *   delete luid                     an item the client deleted; deletes come last
 *
 * Sync reply (HTTP 200):
 *   status code                     first line: 200 done; 508 the server does not know the
 *                                   anchor and asks for a slow sync (it applied nothing, the
 *                                   client sends again, slow); 101 server busy; 505 the
 *                                   client's version is not supported (update required)
 *   anchor a                        (200) the anchor the client keeps for its next sync
 *   add guid contentType data       an item the client does not have
 *   replace luid data               a newer version of the client's item luid
 *   delete luid                     the client's item luid was deleted
 *
 * Map request, sent after the client added the server's items:
 *   MAP version
 *   anchor a                        the new anchor of the sync reply
 *   map luid guid                   the local id the client gave to the server's item guid
 * Map reply: "status 200" (508 when the anchor is unknown).
 *
 * The server keeps, per account, the items (by guid, each with a version) and, per anchor it
 * gave out, a device record: the device's luid to guid map and the version it has of each
 * item. A sync with anchor a uses the record of a (a slow sync starts a new record and drops
 * the one of a), applies the client's changes (a slow-sync add whose data equals an item the
 * record does not hold yet is taken as that item, not added twice), replies with every change
 * the device has not seen, and moves the record to a new anchor, unique within the account.
 * The old anchor is then unknown: a client that did not finish its session (and so did not
 * keep the new anchor) gets a 508 next time and recovers with a slow sync.
 *
 * HTTP level: 401 wrong credentials (code 2); 403 forbidden (18); 503 unavailable (19), with
 * "Retry-After" (seconds or an HTTP-date); 301 or 302 moved, with "Location" the new sync URL,
 * which the client follows for the rest of the session and reports (code 20). A connection that
 * fails or is lost is tried again (SyncSettings network retries, delay and timeout).
 *
 * The client: a sync is slow when the kept anchor is "0" or the server replied 508; the client
 * then resets the database (anchor and snapshot) and sends getRecords(), else
 * getModifiedRecords(). After status 200 it marks every item it sent as synced
 * (markDatabaseItem), applies the server's changes to the Database, sends the map, and keeps
 * the new anchor (setAnchor). The sync mode asked for a dataclass is not used: the anchor
 * decides.
 */
public class ClientCoreImpl implements ClientCore {

    /**
     * Values passed to stateChanged, in session order: reading, exchanging, applying, exchanging
     * again when a map is sent, and done once all dataclasses have finished.
     */
    private static final int STATE_READING = 1;
    private static final int STATE_EXCHANGING = 2;
    private static final int STATE_APPLYING = 3;
    private static final int STATE_DONE = 4;

    private Configuration fConfiguration;
    private SyncSettings fSettings;
    private ProgressListener fListener;
    private SyncConnection fConnection;
    /**
     * The current sync URL. It starts from the settings, is replaced by each redirect followed,
     * and is reported in every SyncResult.
     */
    private String fUrl;
    // the last redirect followed, null when none
    private HttpException fMoved;

    public ClientCoreImpl(Configuration configuration, SyncSettings settings, String accountName) {
        this.fConfiguration = configuration;
        this.fSettings = settings;
        this.fUrl = settings.getUrl();
        // One connection, with credentials and network settings fixed here, serves every dataclass
        // and every request.
        fConnection = new SyncConnection(settings.getUser(), settings.getPassword());
        fConnection.setConnectionProperties(settings.getNetworkRetries(), settings.getNetworkRetryDelay(),
                settings.getConnectionTimeout());
        // while the server is awaited, a cancel through the listener interrupts the request
        fConnection.setInterruptRequestor(new InterruptRequestor() {
            // A listener cancels by throwing from communicating. NetworkConnection polls this
            // every 100 ms during an attempt and during retry delays, then closes the transport
            // and throws OperationCancelledException.
            public boolean isInterruptRequested() {
                try {
                    if (fListener != null) {
                        fListener.communicating();
                    }
                    return false;
                } catch (OperationCancelledException e) {
                    return true;
                }
            }
        });
    }

    public void setProgressListener(ProgressListener listener) {
        this.fListener = listener;
    }

    public SyncResult synchronize(String accountName) {
        try {
            DatabaseFactory factory = fConfiguration.getDatabaseFactory();
            Vector<SyncSettings.SyncDataclass> dataclasses = fSettings.getDataclasses();
            for (int i = 0; i < dataclasses.size(); i++) {
                String source = dataclasses.elementAt(i).getLocalName();
                // Each database is closed even when its session throws. The first failure ends the
                // loop, so later dataclasses are not synced in this run.
                Database database = factory.getDatabase(source, accountName);
                try {
                    synchronize(database, source, accountName);
                } finally {
                    database.close();
                }
            }
            // Reached only when every dataclass finished without an exception.
            fListener.stateChanged(STATE_DONE);
        } catch (OperationCancelledException e) {
            return new SyncResult(1, fUrl, e);
        } catch (HttpException e) {
            int status = e.getStatusCode();
            // For example, 401 maps to 2, 403 to 18 and 503 to 19. Any other HTTP status, such as
            // 500 or a redirect without Location, maps to 3.
            return new SyncResult(status == 401 ? 2 : status == 403 ? 18 : status == 503 ? 19 : 3, fUrl, e);
        } catch (TransportException e) {
            return new SyncResult(3, fUrl, e);
        } catch (ConfigurationException e) {
            return new SyncResult(5, fUrl, e);
        } catch (DatabaseException e) {
            return new SyncResult(7, fUrl, e);
        } catch (ServerStatusException e) {
            return new SyncResult(e.fCode, fUrl, e);
        }
        // A run that followed a redirect still succeeds, but reports 20 with the last redirect
        // exception so the caller can learn the new URL.
        return new SyncResult(fMoved == null ? 0 : 20, fUrl, fMoved);
    }

    private void synchronize(Database database, String source, String accountName) throws DatabaseException,
            TransportException, OperationCancelledException, ServerStatusException {
        // An anchor of "0" means no earlier sync of this database completed, so even the first
        // request is slow.
        boolean slow = "0".equals(database.getAnchor());
        Vector<String> sent = new Vector<String>();
        String[] reply;
        // Runs at most twice. A 508 on a normal sync switches to slow and rebuilds the request; a
        // 508 on a slow sync reaches checkStatus and ends as code 4.
        for (;;) {
            fListener.stateChanged(STATE_READING);
            if (slow) {
                // Reset before the request is built, so the anchor line below carries the anchor
                // as it stands after the reset.
                database.reset();
            }
            StringBuffer request = new StringBuffer();
            request.append("SYNC ").append(fSettings.getVersion()).append('\n');
            request.append("anchor ").append(database.getAnchor()).append('\n');
            request.append("slow ").append(slow ? 1 : 0).append('\n');
            DatabaseItemList list = slow ? database.getRecords() : database.getModifiedRecords();
            DatabaseEnumeration items = list.items(accountName);
            // Cleared on every round, so after a 508 only the items of the slow request are marked
            // later.
            sent.removeAllElements();
            while (items.hasMoreElements()) {
                DatabaseItem item = items.nextElement();
                fListener.sendingItem(source, item.getId(), item.modification());
                // Modification 1, 2 and 4 give add, replace and delete lines. An item with any
                // other value gets no line but is still recorded in sent.
                switch (item.modification()) {
                    case 1:
                        // Produces a line such as "add 12 text/x-vcard <Base64>". The content is
                        // Base64-encoded, so the space-separated words stay intact.
                        request.append("add ").append(item.getId()).append(' ').append(item.getContentType()).append(' ')
                                .append(Base64.toBase64String(item.getBinaryValue())).append('\n');
                        break;
                    case 2:
                        request.append("replace ").append(item.getId()).append(' ').append(item.getContentType()).append(' ')
                                .append(Base64.toBase64String(item.getBinaryValue())).append('\n');
                        break;
                    case 4:
                        request.append("delete ").append(item.getId()).append('\n');
                        break;
                }
                sent.addElement(item.getId());
            }
            fListener.stateChanged(STATE_EXCHANGING);
            reply = exchange(request.toString());
            int status = getStatus(reply);
            if (status == 508 && !slow) {
                slow = true;
                continue;
            }
            // Anything but 200 here throws a ServerStatusException, so nothing is marked or
            // applied and the anchor is not changed.
            checkStatus(status);
            break;
        }

        fListener.stateChanged(STATE_APPLYING);
        // the server has the client's changes
        for (int i = 0; i < sent.size(); i++) {
            DatabaseItem item = database.get(sent.elementAt(i));
            database.markDatabaseItem(item, item.modification() == 1);
        }
        int adds = 0;
        int replaces = 0;
        int deletes = 0;
        // A counting pass before applying, so the listener gets totals before the first
        // receivingItem. Index 0 is the status line.
        for (int i = 1; i < reply.length; i++) {
            if (reply[i].startsWith("add ")) {
                adds++;
            } else if (reply[i].startsWith("replace ")) {
                replaces++;
            } else if (reply[i].startsWith("delete ")) {
                deletes++;
            }
        }
        // The first number is the sum; for example, 2 adds, 1 replace and 0 deletes give 3.
        fListener.receivedChangesEstimation(source, adds + replaces + deletes, adds, deletes, 0, replaces);
        String anchor = null;
        StringBuffer map = new StringBuffer();
        for (int i = 1; i < reply.length; i++) {
            // Reply lines use single spaces, so "add guid contentType data" gives words 1 to 3 as
            // guid, type and data, and "replace luid data" gives luid and data.
            String[] words = reply[i].split(" ");
            if (words[0].equals("anchor")) {
                anchor = words[1];
            } else if (words[0].equals("add")) {
                // The database chooses the new local id, and the map line pairs it with the
                // server's guid as "map luid guid".
                DatabaseItem item = database.add(Base64.decode(words[3]), words[2], null);
                map.append("map ").append(item.getId()).append(' ').append(words[1]).append('\n');
                fListener.receivingItem(source, item.getId(), 1);
            } else if (words[0].equals("replace")) {
                database.replace(words[1], Base64.decode(words[2]), false);
                fListener.receivingItem(source, words[1], 2);
            } else if (words[0].equals("delete")) {
                database.delete(words[1]);
                fListener.receivingItem(source, words[1], 4);
            }
        }
        // Only the server's adds need a map; replaces and deletes name the client's own luids.
        if (map.length() > 0) {
            fListener.stateChanged(STATE_EXCHANGING);
            // The map carries the new anchor from the sync reply, and its status is checked by the
            // same rules as the sync reply.
            checkStatus(getStatus(exchange("MAP " + fSettings.getVersion() + "\nanchor " + anchor + "\n" + map)));
        }
        // Stored last, so a failure anywhere earlier in the session leaves the previous anchor in
        // place.
        database.setAnchor(anchor);
    }

    /**
     * Posts the request to the sync URL, following redirects; the URL a redirect names is used
     * for the rest of the session.
     * @return the lines of the reply
     */
    private String[] exchange(String request) throws TransportException, OperationCancelledException {
        // Loops while the server answers with a redirect that has a Location. Each redirect
        // replaces fUrl, and the same request is posted again to the new URL.
        for (;;) {
            fListener.communicating();
            try {
                return fConnection.send(fUrl, request);
            } catch (HttpException e) {
                Object location = e.getHeader("location");
                if ((e.getStatusCode() != 301 && e.getStatusCode() != 302) || location == null) {
                    throw e;
                }
                // Resolved against the current URL, so a relative Location keeps the current
                // scheme and host.
                fUrl = URI.create(fUrl).resolve((String) location).toString();
                fMoved = e;
            }
        }
    }

    private static int getStatus(String[] reply) throws ServerStatusException {
        if (!reply[0].startsWith("status ")) {
            throw new ServerStatusException(4, "Unexpected reply of the sync server: " + reply[0]);
        }
        // "status 508" becomes "508" after the 7-character prefix; trim drops trailing spaces or a
        // carriage return.
        return Integer.parseInt(reply[0].substring(7).trim());
    }

    private static void checkStatus(int status) throws ServerStatusException {
        // 101 maps to 8 and 505 to 12. Every other non-200 status, including a 508 on a slow sync,
        // maps to 4.
        switch (status) {
            case 200:
                return;
            case 101:
                throw new ServerStatusException(8, "Sync server busy");
            case 505:
                throw new ServerStatusException(12, "Client update required");
            default:
                throw new ServerStatusException(4, "Sync server status " + status);
        }
    }

    /**
     * A reply status other than 200; fCode is the SyncResult code.
     */
    private static class ServerStatusException extends F1Exception {
        /**
         * Passed unchanged to SyncResult as the result code.
         */
        private int fCode;

        ServerStatusException(int code, String message) {
            super(message);
            this.fCode = code;
        }
    }

    /**
     * One POST to the sync server per send, under the network retries, delay and timeout.
     */
    private static class SyncConnection extends PostConnection {

        SyncConnection(String user, String password) {
            super(new Transport(), "text/plain; charset=UTF-8");
            // Computed once per connection; for example, user "u" and password "p" give "Basic
            // dTpw", the Base64 of "u:p".
            getConnectionInfo().headers.put("Authorization",
                    "Basic " + Base64.toBase64String((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }

        String[] send(String url, String request) throws TransportException, OperationCancelledException {
            getConnectionInfo().setUrl(url);
            // String.split drops trailing empty strings, so the final newline adds no empty line.
            // An empty body still yields one element "", which getStatus rejects with code 4.
            return post(request).split("\n");
        }
    }
}

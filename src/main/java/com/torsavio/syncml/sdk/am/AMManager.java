/*
 * Queues account management transactions and exchanges them with the server in a single POST. send
 * encodes each queued transaction on its own line, posts the text through the inherited post
 * method, splits the reply text into lines and hands line i to transaction i. The reply order must
 * therefore match the request order. The queue is never cleared, so get(i) still works after send,
 * and calling send again posts every earlier transaction once more along with any added since.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Vector;

/**
 * Client of the account management (AM) server. Transactions are queued with add and sent
 * together by send, in one HTTP exchange; get(i) then gives the i-th transaction with its reply.
 *
 * Wire format (the comment is plain text, not HTML)
 * =================================================
 * Request: one HTTP POST to the AM URL (session preference "am_connection_url", used as
 * is), header "Content-type" set to the AM encoding (preference "conEnc", default "text/plain").
 * The body is UTF-8 text, one line per transaction in the order added, each line ending with
 * "\n". A line is "key=value" pairs joined by "&", values URL-encoded
 * (application/x-www-form-urlencoded: space as "+", others as %XX). The first pair is
 * "type=N"; the others follow in any order, and a parameter the client does not have (null) is
 * left out; an empty one is sent as "key=".
 *
 * type  transaction            parameters
 *  1    updates check          number model clientVersion baseModel
 *  2    retrieve long codes    number userName model clientVersion baseModel [country]
 *  5    request PIN            account userName model baseModel clientVersion tablet
 *  6    create new account     number pin pinSms deviceId model clientVersion baseModel email subscriberId
 *  7    reuse old account      as 6; number is the account name
 *  8    update device          account userName pin deviceId model clientVersion baseModel subscriberId
 * 11    get items number       account authUser authPassword itemsType clientVersion
 * 12    change PIN             account userName pin newPin model baseModel clientVersion deviceId
 * 13    update phone number    number authUser authPassword deviceId newNumber clientVersion
 * 14    forgot PIN             account userName clientVersion channel
 * 17    get account status     account userName clientVersion
 * 18    check user             number clientVersion subscriberId
 * 31    store schedule         account authUser authPassword rule clientVersion
 * 32    restore schedule       account authUser authPassword clientVersion
 * 33    create account only    as 7
 *
 * Every line may also carry "platform" (the session's platform name). Booleans (tablet, pinSms)
 * are "true" or "false", numbers (itemsType, channel) decimal. number and account are phone
 * numbers (MDNs) or account names; pin and authPassword are secrets: the client's PIN or the
 * auth password it derived from it; rule is a schedule rule such as "D1 0130".
 *
 * Reply: HTTP 200, a UTF-8 text body, one line per request line in the same order, in the
 * same "key=value&..." form. Keys:
 *
 * result          required: 0 success; failures 1 failed, 2 FMS connection failed,
 *                 3 authentication failed (bad PIN or credentials), 4 operation not allowed,
 *                 5 device locked, 6 user not eligible, 11 account locked,
 *                 12 invalid account state, others unspecified
 * status          type 1: 0 no update, 1 optional update, 2 mandatory update;
 *                 type 5: PIN request status; type 17: account status;
 *                 type 18: 1 if the number has an account, 0 if not
 * url             type 1: where to get the update
 * userName        types 6, 7, 33: the new account's user name; type 18 (status 1): the
 *                 account's user name
 * pin             types 5, 6, 7, 8, 33: the account PIN when the server tells it
 * expirationDate  types 6, 7, 17: milliseconds since 1970-01-01 UTC
 * itemsNum        type 11: number of items stored for the account
 * countries       type 2: comma-separated dialing codes, e.g. "1,44"; the first one is used
 * rule            type 32: the stored schedule rule
 * accountStates   type 17: comma-separated state names
 *
 * Keys that do not apply are left out; unknown keys are ignored. A transaction without a reply
 * line has result -1. HTTP failures: 403 and 503 (optionally with "Retry-After") are reported
 * as such; other non-2xx statuses carry no result.
 */
public class AMManager extends PostConnection {

    /**
     * Insertion order is the line order of the request and of the reply matching.
     */
    private final Vector fTransactions = new Vector();

    /**
     * @param url the AM URL
     * @param encoding the request content type
     */
    public AMManager(Transport transport, String url, String encoding) {
        // The encoding goes to PostConnection, and the URL is stored on its connection info
        // unchanged.
        super(transport, encoding);
        getConnectionInfo().setUrl(url);
    }

    public void add(AMTransaction transaction) {
        fTransactions.addElement(transaction);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to size minus one, as
     * Vector.elementAt does.
     */
    public AMTransaction get(int index) {
        return (AMTransaction) fTransactions.elementAt(index);
    }

    /**
     * Sends every queued transaction in one request and reads each one's reply line.
     */
    public void send() throws TransportException, OperationCancelledException {
        // An empty queue sends no request at all.
        if (fTransactions.isEmpty()) {
            return;
        }
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < fTransactions.size(); i++) {
            // Every line ends with '\n', including the last one.
            body.append(get(i).encode()).append('\n');
        }
        // The pattern accepts both "\n" and "\r\n" endings. split drops trailing empty strings, so
        // a final newline adds no extra line, while an empty reply still gives one empty line for
        // the first transaction.
        String[] lines = post(body.toString()).split("\r?\n");
        // Bounded by both counts: extra reply lines are ignored, and transactions past the last
        // line get no setResponse call. E.g. three transactions and a two-line reply leave the
        // third untouched.
        for (int i = 0; i < fTransactions.size() && i < lines.length; i++) {
            get(i).setResponse(lines[i]);
        }
    }
}

/*
 * Answers each non-empty line of the POSTed body in turn. The line's pairs are URL-decoded into a
 * map, and transact works out a result code and extra fields while holding the StubServer lock.
 * The reply line starts with result= and follows it with the URL-encoded fields in the order they
 * were added.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the account management (AM) server: one POST, one "key=value&..." line per
 * transaction, answered line by line in the same order (the wire format is in the client's
 * AMManager). Results: 0 success, 1 failed (e.g. unknown account), 3 authentication failed
 * (a wrong PIN; PIN_TRIES of them in a row lock the account), 4 not allowed, 11 account locked.
 */
class AmStub implements HttpHandler {

    /** The dialing codes the server knows; the client uses the first. */
    private static final String COUNTRIES = "1,44";

    private final StubServer server;

    AmStub(StubServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder reply = new StringBuilder();
        for (String line : body.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            Map<String, String> in = new HashMap<String, String>();
            for (String pair : line.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    in.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            Map<String, String> out = new LinkedHashMap<String, String>();
            int result;
            synchronized (server) {
                result = transact(in, out);
            }
            reply.append("result=").append(result);
            for (Map.Entry<String, String> entry : out.entrySet()) {
                reply.append('&').append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
            reply.append('\n');
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private int transact(Map<String, String> in, Map<String, String> out) {
        int type = Integer.parseInt(in.get("type"));
        switch (type) {
            case 1: // updates check
                out.put("status", String.valueOf(server.updateStatus));
                if (server.updateStatus > 0 && server.updateUrl != null) {
                    out.put("url", server.updateUrl);
                }
                return 0;
            case 2: // long codes
                out.put("countries", COUNTRIES);
                return 0;
            case 18: { // check user
                StubServer.Account account = server.byMdn.get(in.get("number"));
                out.put("status", account == null ? "0" : "1");
                if (account != null) {
                    out.put("userName", account.userName);
                }
                return 0;
            }
            case 6: // create new
            case 7: // reuse old: the number's account, if any, is taken over with the new PIN
            case 33: { // create account only: as 7, without registering the device
                String number = in.get("number");
                StubServer.Account account = server.byMdn.get(number);
                if (account != null && type == 6) {
                    return 4;
                }
                if (account != null && account.locked) {
                    return 11;
                }
                if (account == null) {
                    account = server.newAccount(number, in.get("pin"));
                } else {
                    account.pin = in.get("pin");
                }
                account.pinRequestAllowed = "true".equals(in.get("pinSms"));
                if (type != 33) {
                    server.addDevice(account, in.get("deviceId"));
                }
                out.put("userName", account.userName);
                out.put("expirationDate", String.valueOf(account.expirationDate));
                return 0;
            }
            case 11: // items number
            case 13: // update phone number
            case 31: // store schedule
            case 32: { // restore schedule
                StubServer.Account account = server.authenticate(in.get("authUser"), in.get("authPassword"));
                if (account == null) {
                    return 3;
                }
                if (account.locked) {
                    return 11;
                }
                if (type == 11) {
                    out.put("itemsNum", String.valueOf(account.items.size()));
                } else if (type == 13) {
                    String newNumber = in.get("newNumber");
                    if (!account.mdn.equals(in.get("number")) || newNumber == null) {
                        return 1;
                    }
                    StubServer.Account other = server.byMdn.get(newNumber);
                    if (other != null && other != account) {
                        return 4;
                    }
                    server.moveAccount(account, newNumber);
                } else if (type == 31) {
                    account.rule = in.get("rule");
                } else if (account.rule != null) {
                    out.put("rule", account.rule);
                }
                return 0;
            }
        }
        // the rest name the account by its number and user name
        StubServer.Account account = server.byMdn.get(in.get("account"));
        String userName = in.get("userName");
        if (account == null || (userName != null && userName.length() > 0 && !userName.equals(account.userName))) {
            return 1;
        }
        if (type == 17) { // account status
            out.put("status", account.locked ? "1" : "0");
            out.put("expirationDate", String.valueOf(account.expirationDate));
            out.put("accountStates", account.locked ? "LOCKED" : "ACTIVE");
            return 0;
        }
        if (account.locked) {
            return 11;
        }
        switch (type) {
            case 5: // request PIN: told only when the account allows it (status 1)
                out.put("status", account.pinRequestAllowed ? "1" : "0");
                if (account.pinRequestAllowed) {
                    out.put("pin", account.pin);
                }
                return 0;
            case 14: // forgot PIN: sent to the number by SMS when the account allows it
                return account.pinRequestAllowed ? 0 : 4;
            case 8: // update device
                if (!account.pin.equals(in.get("pin"))) {
                    return wrongPin(account);
                }
                account.wrongPins = 0;
                server.addDevice(account, in.get("deviceId"));
                return 0;
            case 12: // change PIN
                if (!account.pin.equals(in.get("pin")) || in.get("newPin") == null) {
                    return wrongPin(account);
                }
                account.wrongPins = 0;
                account.pin = in.get("newPin");
                return 0;
            default:
                return 1;
        }
    }

    /** A wrong PIN; the account locks after StubServer.PIN_TRIES of them in a row. */
    private int wrongPin(StubServer.Account account) {
        if (++account.wrongPins >= StubServer.PIN_TRIES) {
            account.locked = true;
        }
        return 3;
    }
}

/*
 * Sends HTTP requests in two steps. open() builds a configured HttpURLConnection from a
 * WsgConnectionInfo and parks it, with the optional body, in per-thread slots. exchange() then
 * writes the body, checks the status and buffers the reply from those slots. prepareAndConnect
 * runs both steps at once; prepareWsgPost only prepares, so the caller must call exchange()
 * afterwards on the same thread, since another thread's slots hold its own connection. close()
 * removes the calling thread's connection.
 */
package com.torsavio.syncml.sdk.transport;

import com.torsavio.syncml.sdk.http.HttpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HTTP over java.net.HttpURLConnection, registered as a service and shared: each thread has its
 * own request, so clients on different threads do not meet. The connection a thread prepared
 * is kept until its next request or its close().
 * <p>
 * The reply body is read whole before it is returned, so every I/O failure surfaces here: a
 * failed or lost connection throws TransportException with detail 1. A status other than 2xx
 * throws HttpException with the status and reply headers. Redirects are not followed: a 301 or
 * 302 comes back as HttpException with its "Location" header.
 */
public class Transport {

    /**
     * Per-thread HttpURLConnection set by open() and read by exchange() and close(); null on a
     * thread that has prepared nothing.
     */
    private ThreadLocal fConnection = new ThreadLocal();
    /**
     * Per-thread request body; null means nothing is written and no output stream is opened.
     */
    private ThreadLocal fBody = new ThreadLocal();

    /**
     * Sends a request without a body (GET, DELETE) and returns the reply body.
     */
    public InputStream prepareAndConnect(WsgConnectionInfo connectionInfo) throws TransportException {
        open(connectionInfo, null);
        return exchange();
    }

    /**
     * Prepares a request with a body (POST, PUT); exchange() sends it.
     */
    public void prepareWsgPost(WsgConnectionInfo connectionInfo, byte[] body) throws TransportException {
        open(connectionInfo, body);
    }

    /**
     * Sends the prepared request and returns the reply body.
     */
    public InputStream exchange() throws TransportException {
        HttpURLConnection connection = (HttpURLConnection) fConnection.get();
        byte[] body = (byte[]) fBody.get();
        try {
            // Only a non-null body turns on output; an empty array still opens the stream and
            // writes nothing.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }
            // getResponseCode sends the request if the body write has not already done so; its
            // IOException also ends in the catch below.
            int status = connection.getResponseCode();
            // Only 200 to 299 pass: a 204 returns an empty stream, while 301, 304 or 404 all
            // become HttpException.
            if (status < 200 || status > 299) {
                Hashtable headers = new Hashtable();
                // Index 0 is the status line, whose key is null, so the inner check skips it; the
                // loop stops at the first index with no field.
                for (int i = 0; connection.getHeaderField(i) != null; i++) {
                    if (connection.getHeaderFieldKey(i) != null) {
                        headers.put(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
                    }
                }
                // The failed connection is dropped before throwing, so it is never read again.
                connection.disconnect();
                throw new HttpException(status, headers);
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream(256);
            byte buff[] = new byte[512];
            int len;
            // Copies 512 bytes at a time until read returns -1, so a connection lost mid-reply
            // fails here and not in the caller.
            while ((len = is.read(buff)) != -1) {
                reply.write(buff, 0, len);
            }
            is.close();
            return new ByteArrayInputStream(reply.toByteArray());
        } catch (IOException e) {
            // Every IOException from writing, the status or reading becomes detail 1, with the URL
            // in the message.
            throw new TransportException("Connection to " + connection.getURL() + " failed: " + e, e, 1);
        }
    }

    /**
     * Drops the calling thread's connection.
     */
    public void close() {
        HttpURLConnection connection = (HttpURLConnection) fConnection.get();
        // The slot is cleared before disconnecting, so a second close() finds null and does
        // nothing.
        fConnection.remove();
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void open(WsgConnectionInfo connectionInfo, byte[] body) throws TransportException {
        // The body is stored before the connection is opened, so exchange() later sends the body
        // of the latest prepare on this thread.
        fBody.set(body);
        try {
            // The full URL is the base URL plus the appended path; a malformed URL throws
            // MalformedURLException, an IOException, and so ends in the catch as detail 1.
            HttpURLConnection connection = (HttpURLConnection) new URL(connectionInfo.getRequestUrl()).openConnection();
            connection.setInstanceFollowRedirects(false);
            // An unknown method name throws ProtocolException, also an IOException.
            connection.setRequestMethod(connectionInfo.httpRequestType);
            // Each header value is cast to String, so a value of another type throws
            // ClassCastException here.
            Enumeration names = connectionInfo.headers.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                connection.setRequestProperty(name, (String) connectionInfo.headers.get(name));
            }
            // The connection is stored only after every setting has succeeded.
            fConnection.set(connection);
        } catch (IOException e) {
            throw new TransportException("Cannot open " + connectionInfo.getRequestUrl() + ": " + e, e, 1);
        }
    }
}

/*
 * post keeps the UTF-8 bytes of the body and calls requestNetwork, which runs runNetwork on a
 * worker thread for each attempt. runNetwork prepares the POST from the shared connection info and
 * the request bytes, then copies the reply stream into fResponse in 256-byte chunks. Every reset
 * and write happens under this object's lock after an isCallerActive check, so an attempt the
 * caller abandoned cannot add to the buffer the caller later reads.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Posts one UTF-8 body through a Transport and keeps the reply, under the network retries,
 * delay, timeout and interrupt control of NetworkConnection: the exchange of AMManager and of
 * the sync core.
 */
public class PostConnection extends NetworkConnection {

    private final Transport fTransport;
    /**
     * Made once and reused for every post. Subclasses add headers and set the URL on it before
     * posting.
     */
    private final WsgConnectionInfo fConnectionInfo = new WsgConnectionInfo();
    private final ByteArrayOutputStream fResponse = new ByteArrayOutputStream(256);
    private byte[] fRequest;

    public PostConnection(Transport transport, String contentType) {
        this.fTransport = transport;
        fConnectionInfo.isPostRequest = true;
        fConnectionInfo.httpRequestType = "POST";
        fConnectionInfo.headers.put("Content-type", contentType);
    }

    /**
     * @return the URL, the headers and the method of the request
     */
    public WsgConnectionInfo getConnectionInfo() {
        return fConnectionInfo;
    }

    /**
     * @return the reply body
     */
    public String post(String body) throws TransportException, OperationCancelledException {
        // Kept for the whole requestNetwork call, so every retry of this post sends the same
        // bytes. It is cleared afterwards even when the request fails.
        fRequest = body.getBytes(StandardCharsets.UTF_8);
        try {
            requestNetwork();
        } finally {
            fRequest = null;
        }
        // Holds only the bytes of the attempt that succeeded, because each attempt resets the
        // buffer before reading.
        return new String(fResponse.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void runNetwork() throws TransportException {
        // Uses the same lock as isCallerActive and abandon, so a check and the reset or write that
        // follows cannot interleave with the caller giving up on this attempt.
        synchronized (this) {
            if (!isCallerActive())
                return;
            fResponse.reset();
        }
        fTransport.prepareWsgPost(fConnectionInfo, fRequest);
        InputStream is = fTransport.exchange();
        byte buff[] = new byte[256];
        try {
            int len;
            while ((len = is.read(buff)) != -1) {
                synchronized (this) {
                    if (!isCallerActive())
                        return;
                    fResponse.write(buff, 0, len);
                }
            }
        } catch (IOException e) {
            // Detail 1 marks a lost connection, so NetworkConnection retries an attempt whose read
            // fails.
            throw new TransportException("I/O operation failed", e, 1);
        }
    }

    @Override
    public void closeNetwork() {
        fTransport.close();
    }
}

/*
 * Queues WsgTransaction objects, stamping each with the session id, and sends only when exactly
 * one is queued. send serializes that transaction with toString, stores the bytes in req and calls
 * the base class requestNetwork. runNetwork writes the server reply into baos, and send returns
 * that as a String that goes back into the transaction with the XMLHandler. An HTTP 301 or 302
 * rewrites the URL in the shared WsgConnectionInfo before retrying, and a 301 also marks it as
 * moved so the owning service can persist the new URL.
 */
package com.torsavio.sync.service.wsg;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.NetworkConnection;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class WsgManager extends NetworkConnection
{
    private final Transport transport;
    private final WsgConnectionInfo connectionInfo;
    private final String sessionID;
    private final Vector transactions;
    /**
     * Holds the response body between runNetwork and send. It is reset at the start of each
     * runNetwork pass, so a redirect retry discards any partial data.
     */
    private final ByteArrayOutputStream baos;
    /**
     * Request bytes, set by send only for the duration of one network request and then cleared.
     */
    private byte[] req;
    private XMLHandler xmlHandler; 

    public String appendUrl = null;


    public WsgManager(Transport transport, ConnectionInfo connectionInfo, String sessionID, XMLHandler xmlHandler)
    {
        this.transport = transport;
        // The cast fails with ClassCastException unless the caller passes a WsgConnectionInfo.
        // WsgService reads this same instance afterwards to see whether the URL moved.
        this.connectionInfo = (WsgConnectionInfo)connectionInfo;
        this.sessionID = sessionID;
        transactions = new Vector();
        baos = new ByteArrayOutputStream(256);
        this.xmlHandler = xmlHandler; 
    }

    public void add(WsgTransaction tx)
    {
        tx.setSessionId(sessionID);
        transactions.addElement(tx);
        
    }

    public void send() throws TransportException, OperationCancelledException
    {
        // Does nothing when zero or two or more transactions are queued. Only a single queued
        // transaction is ever sent, and the queue is not cleared here.
        if ( (transactions.isEmpty()) || (transactions.size() != 1))
        {
            return;
        }

        WsgTransaction tx = (WsgTransaction) transactions.elementAt(0);
        
        tx.setResponse(send(tx.toString()), xmlHandler);
        
    }

    public WsgTransaction get(int i)
    {
        return (WsgTransaction) transactions.elementAt(i);
    }

    public void clear()
    {
        transactions.removeAllElements();
    }

    public int size()
    {
        return transactions.size();
    }

    private String send(String request) throws TransportException, OperationCancelledException
    {
        req = request.getBytes();
        try
        {
            requestNetwork();
            return new String(baos.toByteArray());
        }
        finally
        {
            // Runs even when the request throws, so a later call cannot resend stale bytes.
            req = null;
        }
    }

    @Override
    public void runNetwork() throws TransportException
    {
        InputStream is;
        byte buff[] = new byte[32];
        try
        {
            // The active check and the reset share a lock with each chunk write below, so a caller
            // that goes inactive stops any further writes into baos.
            synchronized (this)
            {
                if (!isCallerActive())
                    return;
                baos.reset();
            }

            // When the connection is not a POST, it only connects and reads the reply, and req is
            // not sent.
            if (!connectionInfo.isPostRequest)
            {
                is = transport.prepareAndConnect(connectionInfo);
                do
                {
                    int len = is.read(buff);
                    if (len == -1)
                        break;

                    synchronized (this)
                    {
                        if (!isCallerActive())
                            return;
                        baos.write(buff, 0, len);
                    }
                } while (true);
                return;
            }
            // POST path: the stored request bytes are handed to the transport, and exchange
            // returns the reply stream.
            transport.prepareWsgPost(connectionInfo, req);
            
            is = transport.exchange();
            do
            {
                int len = is.read(buff);
                if (len == -1)
                    break;

                synchronized (this)
                {
                    if (!isCallerActive())
                        return;
                    baos.write(buff, 0, len);
                }
            } while (true);
        }
        catch (IOException ioe)
        {
            throw new TransportException("I/O operation failed", ioe);
        }
        catch (HttpException clientExc) 
        {
            // 302 = moved temporarily, 301 = moved permanently
            if (clientExc.getStatusCode() == 302 || clientExc.getStatusCode() == 301) 
            {
                // Only a permanent move sets the moved flag, which makes WsgService save the new
                // URL. A temporary move just retries this once.
                if(clientExc.getStatusCode() == 301 ){
                	connectionInfo.setMoved(true);	
                }
                System.out.println("Moved");
                // handle redirect: extract real server url and update connection url in connection info
                String origUrl = connectionInfo.getUrl();
                String locUrl = (String) clientExc.getHeader("Location");
                // Builds the new server URL from the current URL and the Location header.
                String newUrl = Utils.extractServerUrl(origUrl, locUrl);
                connectionInfo.setUrl(newUrl);
                transport.close();
                // re-execute with new connection url
                System.out.println("Trying with new url " + newUrl);
                // Retries with the updated URL by recursion, one call deeper per redirect hop.
                // Exceptions from the retry are not caught by the sibling catch clauses below.
                runNetwork();
            }
            else
            {
                    // Any other HTTP status is rethrown unchanged rather than rewrapped as the
                    // TransportException below.
                    throw clientExc;
            }
        }
        catch (TransportException t)
        {
            // Rewraps a transport failure with its detail both in the message and as the exception
            // detail, under a new empty IOException cause.
            throw new TransportException("HTTP response code is not OK ("+t.getExceptionDetail()+')',
                                         new IOException(), t.getExceptionDetail());
        }
    }

    @Override
    public void closeNetwork()
    {
        transport.close();
    }

	public void setAppendUrl(String oldUrl) {
		this.appendUrl = oldUrl;
	}

	public WsgConnectionInfo getWsgConnectionInfo() {
		return this.connectionInfo;
	}
}

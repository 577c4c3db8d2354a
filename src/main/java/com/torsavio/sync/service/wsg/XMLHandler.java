/*
 * Parses a WSG reply string into a DOM tree and returns its root element. Any parse failure
 * becomes a TransportException with detail UNKNOWN_ERROR.
 */
package com.torsavio.sync.service.wsg;

import com.torsavio.sync.service.common.WSGErrorCodes;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Parses WSG replies for WsgTransaction; registered as a service under its class name. The
 * parser is not namespace aware, so element names keep their prefix as written.
 */
public class XMLHandler {

    /**
     * @return the root element of the reply
     * @throws TransportException with detail WSGErrorCodes.UNKNOWN_ERROR if the reply is not
     *         well-formed XML
     */
    public Element parse(String xml) throws TransportException {
        try {
            // A new factory and builder are made on each call. Catching Exception also covers
            // builder configuration and I/O failures, not only malformed XML.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new TransportException("Malformed WSG reply: " + e, e, WSGErrorCodes.UNKNOWN_ERROR);
        }
    }
}

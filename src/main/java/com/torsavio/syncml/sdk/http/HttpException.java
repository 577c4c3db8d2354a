/*
 * Carries a non-2xx HTTP reply as a TransportException, keeping the status code and the headers
 * that sync results use (the 503 retry-after and the 301/302 location). The constructor copies the
 * headers under lower-cased names and parses retry-after once, so getHeader finds the same entry
 * whatever case the caller uses.
 */
package com.torsavio.syncml.sdk.http;

import com.torsavio.syncml.sdk.transport.TransportException;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A reply whose HTTP status is not 2xx. It keeps the status and the reply headers; header
 * names are matched without regard to case, and "retry-after" is a Date when it holds an
 * HTTP-date, otherwise the String as sent (a number of seconds).
 */
public class HttpException extends TransportException {

    private int fStatusCode;
    private Hashtable fHeaders = new Hashtable();

    /**
     * @param headers header name to String value, as received
     */
    public HttpException(int statusCode, Hashtable headers) {
        super("HTTP response code " + statusCode, null);
        this.fStatusCode = statusCode;
        Enumeration names = headers.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object value = headers.get(name);
            // Lower-casing with Locale.US keeps names like "Retry-After" the same under any
            // default locale. Two names that differ only in case collapse to one entry, and which
            // one wins depends on the Hashtable's key order.
            name = name.toLowerCase(Locale.US);
            if (name.equals("retry-after")) {
                // Only retry-after is converted; a seconds value such as "120" does not match the
                // date pattern and stays the String "120".
                value = parseHttpDate((String) value);
            }
            fHeaders.put(name, value);
        }
    }

    public int getStatusCode() {
        return fStatusCode;
    }

    /**
     * @return the header value, or null if the reply had no such header
     */
    public Object getHeader(String name) {
        // Lower-cases the lookup name the same way the constructor did, so "Location" and
        // "location" find the same entry.
        return fHeaders.get(name.toLowerCase(Locale.US));
    }

    /**
     * Builds a new formatter on each call for the weekday, day, month, year, time and zone form,
     * read in GMT. Returns a Date on success and the trimmed-away original String on
     * ParseException.
     */
    private static Object parseHttpDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value.trim());
        } catch (java.text.ParseException e) {
            return value;
        }
    }
}

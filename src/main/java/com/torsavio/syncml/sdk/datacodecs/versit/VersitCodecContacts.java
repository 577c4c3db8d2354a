/*
 * Converts between the field model and versit text. encodeBinary writes a fixed header, one
 * property line per value, then a footer, using quoted-printable only for values outside printable
 * ASCII. decodeBinary joins physical lines into logical lines, checks the header and rebuilds the
 * field table. The object name and version are constructor state, which is what lets
 * VersitCodecContactGroup reuse every step. All byte conversion goes through toUtf8 or a UTF-8
 * decode.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The vCard 2.1 codec of contacts ("text/x-vcard"); the field model is described in
 * ContentCodec. Encoding writes BEGIN:VCARD, VERSION:2.1, then the properties sorted by name
 * (so the same fields always give the same bytes), then END:VCARD, lines ending with CRLF, in
 * UTF-8. A value holding characters outside printable ASCII (line breaks, accents) is written
 * with ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8. Decoding accepts folded lines and
 * quoted-printable soft line breaks.
 */
public class VersitCodecContacts implements ContentCodec {

    /**
     * Every written line ends with CRLF; decoding also accepts a bare CR or LF.
     */
    private static final String CRLF = "\r\n";

    /**
     * The only option setOption accepts.
     */
    private static final int OPTION_UTC_DATES = 2;

    private String fObject;
    private String fVersion;
    private int fOptions;

    public VersitCodecContacts() {
        this("VCARD", "2.1");
    }

    /**
     * @param object the versit object name, as in BEGIN:object
     */
    protected VersitCodecContacts(String object, String version) {
        this.fObject = object;
        this.fVersion = version;
    }

    /**
     * Option 2 tells that the DAO keeps dates in UTC; no field of the model is a date, so it
     * does not change the encoding.
     */
    public void setOption(int option) throws ContentCodecException {
        // Any other value is rejected rather than ignored. Options combine by OR, so setting 2
        // twice leaves the same state.
        if (option != OPTION_UTC_DATES) {
            throw new ContentCodecException("Unknown codec option " + option);
        }
        fOptions |= option;
    }

    public Vector<DatabaseSupportedField> formatSupportedFields(Vector<String> fieldNames) {
        Vector<DatabaseSupportedField> fields = new Vector<DatabaseSupportedField>();
        for (int i = 0; i < fieldNames.size(); i++) {
            fields.addElement(new DatabaseSupportedField(fieldNames.elementAt(i)));
        }
        return fields;
    }

    public byte[] encodeBinary(Hashtable<String, Vector<String>> fields) throws ContentCodecException {
        StringBuffer out = new StringBuffer();
        out.append("BEGIN:").append(fObject).append(CRLF);
        out.append("VERSION:").append(fVersion).append(CRLF);
        // Sorting the keys makes the output independent of Hashtable order, e.g. EMAIL, FN, N,
        // NOTE, ORG, TEL;CELL. Values under one name keep their Vector order.
        Vector<String> names = new Vector<String>(fields.keySet());
        Collections.sort(names);
        for (int i = 0; i < names.size(); i++) {
            String name = names.elementAt(i);
            Vector<String> values = fields.get(name);
            for (int j = 0; j < values.size(); j++) {
                String value = values.elementAt(j);
                out.append(name);
                // A value made only of characters 0x20 to 0x7e is written as is, e.g. FN:Ann.
                // Otherwise "a\nb" under NOTE becomes
                // NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:a=0Ab.
                if (isPlain(value)) {
                    out.append(':').append(value);
                } else {
                    out.append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:").append(encodeQuotedPrintable(value));
                }
                out.append(CRLF);
            }
        }
        out.append("END:").append(fObject).append(CRLF);
        return toUtf8(out.toString());
    }

    public Hashtable<String, Vector<String>> decodeBinary(byte[] value) throws ContentCodecException {
        String text;
        try {
            text = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ContentCodecException(e.toString());
        }
        // joins folded lines and quoted-printable soft line breaks
        Vector<String> lines = new Vector<String>();
        // The CRLF alternative comes first, so a CRLF pair counts as one break and not as a break
        // plus an empty line. split also drops trailing empty strings.
        String[] physical = text.split("\r\n|\r|\n");
        for (int i = 0; i < physical.length; i++) {
            String line = physical[i];
            int last = lines.size() - 1;
            // Soft line break: if the previous logical line is quoted-printable and ends with "=",
            // that "=" is dropped and this line is appended verbatim. For example,
            // "NOTE;QUOTED-PRINTABLE:a=" followed by "=0Ab" gives "NOTE;QUOTED-PRINTABLE:a=0Ab".
            // This test runs before the fold test, so a leading space on the next line is kept
            // here.
            if (last >= 0 && lines.elementAt(last).endsWith("=") && isQuotedPrintable(lines.elementAt(last))) {
                String previous = lines.elementAt(last);
                lines.setElementAt(previous.substring(0, previous.length() - 1) + line, last);
            } else if (last >= 0 && (line.startsWith(" ") || line.startsWith("\t"))) {
                lines.setElementAt(lines.elementAt(last) + line.substring(1), last);
            } else if (line.length() > 0) {
                lines.addElement(line);
            }
        }
        // The first logical line must be "BEGIN:" plus the object name, in any case. Empty input,
        // or another object such as a group given to the contacts codec, throws.
        if (lines.isEmpty() || !lines.elementAt(0).equalsIgnoreCase("BEGIN:" + fObject)) {
            throw new ContentCodecException("Not a " + fObject + " object");
        }
        Hashtable<String, Vector<String>> fields = new Hashtable<String, Vector<String>>();
        // Starts at 1 to skip the BEGIN line already checked.
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.elementAt(i);
            int colon = line.indexOf(':');
            if (colon < 0) {
                throw new ContentCodecException("Bad line: " + line);
            }
            // Everything before the first colon is the name and its parameters, upper-cased, so
            // "tel;cell" and "TEL;CELL" share one key. Any colons after the first stay in the
            // value.
            String[] parts = line.substring(0, colon).toUpperCase().split(";");
            String name = parts[0];
            // Structural lines add no field, and this includes the BEGIN and END lines of nested
            // objects.
            if (name.equals("BEGIN") || name.equals("END") || name.equals("VERSION")) {
                continue;
            }
            boolean quotedPrintable = false;
            for (int j = 1; j < parts.length; j++) {
                // Both the ENCODING=QUOTED-PRINTABLE form and the bare QUOTED-PRINTABLE parameter
                // switch decoding on.
                if (parts[j].equals("ENCODING=QUOTED-PRINTABLE") || parts[j].equals("QUOTED-PRINTABLE")) {
                    quotedPrintable = true;
                } else if (!parts[j].startsWith("CHARSET=") && !parts[j].startsWith("ENCODING=")) {
                    name = name + ";" + parts[j];
                }
            }
            String data = line.substring(colon + 1);
            if (quotedPrintable) {
                // Decoded bytes are always read as UTF-8, whatever the dropped CHARSET parameter
                // said.
                data = decodeQuotedPrintable(data);
            }
            // Two EMAIL lines end up as one two-element Vector, in file order.
            Vector<String> values = fields.get(name);
            if (values == null) {
                values = new Vector<String>();
                fields.put(name, values);
            }
            values.addElement(data);
        }
        return fields;
    }

    /**
     * True only when every char lies in 0x20 to 0x7e; an empty value counts as plain.
     */
    private static boolean isPlain(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks only at the part before the first colon, so a value that merely contains the word does
     * not count. A colon at index 0 means there is no name, so the result is false.
     */
    private static boolean isQuotedPrintable(String line) {
        int colon = line.indexOf(':');
        return colon > 0 && line.substring(0, colon).toUpperCase().indexOf("QUOTED-PRINTABLE") >= 0;
    }

    private static String encodeQuotedPrintable(String value) throws ContentCodecException {
        // Escapes UTF-8 bytes rather than chars, so "é" becomes =C3=A9.
        byte[] bytes = toUtf8(value);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // "=" itself is escaped as =3D, so decoding can never take it for the start of an
            // escape.
            if (b >= 0x20 && b <= 0x7e && b != '=') {
                out.append((char) b);
            } else {
                // Two upper-case hex digits, from the high and the low nibble; byte 0x0A gives
                // =0A.
                out.append('=').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return out.toString();
    }

    private static String decodeQuotedPrintable(String value) throws ContentCodecException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An escape is "=" followed by two hex digits; a "=" without them is kept as a literal
            // character.
            if (c == '=' && i + 2 < value.length() && Character.digit(value.charAt(i + 1), 16) >= 0
                    && Character.digit(value.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Literal chars are re-encoded as UTF-8 so that they and the escaped bytes form
                // one byte sequence for the single decode below.
                byte[] encoded = toUtf8(String.valueOf(c));
                bytes.write(encoded, 0, encoded.length);
            }
        }
        try {
            // Decoding all the bytes at once keeps a multi-byte character split across escapes,
            // such as =C3=A9, whole.
            return bytes.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ContentCodecException(e.toString());
        }
    }

    /**
     * Every Java platform supports UTF-8, so the catch exists only to satisfy the checked
     * exception.
     */
    private static byte[] toUtf8(String text) throws ContentCodecException {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ContentCodecException(e.toString());
        }
    }
}

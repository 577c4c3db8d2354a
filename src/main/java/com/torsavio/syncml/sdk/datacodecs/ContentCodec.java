/*
 * Declares how a codec turns a field table into an item's bytes and back, so a DAO works only with
 * field names and text values. encodeBinary and decodeBinary are the two directions over the field
 * model. The codec owns transfer encoding and charset, so field names never carry ENCODING or
 * CHARSET. formatSupportedFields wraps the DAO's plain names as the field objects a database
 * reports, and setOption configures the codec before it is used.
 */
package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the fields of an item into its binary form (a vCard, a group) and back.
 * <p>
 * The field model: a Hashtable from a property name to a Vector of String values, one value per
 * occurrence, in order. The name is the vCard 2.1 property name in upper case, followed by its
 * parameters as written in the vCard (";" before each), without the ENCODING and CHARSET
 * parameters, which the codec adds and removes itself. A value is the property value as text,
 * without any transfer encoding; a structured value keeps its parts separated by ";".
 * The contacts codec (VersitCodecContacts) and the contacts DAO use these names:
 * <pre>
 * N          "Family;Given;Middle;Prefix;Suffix"
 * FN         the display name
 * TEL;CELL   mobile phone number
 * TEL;HOME   home phone number
 * TEL;WORK   work phone number
 * EMAIL      e-mail address
 * ORG        company
 * NOTE       note (may hold line breaks)
 * </pre>
 * The group codec (VersitCodecContactGroup) uses one name: NAME, the group's name.
 * Other names pass through both codecs unchanged. The supported fields a DAO reports are a
 * Vector of such names.
 */
public interface ContentCodec {

    /**
     * @param option 2: the DAO keeps its dates in UTC
     * @throws ContentCodecException if the codec does not know the option
     */
    public void setOption(int option) throws ContentCodecException;

    /**
     * @param fieldNames the property names a DAO stores
     */
    public Vector<DatabaseSupportedField> formatSupportedFields(Vector<String> fieldNames);

    /**
     * Writes one property per value, in the Vector's order, so a name with two values gives two
     * lines.
     */
    public byte[] encodeBinary(Hashtable<String, Vector<String>> fields) throws ContentCodecException;

    /**
     * Repeated properties are gathered under one name, in the order they appear in the data.
     */
    public Hashtable<String, Vector<String>> decodeBinary(byte[] value) throws ContentCodecException;
}

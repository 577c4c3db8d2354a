/*
 * String fragments for building XML request bodies: element start and end tags, namespace and
 * schema attributes, and attribute names and quoted values for the create-token, end-point-add and
 * access-point MODIFY requests. A body is built by joining fragments in document order. So each
 * fragment carries its own quotes, leading or trailing spaces, tabs or closing brackets, and
 * callers must not add their own separators.
 */
package com.torsavio.sync.service.wsg;

public class WSGXMLConstants {

	/***************************Start Constants for Modify Account Properties xml**************/
	public static final String CREATE_TOKEN_START_ELEMENT = "<f1:create-token-request ";
	public static final String F1_NAME_START = "<f1:name>";
	public static final String F1_NAME_END = "</f1:name>";
	public static final String F1_NAME_VALUE_TAB_MAN = "tab_man1";
	public static final String F1_PASSWORD_START = "<f1:password>";
	public static final String F1_PASSWORD_END = "</f1:password>";
	public static final String F1_PASSWORD_VALUE = "PASSWORD_PLACEHOLDER";
	public static final String CREATE_TOKEN_END_ELEMENT = "</f1:create-token-request>";

	/**
	 * The value is already quoted and ends with a space, so it can follow XSI_SCHEMA_LOCATION
	 * directly and be followed by another attribute.
	 */
	public static final String MODIFY_END_POINT_OPS_REQUEST_URL = "\"http://www.syncvendor.example/xmlns/f1 EndPointOperations.xsd\" ";
	public static final String MODIFY_DEVICE_START_ELEMENT =  "<f1:access-point-opers-request ";
	public static final String MODIFY_START_ELEMENT = "<f1:MODIFY>";
	public static final String F1_ATTRIBUTES_START= "<f1:attributes>";
	public static final String F1_ATTRIBUTES_END = "</f1:attributes>";
	public static final String XML_SCHEMA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Ends at the equals sign: the caller supplies the quoted name, then F1_ATTRIBUTES_VALUE and a
	 * quoted value, and then END_ELEMENT for a self-closing tag.
	 */
	public static final String F1_ATTRIBUTES_NAME = "<f1:attribute name=";
	public static final String F1_ATTRIBUTES_VALUE = " value=";
	public static final String C2DM_NAME  = "\"device.notification.address\" ";
	/**
	 * Opens a quoted value with the c2dm: prefix but does not close the quote, so the caller must
	 * append the address and then a closing double quote.
	 */
	public static final String C2DM_VALUE  = "\"c2dm:";
	public static final String MODIFY_END_ELEMENT = "</f1:MODIFY>";
	public static final String MODIFY_DEVICE_END_ELEMENT = "</f1:access-point-opers-request>";
	public static final String END_TAG = ">";
	/***************************End Constants for Modify Account Properties xml**************/

	/***************************Start Constants for Create Device xml**************/
	public static final String CREATE_DEVICE_START_ELEMENT = "<f1:end-point-add-request ";
	public static final String XMLNS_XSI_URL = "\"http://www.w3.org/2001/XMLSchema-instance\"";
	public static final String XMLNS_F1_URL = "\"http://www.syncvendor.example/xmlns/f1\" ";
	public static final String XMLNS_F1 = "xmlns:f1=";
	public static final String XMLNS_XSI = "xmlns:xsi=";
	public static final String XSI_SCHEMA_LOCATION = "xsi:schemaLocation=";
	public static final String XSI_TYPE = " xsi:type=";
	public static final String XSI_TYPE_VALUE = "\"f1:EndPoint\" ";
	public static final String END_POINT_ADD_REQUEST_URL = "\"http://www.syncvendor.example/xmlns/f1 EndPointAddRequest.xsd\" ";
	/**
	 * No trailing space, unlike the other start fragments, so the next appended attribute must
	 * bring its own leading whitespace.
	 */
	public static final String END_POINT_START_ELEMENT = "<f1:endpoint";
	public static final String END_POINT_TYPE ="endpointtype=";
	public static final String END_POINT_TYPE_VALUE = "\"tablet\"";
	/**
	 * Starts with a tab that separates it from the endpoint type value, which has no trailing
	 * space.
	 */
	public static final String END_POINT_ID = "\tendpointid=";
	public static final String END_POINT_END_ELEMENT = "</f1:endpoint>";
	public static final String DEVICE_MDN  = "\"device.mdn\"";
	public static final String DEVICE_MODEL  = "\"device.model\" ";
	public static final String END_ELEMENT = "/>";
	public static final String CREATE_DEVICE_END_ELEMENT = "</f1:end-point-add-request>";
	public static final String SCHEMA_LOCATION_URL = "\"http://www.syncvendor.example/xmlns/f1provisioning_lookup_token.xsd\" ";
	/***************************End Constants for Create Device xml**************/

	public final static String DEVICE_ADDRESS_START_ELEMENT = "<f1:deviceAddress>";
	public final static String DEVICE_ADDRESS_END_ELEMENT = "</f1:deviceAddress>";
	/**
	 * Both alias tags begin with a space, which ends up in the XML text around the alias.
	 */
	public final static String ACCOUNT_ALIAS_START_ELEMENT = " <f1:accountAlias>";
	public final static String ACCOUNT_ALIAS_END_ELEMENT = " </f1:accountAlias>";

}

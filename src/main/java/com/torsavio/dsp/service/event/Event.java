/*
 * Carries a topic, a data payload, a lazily created property table, an integer completion code and
 * an optional linked result Event. A handler reads the request's properties and writes its reply
 * into the result Event's data or properties.
 */
package com.torsavio.dsp.service.event;

import java.util.Hashtable;

public class Event {
	private Event fResult;
	private String fTopic;
	private Object fData;
	private Hashtable fProperties;
	private int fOperationResult;

	public final static int RESULT_SUCCEEDED = 0;
	public final static int RESULT_NOT_COMPLETED = 1;
	public final static int RESULT_CANCELLED = 2;
	public final static int RESULT_FAILED = 3;
	public static final String OPERATION_ACCOUNT_NAME = "accountName";
	public static final String OPERATION_EXCEPTION = "exception";
	
	public final static String OPERATION_RESULT_CODE = "resultCode";
	public final static Object RETRY_AFTER_TIME = "RETRY_AFTER_TIME";
	
	public final static String OPERATION_UNIQUE_TOKEN = "id";

	public Event() {
	}

	public Event(String topic, Object data, Hashtable properties) {
		// Events built without an explicit code start as RESULT_NOT_COMPLETED (1).
		this(topic, data, properties, Event.RESULT_NOT_COMPLETED);
	}

	/**
	 * Every event built through this constructor, including the three-argument one, prints its
	 * topic to standard output.
	 */
	public Event(String topic, Object data, Hashtable properties, int result) {
		System.out.println("Topic***** : " + topic);
		this.fTopic = topic;
		this.fData = data;
		this.fProperties = properties;
		this.fOperationResult = result;
	}

	public String getTopic() {
		return fTopic;
	}

	public void setTopic(String pTopic) {
		this.fTopic = pTopic;
	}

	public Object getData() {
		return fData;
	}

	public void setData(Object pData) {
		this.fData = pData;
	}

	public Hashtable getProperties() {
		return fProperties;
	}

	public void setProperties(Hashtable pProperties) {
		this.fProperties = pProperties;
	}

	/**
	 * Creates the table on first use. Hashtable throws NullPointerException for a null name or
	 * value.
	 */
	public void setProperty(String pName, Object pValue) {
		if (this.fProperties == null) {
			this.fProperties = new Hashtable();
		}
		fProperties.put(pName, pValue);
	}

	/**
	 * Returns null both when no table exists and when the name is absent, so callers cannot tell
	 * the two cases apart.
	 */
	public Object getPropertyByName(String pName) {
		return (this.fProperties == null) ? null : fProperties.get(pName);
	}

	/**
	 * Null until setResult is called. Handlers such as the MDN check dereference it directly.
	 */
	public Event getResult() {
		return fResult;
	}

	public void setResult(Event pResult) {
		this.fResult = pResult;
	}

	public void setOperationResult(int pResult) {
		this.fOperationResult = pResult;
	}

	public int getOperationResult() {
		return this.fOperationResult;
	}
}

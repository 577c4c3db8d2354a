/*
 * Sends WSG transactions as request events and hands the answers back to the calling handler.
 * runOperationForResult is the package-level path that AbstractAMHandler also uses with its own
 * topic.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.wsg.WsgService;

import java.util.Hashtable;

/**
 * A handler that runs WSG transactions through the WsgService topic.
 */
public abstract class AbstractWsgHandler extends AbstractHandler {

	protected AbstractWsgHandler(String completionTopic) {
		super(completionTopic);
	}

	protected Hashtable runWsgOperationForResult(Event event, int task) {
		// The event's own properties serve as the parameters.
		return runWsgOperationForResult(event, task, event.getProperties());
	}

	/**
	 * Sends the task with the parameters to the WsgService and makes its response the result of
	 * the event.
	 * 
	 * @return the "results_0" table of the response, or null
	 */
	protected Hashtable runWsgOperationForResult(Event event, int task, Hashtable params) {
		return runOperationForResult(WsgService.WSG_EVENT_TRANSACTIONS_REQUEST, event, task, params);
	}

	protected void checkWsgResultNotNull(Hashtable result) throws SyncplatformServiceException {
		if (result == null) {
			// A missing table becomes a SyncplatformServiceException, so AbstractHandler records
			// UNKNOWN_ERROR.
			throw new SyncplatformServiceException(ErrorCodes.UNKNOWN_ERROR, "No WSG transaction result");
		}
	}

	Hashtable runOperationForResult(String topic, Event event, int task, Hashtable params) {
		// The task number is the data and params are the properties; sendEvent returns only after
		// every handler on the topic has run.
		Event request = new Event(topic, Integer.valueOf(task), params);
		fContext.sendEvent(request);
		// The handler's event takes the service's response as its result, so the caller sees the
		// transaction's outcome and result code.
		event.setResult(request.getResult());
		// A handler on the topic must have set a result; the returned value is null when the
		// response has no "results_0" entry.
		return (Hashtable) request.getResult().getPropertyByName("results_0");
	}
}

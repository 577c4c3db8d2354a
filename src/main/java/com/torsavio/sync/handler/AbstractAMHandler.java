/*
 * Adds AM transactions on top of the WSG base. Both kinds send a request event to their service's
 * topic through the shared runOperationForResult, so the response replaces the handler's result
 * and its "results_0" table is returned. Callers then use checkAmResultNotNull to fail with
 * UNKNOWN_ERROR when that table is missing.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.am.AmService;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;

import java.util.Hashtable;

/**
 * A handler that runs AM transactions through the AmService topic (and WSG ones as its base).
 */
public abstract class AbstractAMHandler extends AbstractWsgHandler {

	protected AbstractAMHandler(String completionTopic) {
		super(completionTopic);
	}

	protected Hashtable runAMOperationForResult(Event event, int task) {
		// The event's own properties are passed on unchanged as the transaction parameters.
		return runAMOperationForResult(event, task, event.getProperties());
	}

	/**
	 * Sends the task with the parameters to the AmService and makes its response the result of
	 * the event.
	 * 
	 * @return the "results_0" table of the response, or null
	 */
	protected Hashtable runAMOperationForResult(Event event, int task, Hashtable params) {
		// The task number travels as the request's data and params as its properties, on the
		// AmService request topic.
		return runOperationForResult(AmService.AM_EVENT_TRANSACTIONS_REQUEST, event, task, params);
	}

	protected void checkAmResultNotNull(Hashtable result) throws SyncplatformServiceException {
		if (result == null) {
			// A missing table becomes a SyncplatformServiceException, which AbstractHandler turns
			// into a failed result.
			throw new SyncplatformServiceException(ErrorCodes.UNKNOWN_ERROR, "No AM transaction result");
		}
	}
}

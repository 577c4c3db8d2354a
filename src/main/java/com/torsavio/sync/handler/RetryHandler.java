/*
 * Tracks network retries for sync operations in two pipeline stages, told apart by the service pid
 * of the reference. The pre stage clears "NeedRetry" and either reloads the retry count for retry
 * operations or resets it to 0. The post stage reloads the count and then decides whether the
 * failed operation should be retried. A retry is flagged through FAILURE_RETRY in the result and
 * the "NeedRetry" preference.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;

public class RetryHandler extends AbstractHandler {

	public static final String REGISTERED_ALARM_TIME		= "RetryHandler/registeredAlarmTime";
	public static final int    RETRY_ALARM_ID	            = 785354678;

	/**
	 * The stage names are the class name plus a suffix, e.g.
	 * "com.torsavio.sync.handler.RetryHandler/pre_retry".
	 */
	public static final String STAGE_PRE_RETRY = RetryHandler.class.getName() + "/pre_retry";
	public static final String STAGE_POST_RETRY = RetryHandler.class.getName() + "/post_retry";
	public static final String FAILURE_RETRY	= "failure.retry";

	/**
	 * Constructor for RetryHandler
	 */
	public RetryHandler() {
		super(null);
	}

	/**
	 * @see com.torsavio.sync.handler.AbstractHandler#handleEventInternal(com.torsavio.dsp.service.event.Event,
	 *      com.torsavio.dsp.framework.ServiceReference)
	 */
	@Override
	public void handleEventInternal(Event event, ServiceReference ref) throws Exception {
		if (STAGE_PRE_RETRY.equals(ref.getServicePid())) {
			// reset it before the sync operation started
			fPreferences.putBoolean("NeedRetry", false);
			if (isRetryOperation(event)) {
				fLogService.log(800, "RetryHandler|RETRY|SYNC: retry operation");
				setRetryCount();
			} else {
				fPreferences.putInt("network_retries_count_int", 0);
			}
		} else if (STAGE_POST_RETRY.equals(ref.getServicePid())) {
			setRetryCount();
			checkNetworkLostException(event);
		}
	}

	public void checkNetworkLostException(Event event) {
		// A retry is flagged only when result code 3 carries a network exception, the operation is
		// not itself a retry, and FORCEFULL_SYNC is not true. A retried operation that fails again
		// is therefore not flagged once more.
		if (event.getResult() != null && 3 == event.getResult().getOperationResult()) {
			if (!isRetryOperation(event) && isNetworkException(event.getResult().getPropertyByName("exception"))) {
				if (event.getProperties().containsKey("FORCEFULL_SYNC")
						&& ((Boolean) (event.getProperties().get("FORCEFULL_SYNC"))).booleanValue()) {
					System.out.println("Manual Sync -- Not going to retry");
				} else {
					fLogService.log(800, "RetryHandler|RETRY|SYNC: network lost detected, operation retry pending");
					String accountName = (String) event.getPropertyByName("accountName");
					event.getResult().getProperties().put(FAILURE_RETRY, Boolean.TRUE);
					fPreferences.putBoolean("NeedRetry", true);
				}
			}
		}
	}

	private void setRetryCount() {
		// Integer.valueOf throws NumberFormatException if "network_retries_count" is missing or
		// not numeric.
		fPreferences.putProperty("network_retries_count_int", Integer.valueOf(fContext.getProperty("network_retries_count")),
				3);
	}

	/**
	 * An F1Exception counts as a network loss when its detail is 1 or its cause is a
	 * ConnectionTimeoutException.
	 */
	private boolean isNetworkException(Object exception) {
		return exception instanceof F1Exception && (((F1Exception) exception).getExceptionDetail() == 1
				|| (((F1Exception) exception).getCause() instanceof ConnectionTimeoutException));
	}

	private boolean isRetryOperation(Event event) {
		return Boolean.TRUE.equals(event.getPropertyByName("retryEnabled"));
	}
}

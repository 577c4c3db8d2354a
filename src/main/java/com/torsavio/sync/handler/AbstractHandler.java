/*
 * Base class for platform handlers. start looks up the Session preferences and the LogService.
 * handleEvent wraps the subclass's handleEventInternal with result bookkeeping, so subclasses
 * report failure by throwing. A SyncplatformServiceException carries its error code and extra
 * properties into the result, an OperationCancelledException marks the result cancelled, and any
 * other exception fails it with UNKNOWN_ERROR. The account preference helpers find the account's
 * node through AccountsSession, default to the phone-number account, and store right after each
 * write.
 */
package com.torsavio.sync.handler;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Base of the platform handlers. handleEvent attaches a default result (op 0, empty properties,
 * the completion topic) when the event has none, and turns an exception of handleEventInternal
 * into a failed (3) or cancelled (2) result, changing the event's current result in place.
 * After a failed or cancelled result, only registrations with the property "post" = TRUE still
 * run.
 */
public abstract class AbstractHandler implements BundleActivator, EventHandler {
	/**
	 * Registration property; a handler registered with it set to Boolean.TRUE still runs after an
	 * earlier handler failed or was cancelled.
	 */
	public static final String PROPERTY_POST_STAGE = "post";

	protected BundleContext fContext;
	protected Preferences fPreferences;
	protected LogService fLogService;
	private String fCompletionTopic;

	protected AbstractHandler(String completionTopic) {
		fCompletionTopic = completionTopic;
	}

	protected abstract void handleEventInternal(Event event, ServiceReference reference) throws Exception;

	@Override
	public void start(BundleContext context) throws Exception {
		fContext = context;
		// Session must already be registered; otherwise the lookup yields null and getPreferences
		// throws a NullPointerException.
		fPreferences = ((Session) context.getService(Session.class.getName())).getPreferences();
		fLogService = (LogService) context.getService(LogService.class.getName());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// empty
	}

	@Override
	public void handleEvent(Event event, ServiceReference reference) {
		Event result = event.getResult();
		if (result == null) {
			// The first handler on an event creates its result, so later handlers and the sender
			// always find one.
			event.setResult(new Event(fCompletionTopic, null, new Hashtable(), Event.RESULT_SUCCEEDED));
		} else if ((result.getOperationResult() == Event.RESULT_FAILED || result.getOperationResult() == Event.RESULT_CANCELLED)
				&& !Boolean.TRUE.equals(reference.getProperty(PROPERTY_POST_STAGE))) {
			return;
		}
		try {
			handleEventInternal(event, reference);
		} catch (SyncplatformServiceException e) {
			fLogService.log(1000, getClass().getName() + ": " + event.getTopic() + " failed with code " + e.getErrorCode(), e);
			// The handler's current result is marked, which may have been replaced by
			// handleEventInternal, not necessarily the one created above.
			Event failed = setFailedResult(event, Event.RESULT_FAILED, e.getErrorCode(), e);
			if (e.getExceptionProperties() != null) {
				// The exception's properties are copied in last, so they can overwrite resultCode
				// or exception.
				failed.getProperties().putAll(e.getExceptionProperties());
			}
		} catch (OperationCancelledException e) {
			fLogService.log(800, getClass().getName() + ": " + event.getTopic() + " cancelled");
			// A cancel changes only the operation result; no resultCode or exception is added.
			currentResult(event).setOperationResult(Event.RESULT_CANCELLED);
		} catch (Exception e) {
			fLogService.log(1000, getClass().getName() + ": " + event.getTopic() + " failed", e);
			setFailedResult(event, Event.RESULT_FAILED, ErrorCodes.UNKNOWN_ERROR, e);
		}
	}

	private Event setFailedResult(Event event, int operationResult, int resultCode, Exception e) {
		Event result = currentResult(event);
		result.setOperationResult(operationResult);
		result.setProperty("resultCode", Integer.valueOf(resultCode));
		result.setProperty("exception", e);
		return result;
	}

	/**
	 * The result a handler may have replaced, or a new one if it set none.
	 */
	private Event currentResult(Event event) {
		// A result is created if none is present, so the callers never mark a null result.
		if (event.getResult() == null) {
			event.setResult(new Event(fCompletionTopic, null, new Hashtable(), Event.RESULT_SUCCEEDED));
		}
		return event.getResult();
	}

	/**
	 * A null account name stands for the account of the device phone number.
	 */
	protected Preferences getAccountPreferences(String accountName) {
		if (accountName == null) {
			// Falls back to the context's phoneNumber property, which may itself be null.
			accountName = fContext.getProperty("phoneNumber");
		}
		AccountsSession session = (AccountsSession) fContext.getService(AccountsSession.class.getName());
		return session.getAccountPreferences(fContext, accountName);
	}

	/**
	 * @return the stored value, or "" when there is none
	 */
	protected String readFromAccountsPrefs(String key, String accountName) {
		// The default is "", never null, so a missing key and a stored "" look the same without
		// accountPreferencesContainsKey.
		return getAccountPreferences(accountName).getString(key, "");
	}

	protected int readIntFromAccountsPrefs(String key, int def, String accountName) {
		return getAccountPreferences(accountName).getInt(key, def);
	}

	protected boolean accountPreferencesContainsKey(String key, String accountName) {
		return getAccountPreferences(accountName).containsProperty(key);
	}

	protected void writeIntoAccountsPrefs(String key, String value, String accountName) {
		Preferences prefs = getAccountPreferences(accountName);
		prefs.putString(key, value);
		// Each write stores the whole node at once.
		storeAccountPreferences(prefs);
	}

	protected void writeIntoAccountsPrefs(String key, int value, String accountName) {
		Preferences prefs = getAccountPreferences(accountName);
		prefs.putInt(key, value);
		storeAccountPreferences(prefs);
	}

	/**
	 * @param type 3 for an Integer, 4 for a Long (as Preferences.putProperty)
	 */
	protected void writeIntoAccountsPrefs(String key, Object value, int type, String accountName) {
		Preferences prefs = getAccountPreferences(accountName);
		// A non-numeric String with type 3 or 4 throws NumberFormatException here, before anything
		// is stored.
		prefs.putProperty(key, value, type);
		storeAccountPreferences(prefs);
	}

	private void storeAccountPreferences(Preferences prefs) {
		try {
			prefs.store();
		} catch (IOException e) {
			// A failed store is only logged: the value remains in the cached node but is not
			// written to its file.
			fLogService.log(1000, getClass().getName() + ": cannot store account preferences", e);
		}
	}
}

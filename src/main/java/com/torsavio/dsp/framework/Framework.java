/*
 * Keeps services by class name, handler registrations by topic, and property sources, and
 * dispatches events on the caller's thread. sendEvent copies the topic's handler list under the
 * fHandlers lock, then calls each registration in turn. While a registration handles an event, it
 * marks that event active so it does not take the same event object again. A RuntimeException from
 * a handler is logged and recorded as a failed result on the event, and dispatch goes on to the
 * next registration.
 */
package com.torsavio.dsp.framework;

import android.util.Log;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The registry of services and event handlers, and the synchronous event dispatcher. Dispatch
 * holds no lock while a handler runs, so handlers may send events from inside handleEvent and a
 * cancel event can reach a handler that is busy on another thread.
 */
public class Framework implements BundleContext {
	private static final String TAG = "SyncPlatform";

	// class name -> Registration
	private Hashtable fServices = new Hashtable();
	// topic -> Vector of Registration, in registration order
	private Hashtable fHandlers = new Hashtable();
	/**
	 * SystemInfo sources in the order they were added; getProperty asks them before fProperties.
	 */
	private Vector fSystemInfos = new Vector();
	private Hashtable fProperties = new Hashtable();

	public Framework() {
	}

	public void registerService(String className, Object service) {
		// The class name also serves as the PID, and the registration gets an empty property
		// table.
		registerService(className, service, className, null);
	}

	public void registerService(String className, Object service, String pid, Hashtable properties) {
		// A second registration under the same class name replaces the first one.
		fServices.put(className, new Registration(service, pid, properties));
	}

	/**
	 * Each call is one registration with its own PID and properties; for each topic the handlers
	 * are called in the order of these calls.
	 */
	public void registerHandler(EventHandler handler, String[] topics, String pid, Hashtable properties) {
		// One Registration is shared by every topic of this call, so its active-event set covers
		// all of those topics.
		Registration registration = new Registration(handler, pid, properties);
		// Held while topic lists are created and extended, so a sendEvent copy never sees a
		// half-built list.
		synchronized (fHandlers) {
			for (int i = 0; i < topics.length; i++) {
				Vector registrations = (Vector) fHandlers.get(topics[i]);
				if (registrations == null) {
					registrations = new Vector();
					fHandlers.put(topics[i], registrations);
				}
				registrations.addElement(registration);
			}
		}
	}

	public void addSystemInfo(SystemInfo info) {
		fSystemInfos.addElement(info);
	}

	public void setProperty(String key, String value) {
		fProperties.put(key, value);
	}

	@Override
	public Object getService(String className) {
		Registration registration = (Registration) fServices.get(className);
		return registration == null ? null : registration.getService();
	}

	@Override
	public ServiceReference getServiceReference(String className) {
		// Registration implements ServiceReference, so the stored object is returned directly, or
		// null when nothing is registered.
		return (ServiceReference) fServices.get(className);
	}

	/**
	 * The SystemInfo sources are asked in the order they were added, then the framework's own
	 * properties.
	 */
	@Override
	public String getProperty(String key) {
		// Iterates over a copied array, so a source added during the loop does not disturb it.
		Object[] infos = fSystemInfos.toArray();
		for (int i = 0; i < infos.length; i++) {
			String value = ((SystemInfo) infos[i]).getProperty(key);
			if (value != null) {
				return value;
			}
		}
		// Reached only when no source answered; the result is null if the key was never set.
		return (String) fProperties.get(key);
	}

	/**
	 * An event object is not handed again to a registration that is still handling that same
	 * object (a handler that re-sends the event it handles reaches only the other registrations).
	 */
	@Override
	public void sendEvent(Event event) {
		Object[] registrations;
		synchronized (fHandlers) {
			// With a null topic, or a topic that has no handlers, no handler runs and the event's
			// result stays as it was.
			Vector topicHandlers = event.getTopic() == null ? null : (Vector) fHandlers.get(event.getTopic());
			if (topicHandlers == null) {
				return;
			}
			// The copy lets handlers run without the lock; a handler registered during dispatch
			// receives only later events.
			registrations = topicHandlers.toArray();
		}
		for (int i = 0; i < registrations.length; i++) {
			Registration registration = (Registration) registrations[i];
			synchronized (registration.fActiveEvents) {
				// A registration that is already handling this event, for example because its
				// handler re-sent it, is skipped instead of recursing.
				if (registration.fActiveEvents.contains(event)) {
					continue;
				}
				registration.fActiveEvents.addElement(event);
			}
			try {
				((EventHandler) registration.getService()).handleEvent(event, registration);
			} catch (RuntimeException e) {
				Log.e(TAG, "Handler " + registration.getServicePid() + " failed on " + event.getTopic(), e);
				Event result = event.getResult();
				if (result == null) {
					// With no result yet, a succeeded result under the event's own topic is
					// created, so the lines below can mark it failed.
					result = new Event(event.getTopic(), null, new Hashtable(), Event.RESULT_SUCCEEDED);
					event.setResult(result);
				}
				// A failed or cancelled answer already given is kept.
				if (result.getOperationResult() == Event.RESULT_SUCCEEDED) {
					// Example: if a handler left a succeeded result and then threw, that result
					// becomes failed, with resultCode 11 and the exception attached.
					result.setOperationResult(Event.RESULT_FAILED);
					result.setProperty("resultCode", Integer.valueOf(11));
					result.setProperty("exception", e);
				}
			} finally {
				synchronized (registration.fActiveEvents) {
					// Runs in finally, so even after a handler fails, the same event object can
					// reach this registration again on a later send.
					registration.fActiveEvents.removeElement(event);
				}
			}
		}
	}

	private static class Registration implements ServiceReference {
		private Object fService;
		private String fPid;
		private Hashtable fProperties;
		// events this registration is handling now (compared by identity)
		private Vector fActiveEvents = new Vector();

		Registration(Object service, String pid, Hashtable properties) {
			fService = service;
			fPid = pid;
			// A null properties table becomes an empty one, so getProperty never works on null.
			fProperties = properties != null ? properties : new Hashtable();
		}

		@Override
		public String getServicePid() {
			return fPid;
		}

		@Override
		public Object getProperty(String key) {
			return fProperties.get(key);
		}

		@Override
		public Object getService() {
			return fService;
		}
	}
}

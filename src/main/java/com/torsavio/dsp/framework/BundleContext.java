/*
 * Defines what a service uses to reach the platform: lookups of a service or its registration by
 * class name, synchronous event dispatch and property reads. Framework implements it.
 */
package com.torsavio.dsp.framework;

import com.torsavio.dsp.service.event.Event;

/**
 * The platform as seen by a service: the registry of services by class name, synchronous event
 * delivery and the context properties.
 */
public interface BundleContext {

	/**
	 * @return the service registered under the class name, or null if none
	 */
	public Object getService(String className);

	/**
	 * @return the registration of the service, or null if none
	 */
	public ServiceReference getServiceReference(String className);

	/**
	 * Delivers the event to the handlers of its topic, in registration order, and returns when
	 * they are done; their answer is then in event.getResult().
	 */
	public void sendEvent(Event event);

	/**
	 * In Framework, SystemInfo sources are asked before the set properties, and null means no
	 * source has the key.
	 */
	public String getProperty(String key);
}

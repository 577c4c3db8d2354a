/*
 * Defines the callback for event dispatch; Framework passes the registration under which it found
 * the handler, so one handler object can behave differently per registration.
 */
package com.torsavio.dsp.service.event;

import com.torsavio.dsp.framework.ServiceReference;

/**
 * Receives the events of the topics it is registered for; the reference is the registration
 * under which it is called.
 */
public interface EventHandler {

	public void handleEvent(Event event, ServiceReference reference);
}

/*
 * Gives a read-only view of one registration, which is passed to an EventHandler so it can read
 * its own PID and properties.
 */
package com.torsavio.dsp.framework;

/**
 * One registration of a service or handler: its PID, its registration properties and the
 * service itself.
 */
public interface ServiceReference {

	public String getServicePid();

	public Object getProperty(String key);

	public Object getService();
}

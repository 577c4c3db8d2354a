/*
 * Defines the lifecycle pair a platform service implements; each call gets the BundleContext and
 * may throw any Exception.
 */
package com.torsavio.dsp.framework;

/**
 * A service that the platform starts with its context and stops.
 */
public interface BundleActivator {

	public void start(BundleContext context) throws Exception;

	public void stop(BundleContext context) throws Exception;
}

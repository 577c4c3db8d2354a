/*
 * Carries only a message; ClientCoreImpl reports it as result code 5.
 */
package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * The SDK is not configured for what was asked.
 */
public class ConfigurationException extends F1Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}

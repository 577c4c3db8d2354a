/*
 * Defines a source of context properties; a null answer lets Framework ask the next source.
 */
package com.torsavio.dsp.service.systeminfo;

/**
 * A source of context properties.
 */
public interface SystemInfo {

	public String getProperty(String key);
}

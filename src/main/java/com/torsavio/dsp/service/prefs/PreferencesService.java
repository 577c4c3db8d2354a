/*
 * Caches Preferences nodes by name, loading each one on first request from a .prefs file in one
 * directory. Later calls get the same object, so a value one caller puts is visible to all callers
 * before it is stored.
 */
package com.torsavio.dsp.service.prefs;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Named preference nodes, each kept in one file of the directory. A node is loaded once and the
 * same object is then returned to every caller.
 */
public class PreferencesService {
	private File fDirectory;
	private Hashtable fNodes = new Hashtable();

	public PreferencesService(File directory) {
		fDirectory = directory;
	}

	/**
	 * Loads the node from its file, or creates an empty one that store() will write.
	 */
	public synchronized Preferences getPreferences(String name) throws IOException {
		Preferences prefs = (Preferences) fNodes.get(name);
		if (prefs == null) {
			// Creates the directory so a later store() of the node has a place to write; an
			// existing directory is left as it is.
			fDirectory.mkdirs();
			prefs = new Preferences(getFile(name));
			fNodes.put(name, prefs);
		}
		return prefs;
	}

	public synchronized boolean checkPreferenceExistence(String name) {
		// Also true for a node that was only created in memory and never stored.
		return fNodes.containsKey(name) || getFile(name).exists();
	}

	private File getFile(String name) {
		try {
			// URL encoding leaves only letters, digits and . - * _ + % in the name
			return new File(fDirectory, URLEncoder.encode(name, "UTF-8") + ".prefs");
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this exception is not expected in
			// practice.
			throw new IllegalStateException(e);
		}
	}
}

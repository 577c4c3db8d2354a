/*
 * Maps an int level to an android.util.Log priority under one tag; i() is the shortcut at level
 * 800.
 */
package com.torsavio.dsp.service.log;

import android.util.Log;

/**
 * Writes the platform log to the Android log. Levels follow java.util.logging: 1000 and above is
 * an error, 900 a warning, 800 info, anything lower debug (Integer.MIN_VALUE is used for debug).
 */
public class LogService {
	private static final String TAG = "SyncPlatform";

	public void log(int level, String msg) {
		log(level, msg, null);
	}

	public void log(int level, String msg, Throwable t) {
		// Example: 950 logs as a warning, 799 as debug, and Integer.MIN_VALUE as debug.
		if (level >= 1000) {
			Log.e(TAG, msg, t);
		} else if (level >= 900) {
			Log.w(TAG, msg, t);
		} else if (level >= 800) {
			Log.i(TAG, msg, t);
		} else {
			Log.d(TAG, msg, t);
		}
	}

	public void i(String msg) {
		log(800, msg);
	}
}

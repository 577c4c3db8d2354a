/*
 * Thin static wrappers over android.util.Log at debug, info and warn levels; each tag is the
 * source class's simple name, so entries can be filtered per class.
 */
package com.torsavio.android.sync.baclient.util;

import android.util.Log;

/**
 * Writes log entries tagged with the simple name of the calling class.
 */
public class BALogger {

    public static void debug(Class<?> source, String message) {
        Log.d(source.getSimpleName(), message);
    }

    public static void info(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    public static void warn(Class<?> source, String message) {
        Log.w(source.getSimpleName(), message);
    }
}

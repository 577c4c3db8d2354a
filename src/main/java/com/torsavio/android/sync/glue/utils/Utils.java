/*
 * Thin wrappers over Integer; stringToInt throws NumberFormatException for null, empty or
 * non-decimal text such as "12a".
 */
package com.torsavio.android.sync.glue.utils;

/**
 * Conversions of the database glue (sync anchors are decimal strings).
 */
public class Utils {

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    public static int stringToInt(String value) {
        return Integer.parseInt(value);
    }
}

/*
 * Holds one shared Random for nextRandom, plus a check that treats null and "" alike.
 */
package com.torsavio.commons.lang;

import java.util.Random;

/**
 * Small helpers for strings and numbers.
 */
public class LangUtils {

    private static final Random fRandom = new Random();

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * A random number from 0 to Integer.MAX_VALUE - 1.
     */
    public static int nextRandom() {
        // nextInt's bound is exclusive, so Integer.MAX_VALUE itself is never returned.
        return fRandom.nextInt(Integer.MAX_VALUE);
    }
}

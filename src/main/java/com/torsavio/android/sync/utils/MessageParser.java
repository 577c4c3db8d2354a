/*
 * Splits an SMS body on semicolons. For each token, the text before the first '=' becomes the key
 * and is cut to its last space-separated word, and the trimmed rest becomes the value. Each parse
 * call fills a new table, which getKeyValuePairs then returns.
 */
package com.torsavio.android.sync.utils;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Reads the KEY=VALUE; pairs of a notification SMS such as
 * "//F1 TYPE=SAS;ACTION=1;DEVICEUSERNAME=name;". Text before the first key (the "//F1" tag) is
 * skipped.
 */
public class MessageParser {

    private Hashtable<String, String> fKeyValuePairs;

    /**
     * Parses the message body; the pairs are then read with getKeyValuePairs().
     */
    public void parse(String message) {
        fKeyValuePairs = new Hashtable<String, String>();
        StringTokenizer tokenizer = new StringTokenizer(message, ";");
        while (tokenizer.hasMoreTokens()) {
            String pair = tokenizer.nextToken();
            int separator = pair.indexOf('=');
            // separator > 0 skips tokens without '=' and tokens that begin with it, so "=x" yields
            // no pair.
            if (separator > 0) {
                String key = pair.substring(0, separator).trim();
                // drop a leading tag separated from the key by white space
                int space = key.lastIndexOf(' ');
                if (space >= 0) {
                    // For "//F1 TYPE" the last space comes before TYPE, so the key becomes "TYPE".
                    // The trim above means a trailing space never empties the key.
                    key = key.substring(space + 1);
                }
                if (key.length() > 0) {
                    // A repeated key keeps its last value, and "KEY=" stores an empty string.
                    fKeyValuePairs.put(key, pair.substring(separator + 1).trim());
                }
            }
        }
    }

    public Hashtable<String, String> getKeyValuePairs() {
        // This is null until parse has run, and the table is handed out itself, not copied.
        return fKeyValuePairs;
    }
}

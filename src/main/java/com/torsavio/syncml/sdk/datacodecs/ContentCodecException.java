/*
 * Reports a codec failure: the no-argument form gives a generic message, the other names the
 * problem, such as an unknown option or a bad line.
 */
package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Data that a codec cannot encode or decode, or an option it does not know.
 */
public class ContentCodecException extends F1Exception {

    public ContentCodecException() {
        super("Content codec failure");
    }

    public ContentCodecException(String message) {
        super(message);
    }
}

/*
 * Exception for settings storage failures, built from a message alone or from a message and the
 * underlying cause, both passed to F1Exception.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A store of SettingsStorage could not be read or written, or none is open.
 */
public class SettingsStorageException extends F1Exception {

    public SettingsStorageException(String message) {
        super(message);
    }

    public SettingsStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}

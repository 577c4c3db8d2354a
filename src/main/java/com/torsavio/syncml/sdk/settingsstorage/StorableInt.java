/*
 * Wraps a single int for SettingsStorage; getValue boxes it into an Integer on every call.
 */
package com.torsavio.syncml.sdk.settingsstorage;

/**
 * An int kept in SettingsStorage.
 */
public class StorableInt implements Storable {

    private static final long serialVersionUID = 1L;

    private int fValue;

    public StorableInt(int value) {
        this.fValue = value;
    }

    public Integer getValue() {
        return Integer.valueOf(fValue);
    }
}

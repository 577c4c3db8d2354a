package com.torsavio.syncml.sdk.settingsstorage;

import java.io.Serializable;

/**
 * A value that SettingsStorage keeps. It is written with Java serialization, so an
 * implementation keeps only serializable fields.
 */
public interface Storable extends Serializable {
}

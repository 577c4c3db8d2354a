/*
 * Keeps the software version string given at construction and returns it unchanged; nothing else
 * is stored or derived.
 */
package com.torsavio.syncml.sdk.configurator;

/**
 * Registered as a service: what the SDK knows of the device and client it runs in.
 */
public class DeviceInformation {

    private String fSoftwareVersion;

    public DeviceInformation(String softwareVersion) {
        this.fSoftwareVersion = softwareVersion;
    }

    public String getSoftwareVersion() {
        return fSoftwareVersion;
    }
}

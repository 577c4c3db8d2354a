/*
 * Holds one dialing-code string from a country list reply; AMTransaction makes one for each
 * comma-separated entry.
 */
package com.torsavio.syncml.sdk.am;

/**
 * One entry of the country list that the AM returns for "retrieve long codes".
 */
public class CountryInfo {

    private String fDialingCode;

    public CountryInfo(String dialingCode) {
        this.fDialingCode = dialingCode;
    }

    public String getDialingCode() {
        return fDialingCode;
    }
}

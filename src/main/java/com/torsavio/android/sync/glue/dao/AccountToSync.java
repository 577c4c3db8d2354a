/*
 * Holds one account name, set once at construction; AndroidDBMapping fills it from a mappings row.
 */
package com.torsavio.android.sync.glue.dao;

/**
 * An account whose native contacts the database reads and writes.
 */
public class AccountToSync {

    private String fName;

    public AccountToSync(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }
}

/*
 * Fixed set of four daily sync choices, each carrying a fixed English label that getDescription
 * returns; declaration order is the enum's ordinal order.
 */
package com.torsavio.android.sync.baclient;

/**
 * The daily sync times a user can pick, in the order the schedule dialog lists them.
 */
public enum SyncScheduleEnum {
    EVERY_MORNING("Every morning"),
    EVERY_AFTERNOON("Every afternoon"),
    EVERY_EVENING("Every evening"),
    EVERY_LATENIGHT("Every late night");

    private final String fDescription;

    private SyncScheduleEnum(String description) {
        fDescription = description;
    }

    public String getDescription() {
        return fDescription;
    }
}

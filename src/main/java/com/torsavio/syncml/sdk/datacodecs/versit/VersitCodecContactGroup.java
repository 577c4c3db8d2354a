/*
 * Reuses the vCard codec's writing and parsing unchanged, swapping only the object name and
 * version, so a group follows the same line rules as a contact.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

/**
 * The codec of contact groups ("text/x-f1-mobilecontactgroup"): the versit encoding of
 * VersitCodecContacts with the object X-F1-MOBILECONTACTGROUP, version 1.0, and one field,
 * NAME, the group's name:
 * <pre>
 * BEGIN:X-F1-MOBILECONTACTGROUP
 * VERSION:1.0
 * NAME:Friends
 * END:X-F1-MOBILECONTACTGROUP
 * </pre>
 */
public class VersitCodecContactGroup extends VersitCodecContacts {

    public VersitCodecContactGroup() {
        super("X-F1-MOBILECONTACTGROUP", "1.0");
    }
}

/*
 * Declares how a snapshot derives an item's checksum; a checksum that differs from the stored one
 * marks the item as changed.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseItem;

/**
 * Computes the checksum that a data snapshot keeps for an item, to tell when it changed.
 */
public interface ChecksumCalculation {

    public int calculate(DatabaseItem item) throws DataSnapshotException;
}

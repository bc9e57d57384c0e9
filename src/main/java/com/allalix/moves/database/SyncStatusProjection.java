/*
 * Column list of row id, data, last sync success time and etag.
 */
package com.allalix.moves.database;

public interface SyncStatusProjection {

    String[] COLUMNS = {
            "_id",
            "data",
            "last_sync_success",
            "etag"
    };
}

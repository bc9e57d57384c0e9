/*
 * Column list for the full collection listing: row id, id, state and open time.
 */
package com.allalix.moves.database;

public interface CollectionStateProjection {

    String[] COLUMNS = {
            "_id",
            "cid",
            "state",
            "opened_at"
    };
}

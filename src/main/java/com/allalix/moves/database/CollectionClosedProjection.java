/*
 * Column list for processed collections: id and open and close times.
 */
package com.allalix.moves.database;

public interface CollectionClosedProjection {

    String[] COLUMNS = {
            "cid",
            "opened_at",
            "closed_at"
    };

}

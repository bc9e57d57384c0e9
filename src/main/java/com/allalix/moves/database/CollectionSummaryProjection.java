/*
 * Column list for closed collections: id, open and close times, first event.
 */
package com.allalix.moves.database;

public interface CollectionSummaryProjection {

    String[] COLUMNS = {
            "cid",
            "opened_at",
            "closed_at",
            "first_event"
    };

}

/*
 * Column list for open collections: id, open time, uptime, realtime and first event.
 */
package com.allalix.moves.database;

public interface CollectionOpenProjection {

    String[] COLUMNS = {
            "cid",
            "opened_at",
            "open_uptime",
            "open_realtime",
            "first_event"
    };
}

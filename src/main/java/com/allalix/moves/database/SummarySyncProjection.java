/*
 * Column list of sdate and sync status; sdate sits at index 0.
 */
package com.allalix.moves.database;

interface SummarySyncProjection {

    String[] COLUMNS = {
            "sdate",
            "sync_status"
    };
}

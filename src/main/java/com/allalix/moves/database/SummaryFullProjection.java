/*
 * Column list of row id, sdate, data and etag, in that order.
 */
package com.allalix.moves.database;

public interface SummaryFullProjection {

    String[] COLUMNS = {
            "_id",
            "sdate",
            "data",
            "etag"
    };
}

/*
 * Column list of row id, sdate, etag and data, in that order.
 */
package com.allalix.moves.database;

public interface SummaryRowProjection {

    String[] COLUMNS = {
            "_id",
            "sdate",
            "etag",
            "data"
    };
}

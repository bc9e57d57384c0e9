/*
 * Column list of sdate and data; data sits at index 1.
 */
package com.allalix.moves.database;

public interface SummaryDataProjection {

    String[] COLUMNS = {
            "sdate",
            "data"
    };
}

/*
 * Column list that selects only the sdate column.
 */
package com.allalix.moves.database;

interface SdateProjection {

    String[] COLUMNS = {
            "sdate"
    };
}

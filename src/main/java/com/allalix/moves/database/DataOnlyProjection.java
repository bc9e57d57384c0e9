/*
 * Column list that selects only the data blob of data rows.
 */
package com.allalix.moves.database;

public interface DataOnlyProjection {

    String[] COLUMNS = {
            "data"
    };
}

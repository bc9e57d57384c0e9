/*
 * Column list giving row id, type tag and data blob.
 */
package com.allalix.moves.database;

public interface DataTypeProjection {

    String[] COLUMNS = {
            "_id",
            "data_type",
            "data"
    };
}

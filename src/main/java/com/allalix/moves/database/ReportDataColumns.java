package com.allalix.moves.database;

/**
 * queryRecords reads data at index 0.
 */
public interface ReportDataColumns {
    // data projection of the reports table
    String[] PROJECTION = {
        /* 0 */"data"
    };
}

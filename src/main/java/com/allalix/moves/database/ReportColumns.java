package com.allalix.moves.database;

/**
 * getReportData reads data at index 2; keep the positions in step.
 */
interface ReportColumns {
    // projection list of the reports table
    String[] PROJECTION = {
        /* 0 */ "_id",
        /* 1 */ "report_id",
        /* 2 */ "data",
        /* 3 */ "updated",
    };
}

package com.allalix.moves.database;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

/**
 * Provides access to the reports table.
 */
public final class ReportsTable {


    private static final String TAG = LogHelper.tagFor(ReportsTable.class);

    /**
     * createUpdateFilter and broadcastUpdate share this action, so a receiver registered with the
     * filter hears every insertReport.
     */
    private static final String ACTION = AppEnvironment.intentAction(
            "ACTION_RECORD_UPDATED");

    public static IntentFilter createUpdateFilter() {
        return new IntentFilter(ACTION);
    }

    /**
     * Sent through the local broadcast manager, so only receivers in this process get it. The
     * intent carries no report ID.
     */
    private static void broadcastUpdate() {
        Intent detailIntent = new Intent(ACTION);
        MovesApplication.getLocalBroadcastManager().sendBroadcast(detailIntent);
    }

    /**
     * Queries the "records" report.
     *
     * @param db The database to query against
     * @return The data of the matching report
     */
    public static Cursor queryRecords(SQLiteDatabase db) {
        // Reads the report with the fixed ID "records"; the cursor holds only the data column, at
        // index 0.
        return db.query("reports", ReportDataColumns.PROJECTION, "report_id = ?", new String[] { "records" }, null, null, null);
    }

    /**
     * Finds all the entries for a given ID.
     *
     * @param db The database to query against
     * @param reportId The ID to search the table for
     * @return The matching reports
     */
    public static Cursor queryByReportId(SQLiteDatabase db, String reportId) {
        return db.query("reports", ReportColumns.PROJECTION, "report_id"
                + " = ?", new String[] { reportId }, null, null, null);
    }

    /**
     * @param db The database to query against
     * @param reportId The ID to search the table for
     * @return The report data, or null if there is no such report
     */
    public static String getReportData(SQLiteDatabase db, String reportId) {
        Cursor c = queryByReportId(db, reportId);
        try {
            if (c.moveToFirst()) {
                // Index 2 is data in ReportColumns.PROJECTION.
                return c.getString(2);
            }
            return null;
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
    }

    /**
     * Puts a report into the reports table and broadcasts the update.
     *
     * @param db The database to insert the report into
     * @param reportId The report ID
     * @param json The data to store
     * @return The row ID of the inserted report
     */
    public static long insertReport(SQLiteDatabase db, String reportId, String json) {
        ContentValues values = new ContentValues(3);
        values.put("data", json);
        values.put("report_id", reportId);
        values.put("updated", System.currentTimeMillis());
        LogHelper.logDebug(TAG, "inserting into reports, id: " + reportId + ", data: " + json);
        // The REPLACE rule on report_id makes this overwrite any report with the same ID.
        long id = db.insert("reports", null, values);
        // Sent after every call, also when insert returned -1 for a failed write.
        ReportsTable.broadcastUpdate();
        return id;
    }

    /**
     * Deletes the report with the given ID.
     *
     * @param db The database containing the report
     * @param reportId The report ID
     * @return The number of deleted records
     */
    public static int deleteReport(SQLiteDatabase db, String reportId) {
        // No update broadcast is sent for deletions.
        return db.delete("reports",
                "report_id = ?",
                new String[] { reportId });
    }

    /**
     * Clears the entire table.
     *
     * @param db The database containing the table to clear
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("reports", null, null);
    }
}

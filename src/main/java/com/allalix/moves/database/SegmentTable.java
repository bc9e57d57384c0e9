package com.allalix.moves.database;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.DatabaseFiles;

import java.util.Date;
import java.util.HashSet;

import org.joda.time.LocalDate;

/**
 * Provides access to the segment table and broadcasts its updates.
 */
public final class SegmentTable {

    static final String TAG = LogHelper.tagFor(SegmentTable.class);

    private static final String ACTION = AppEnvironment.intentAction(
            "ACTION_SEGMENT_UPDATED");

    /**
     * @return A filter matching updates of any segment
     */
    public static IntentFilter createSegmentFilter() {
        // The scheme, the authority and the .* glob together match any path, including /ALL.
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addDataScheme("moves");
        filter.addDataAuthority("segments", null);
        filter.addDataPath(".*", PatternMatcher.PATTERN_SIMPLE_GLOB);
        return filter;
    }

    /**
     * @return A filter matching updates of the given date and of all segments
     */
    public static IntentFilter createSegmentPathFilter(String sdate) {
        // Matches one date plus /ALL, so a listener for a single day also hears broadcastAll.
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addDataScheme("moves");
        filter.addDataAuthority("segments", null);
        filter.addDataPath("/" + sdate, PatternMatcher.PATTERN_LITERAL);
        filter.addDataPath("/ALL", PatternMatcher.PATTERN_LITERAL);
        return filter;
    }

    /**
     * With an authority set, Uri.Builder puts a slash before the path, so "ALL" becomes /ALL. That
     * is the form the literal path filters compare against.
     */
    private static void broadcastUpdate(String sdate) {
        LocalBroadcastManager lbm = MovesApplication.getLocalBroadcastManager();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("moves");
        builder.authority("segments");
        builder.path(sdate);
        Uri uri = builder.build();
        Intent detailIntent = new Intent(ACTION, uri);
        lbm.sendBroadcast(detailIntent);
    }

    /**
     * Broadcast events indicating all segments are possibly dirty.
     */
    public static void broadcastAll() {
        broadcastUpdate("ALL");
    }

    /**
     * Count the total number of records in the segment table.
     *
     * @param db The database holding the records
     *
     * @return The total count of records stored.
     */
    public static int count(SQLiteDatabase db) {
        Cursor c = db.query("segment", new String[] { "COUNT(1)" },
                null, null, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
    }

    /**
     * Retrieve all the segments we have, newest date first.
     *
     * @param db The database to query against
     *
     * @return A Cursor over the segments
     */
    public static Cursor queryAll(SQLiteDatabase db) {
        // Newest date first, by text comparison of sdate.
        return db.query("segment", SummaryRowProjection.COLUMNS,
                null, null, null,
                null, "sdate DESC");
    }

    /**
     * Retrieve the segments of the specified day.
     *
     * @param db The database to query against
     * @param sdate The date
     *
     * @return A Cursor over the matching segments
     */
    public static Cursor queryBySdate(SQLiteDatabase db, String sdate) {
        // sdate is unique in this table, so at most one row is returned and the sort has no
        // effect.
        return db.query("segment", SyncStatusProjection.COLUMNS,
                "sdate = ?",
                new String[] { sdate },
                null, null, "sdate DESC");
    }

    /**
     * @param db The database to insert the segments into
     * @param sdate The date of the segments
     * @param etag The etag of the segments
     * @param lastSyncSuccess The time of the last successful sync
     * @param data The segment data
     * @return The row ID of the inserted segments
     */
    public static long insertSegment(SQLiteDatabase db,
                                     String sdate,
                                     String etag,
                                     long lastSyncSuccess,
                                     String data) {
        ContentValues values = new ContentValues(5);
        values.put("sdate", sdate);
        values.put("etag", etag);
        values.put("last_sync_success", lastSyncSuccess);
        values.put("data", data);
        // REPLACE on sdate makes this overwrite the date's existing row under a new _id.
        long id = db.insert("segment", null, values);
        // Listeners for this date and for all segments are notified even if insert returned -1.
        SegmentTable.broadcastUpdate(sdate);
        return id;
    }

    /**
     * Update the segments of a single date.
     *
     * @param db The database holding the segments
     * @param sdate The date of the segments
     * @param values The values to bind to the segments
     * @return The number of updated records
     */
    static long updateSegment(SQLiteDatabase db, String sdate, ContentValues values) {
        // Broadcasts even when no row matched and 0 is returned.
        long updated = db.update("segment", values,
                "sdate = ?", new String[] { sdate });
        SegmentTable.broadcastUpdate(sdate);
        return updated;
    }

    /**
     * Updates an activity in the background.
     *
     * @param db A SQLiteDatabase instance, preferably writable
     * @param sdate The stored date to edit
     * @param date Identifies the activity to change
     * @param newActivity The new activity value
     * @param newMode The new manual activity mode
     */
    public static void updateActivity(SQLiteDatabase db, String sdate,
                                      Date date, String newActivity, String newMode) {
        // Returns at once; the read, edit and write happen later on a background thread, and the
        // caller gets no result.
        new SegmentUpdateTask(db, sdate, date, newActivity, newMode).execute();
    }

    /**
     * Updates a place in the segments of a date in the background.
     *
     * @param db A SQLiteDatabase instance, preferably writable
     * @param sdate The stored date to edit
     * @param oldPlace The place to be replaced
     * @param newPlace The replacement place
     */
    public static void updatePlace(SQLiteDatabase db, String sdate,
                                   PlaceModel oldPlace, PlaceModel newPlace) {
        // Returns at once; the change runs later on a background thread, and the caller gets no
        // result.
        new PlaceUpdateTask(db, sdate, oldPlace, newPlace).execute();
    }

    /**
     * Find the set of sdates between the specified start and end dates.
     *
     * @param db The database being queried
     * @param from The first date
     * @param until The last date
     */
    public static HashSet<String> querySdatesBetween(SQLiteDatabase db,
                                                     LocalDate from,
                                                     LocalDate until) {
        HashSet<String> sdates = new HashSet<String>();
        // Both bounds are inclusive and compared as text, so the range follows date order only as
        // far as formatLocalDate's strings sort that way. If from is after until, the set is
        // empty. The DESC order is lost in the HashSet.
        Cursor c = db.query("segment", SdateProjection.COLUMNS,
                "sdate >= ? AND " +
                "sdate <= ?",
                new String[] { SummaryTable.formatLocalDate(from),
                    SummaryTable.formatLocalDate(until) },
                null, null, "sdate DESC");
        try {
            while (c.moveToNext()) {
                sdates.add(c.getString(0));
            }
            return sdates;
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
    }

    /**
     * Clears the entire table.
     *
     * @param db The database containing the table to clear
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("segment", null, null);
    }
}

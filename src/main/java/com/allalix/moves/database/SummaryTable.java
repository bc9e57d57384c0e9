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
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DateHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Access to the daily summary table
 *
 */
public final class SummaryTable {

    /**
     * Joda basic ISO date: prints and parses without separators, so 2013-12-30 becomes "20131230".
     */
    private static final DateTimeFormatter DATE_FORMAT = ISODateTimeFormat.basicDate();

    private static final boolean DEBUG = AppFlags.debugMode;

    private static final String logTag = LogHelper.tagFor(SummaryTable.class);

    /**
     * The broadcast and both filters use this one action string, so they only match each other
     * through it.
     */
    private static final String ACTION_SUMMARY_UPDATED = AppEnvironment.intentAction("ACTION_SUMMARY_UPDATED");

    /**
     * The formatter has no zone set, so the instant is printed as a calendar day in the default
     * time zone.
     */
    public static String formatDate(final Date date) {
        return DATE_FORMAT.print(date.getTime());
    }

    public static String formatLocalDate(final LocalDate date) {
        return DATE_FORMAT.print(date);
    }

    /**
     * Accepts the literal "yesterday" or a yyyyMMdd string; a malformed string makes Joda throw
     * IllegalArgumentException, and the result is the start of that day in the local zone.
     */
    public static Date parseDate(final String value) {
        // 20131230 == 2013-12-30
        if ("yesterday".equals(value)) {
            return DateHelper.yesterday();
        } else {
            return DATE_FORMAT.parseLocalDate(value).toDate();
        }
    }

    /**
     * In a simple glob, ".*" means any character repeated, so this filter matches a summary update
     * for any day.
     */
    public static IntentFilter createSummaryFilter() {
        IntentFilter filter = new IntentFilter(ACTION_SUMMARY_UPDATED);
        filter.addDataScheme("moves");
        filter.addDataAuthority("dsummaries", null);
        filter.addDataPath(".*", PatternMatcher.PATTERN_SIMPLE_GLOB);
        return filter;
    }

    public static IntentFilter createSummaryFilterForDate(final String sdate) {
        IntentFilter filter = new IntentFilter(ACTION_SUMMARY_UPDATED);
        filter.addDataScheme("moves");
        filter.addDataAuthority("dsummaries", null);
        // Uri.Builder makes the path absolute when an authority is set, so broadcastUpdate sends
        // "/20131230" for sdate "20131230", which this literal matches exactly.
        filter.addDataPath("/" + sdate, PatternMatcher.PATTERN_LITERAL);

        return filter;
    }

    /**
     * The broadcast is local: only receivers registered in this process through
     * LocalBroadcastManager get it.
     */
    private static void broadcastUpdate(String sdate) {
        LocalBroadcastManager manager = MovesApplication.getLocalBroadcastManager();

        Uri uri = new Uri.Builder().scheme("moves").authority("dsummaries").path(sdate).build();

        Intent intent = new Intent(ACTION_SUMMARY_UPDATED, uri);
        manager.sendBroadcast(intent);
    }

    /**
     * The COUNT query always returns one row; the cursor is closed in finally.
     */
    public static int countSummaries(SQLiteDatabase db) {
        Cursor c = db.query("dsummary",
                new String[]{"COUNT(1)"},
                null, null, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
                DatabaseFiles.closeQuietly(c);
        }
    }

    /**
     * Returns full list of summaries
     *
     * @param db
     * @return cursor over all summaries, oldest first
     */
    public static Cursor queryAll(SQLiteDatabase db) {
        return db.query("dsummary",
                SummaryFullProjection.COLUMNS,
                    null, null, null, null,
                    "sdate ASC");
    }

    /**
     * Returns summaries of the recent days
     *
     * @param db
     * @param dipInDays how many days to include
     * @return cursor over the summaries, oldest first
     */
    public static Cursor queryRecentDays(SQLiteDatabase db, int dipInDays) {
        // find date that is no less than current - diff
        Calendar date = Calendar.getInstance();
        // Math.abs makes 7 and -7 both mean seven days back; Calendar rolls across months, so 2
        // March minus 7 days is 23 February. That day is included because the query uses >=.
        date.add(Calendar.DAY_OF_MONTH, -Math.abs(dipInDays));
        return db.query("dsummary",
                SummaryFullProjection.COLUMNS,
                "sdate >= ?", new String[]{ formatDate(date.getTime()) },
                null, null,
                "sdate ASC");
    }

    /**
     * @param db
     * @param sdate to query
     *
     * @return cursor over the summary of the date
     */
    public static Cursor queryByDate(final SQLiteDatabase db, final String sdate) {
        // Omits sdate from the columns, since the caller already knows it.
        return db.query("dsummary",
                SummaryAllProjection.COLUMNS,
                "sdate = ?", new String[]{ sdate },
                null, null,
                "sdate DESC");
    }

    /**
     * @param db
     * @param sdate to query
     *
     * @return parsed summary of the date, or null if there is none
     */
    public static SummaryModel findSummary(final SQLiteDatabase db, final String sdate) {
        // Stays null when no row matches, so callers must handle a missing day.
        SummaryModel rv = null;
        Cursor c = db.query("dsummary",
                SummaryDataProjection.COLUMNS,
                "sdate = ?",
                new String[]{sdate},
                null, null,
                "sdate DESC");
        try {
            if (c.moveToFirst()) {
                // Index 1 is data in SummaryDataProjection.
                rv = SummaryModel.parse(c.getString(1));
            }
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
        return rv;
    }

    /**
     * Returns summaries of a date range
     *
     * @param db
     * @param sdateMin inclusive min value
     * @param sdateMax inclusive max value
     * @return cursor over the summaries, oldest first
     */
    public static Cursor queryDateRange(SQLiteDatabase db, String sdateMin, String sdateMax) {
        // Both bounds are inclusive, and string comparison works because every sdate has eight
        // digits.
        return db.query("dsummary",
                SummaryDataProjection.COLUMNS,
                "sdate >= ? AND sdate <= ?",
                new String[]{sdateMin, sdateMax},
                null, null,
                "sdate ASC");
    }

    /**
     * Adds sdate to the caller's ContentValues. With CONFLICT_REPLACE, a row that already exists
     * is deleted and a new one inserted, so columns not in values go back to their defaults.
     */
    public static long insertSummary(SQLiteDatabase db, String sdate, ContentValues values) {
        values.put("sdate", sdate);
        long rv = db.insertWithOnConflict("dsummary",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        // Broadcasts whatever insertWithOnConflict returned, including -1 on failure.
        broadcastUpdate(sdate);
        return rv;
    }

    /**
     * Updates the row of an existing sdate and broadcasts the change
     *
     * @param db
     * @param sdate
     * @param values to update
     * @return number of updated rows
     */
    public static long updateSummary(SQLiteDatabase db, String sdate, ContentValues values) {
        // The int row count is widened to long; the broadcast below is sent even when no row
        // matched.
        long rv = db.update("dsummary",
                values,
                "sdate = ?",
                new String[]{ sdate });

        broadcastUpdate(sdate);
        return rv;
    }

    /**
     * Clears every etag and sets dirty on all rows in one statement, without sending any
     * broadcast.
     */
    public static void markAllDirty(SQLiteDatabase db) {
        // for all days, ignore previous etags
        ContentValues values = new ContentValues(2);
        values.put("dirty", 1);
        values.put("etag", (String) null);
        db.update("dsummary", values, null, null);
    }

    public static void markDirty(final SQLiteDatabase db, final String sdate) {
        setDirty(db, sdate, true);
    }

    /**
     * Sets the dirty flag of a date
     *
     * @param db
     * @param sdate
     */
    public static void setDirty(final SQLiteDatabase db, final String sdate, final boolean value) {
        ContentValues values = new ContentValues(1);
        values.put("dirty", value ? 1 : 0);
        // Only a dirty mark drops the etag; clearing the flag leaves the stored etag as it is.
        if (value) {
            // clear etag of a dirty date
            values.put("etag", (String) null);
        }
        // Goes through updateSummary, so a change to the dirty flag is broadcast.
        updateSummary(db, sdate, values);
    }

    /**
     * Records the current time as the last success, status 200, and clears any pending sync
     * request.
     */
    public static void markSyncSuccess(SQLiteDatabase db, final String sdate) {
        ContentValues values = new ContentValues(3);
        values.put("last_sync_success", System.currentTimeMillis());
        values.put("last_sync_status", 200);
        values.put("sync_status", (String) null);
        updateSummary(db, sdate, values);
    }

    /**
     * Stores the caller's status code with the current time and clears any pending request.
     */
    public static void markSyncStart(SQLiteDatabase db, final String sdate, final int status) {
        ContentValues values = new ContentValues(3);
        values.put("last_sync_start", System.currentTimeMillis());
        values.put("last_sync_status", status);
        values.put("sync_status", (String) null);
        updateSummary(db, sdate, values);
    }

    /**
     * A sync_status of "get" marks the day as requested; markSyncStart and markSyncSuccess set it
     * back to null.
     */
    public static void markSyncRequested(SQLiteDatabase db, final String sdate) {
        ContentValues values = new ContentValues();
        values.put("sync_status", "get");
        // update sync start
        values.put("last_sync_start", System.currentTimeMillis());
        updateSummary(db, sdate, values);
    }

    /**
     * Returns true once db.insert returns, whatever row id it gives; returns false only when
     * something in the try block throws. No broadcast is sent.
     */
    public static boolean insertEmptySummary(SQLiteDatabase db, final String sdate, final long timestamp) {
        boolean inserted = false;
        try {
            ContentValues values = new ContentValues(3);
            values.put("sdate", sdate);
            // Placeholder summary JSON with no activities and zero steps.
            values.put("data", "{\"activities\":[], \"steps\":0}");
            values.put("last_sync_success", timestamp);

            db.insert("dsummary", null, values);
            inserted = true;
        } catch (Exception e) {
            // ignored
        }
        return inserted;
    }

    /**
     * Finds the dates of a date range that have a summary row
     *
     * @param db
     * @param fromDate inclusive oldest date
     * @param toDate inclusive newest
     * @return set of found sdates
     */
    public static HashSet<String> getDatesInRange(SQLiteDatabase db, LocalDate fromDate, LocalDate toDate) {
        // Only column 0 (sdate) is read; the set collects every day in the inclusive range that
        // has a row.
        HashSet<String> found = new HashSet<>();
        Cursor c = db.query("dsummary",
                SummarySyncProjection.COLUMNS,
                "sdate >= ? AND sdate <= ?",
                new String[]{formatLocalDate(fromDate), formatLocalDate(toDate)},
                null, null,
                "sdate DESC");

        try {
            while (c.moveToNext()) {
                found.add(c.getString(0));
            }
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
        return found;
    }

    public static boolean hasUnloadedDays(SQLiteDatabase db) {
        // Days.daysBetween does not count the end day, while the range query does. With a first
        // use of 1 January and today 3 January, expected is 2, and the result is true only when
        // fewer than two rows fall between those dates.
        LocalDate fromDate = new LocalDate(ProfileStore.getInstance().getFirstUseDate());
        LocalDate toDate = LocalDate.now();
        Cursor c = db.query("dsummary",
                new String[]{"COUNT(1)"},
                "sdate >= ? AND sdate <= ?",
                new String[]{formatLocalDate(fromDate), formatLocalDate(toDate)},
                null,
                null,
                "sdate DESC");

        try {
            final int expected = Days.daysBetween(fromDate, toDate).getDays();
            if (c.moveToFirst()) {
                final int actual = c.getInt(0);
                LogHelper.logDebug(logTag, "test unloaded days, expected: " + expected + ", actual: " + actual);
                return actual < expected;
            } else {
                return false;
            }
        } finally {
            DatabaseFiles.closeQuietly(c);
        }
    }

    /**
     * Deletes every summary row without broadcasting.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("dsummary", null, null);
    }

}

package com.allalix.moves.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

/**
 * Collection rows move through state codes 10 (open), 20 (closed) and 50 (processed). These
 * literals are repeated in every query below and must agree.
 */
public class CollectionTable {

    private static final String logTag = LogHelper.tagFor(CollectionTable.class);

    public static void insertCollection(final SQLiteDatabase db,
                                        final String collectionId,
                                        final long openMillis,
                                        final long openUptime,
                                        final long openRealtime) {
        ContentValues values = new ContentValues(5);
        values.put("cid", collectionId);
        values.put("opened_at", openMillis);
        values.put("open_uptime", openUptime);
        values.put("open_realtime", openRealtime);
        // 10 = open
        values.put("state", 10);
        db.insert("collection", null, values);
    }

    /**
     * Updates first/last event millis for single collection
     *
     * @param db                database
     * @param collectionId      collection identifier
     * @param firstEventMillis  first event millis since unix epoch
     * @param closedAtMillis    end of collection millis since unix epoch
     */
    public static void updateFirstLastEvent(final SQLiteDatabase db,
                                            final String collectionId,
                                            final long firstEventMillis,
                                            final long closedAtMillis) {
        ContentValues values = new ContentValues(2);
        values.put("first_event", firstEventMillis);
        values.put("closed_at", closedAtMillis);
        // cid is matched by equality. Any count other than 1 is logged, but the matched rows are
        // still updated.
        int count = db.update("collection", values,
                "cid = ?", new String[]{collectionId});
        if (count != 1) {
            LogHelper.logErrorMessage(logTag, "updating first/last event millis for collection: "
                    + collectionId + " did not match any records");

        }
    }

    /**
     * Closes all open collections
     *
     * @param db to originating database connection
     * @return number of modified rows (which should be 0 or 1)
     */
    public static int closeOpenCollections(final SQLiteDatabase db) {
        ContentValues values = new ContentValues(1);
        // 20 = closed
        values.put("state", 20);
        // Closes every open collection in one statement. More than one is logged but still
        // applied.
        int count = db.update("collection", values,
                "state = 10", null);
        if (count > 1) {
            LogHelper.logWarning(logTag, "unexpected number of closed collections: " + count);
        }
        return count;
    }

    /**
     * Records proccessed collection state
     *
     * @param db
     * @param cid to process
     * @return number of modifies rows (expected 0 and 1)
     */
    public static int markProcessed(final SQLiteDatabase db, final String cid) {
        ContentValues values = new ContentValues(1);
        // 50 = processed
        values.put("state", 50);
        // Sets state 50 regardless of the current state of the row.
        int count = db.update("collection", values,
                "cid = ?", new String[]{cid});
        if (count > 1) {
            LogHelper.logWarning(logTag, "unexpected number of proccessed collections: " + count);
        }
        return count;
    }

    /**
     * Returns all collections, newest first
     *
     * @param db
     * @return cursor over all collections
     */
    public static Cursor queryAll(SQLiteDatabase db) {
        return db.query("collection",
                CollectionStateProjection.COLUMNS,
                null, null, null, null,
                "opened_at DESC");
    }

    public static int countCollections(SQLiteDatabase db) {
        Cursor c = db.query("collection",
                new String[]{"COUNT(1)"},
                null, null, null, null, null);
        try {
            // COUNT always returns one row, so moveToFirst succeeds and an empty table gives 0.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
                DatabaseFiles.closeQuietly(c);
        }
    }

    public static Cursor queryClosed(SQLiteDatabase db) {
        // Oldest first, so closed collections are handled in the order they were opened.
        return db.query("collection",
                CollectionSummaryProjection.COLUMNS,
                "state = ?", new String[]{Integer.toString(20)},
                null, null, "opened_at ASC");
    }

    /**
     * Returns list of processed collections summary
     *
     * @param db
     * @return cursor over processed collections, oldest first
     */
    public static Cursor queryProcessed(SQLiteDatabase db) {
        // Oldest first, matching the order collections were opened.
        return db.query("collection",
                CollectionClosedProjection.COLUMNS,
                "state = ?", new String[]{Integer.toString(50)},
                null, null, "opened_at ASC");
    }

    /**
     * Count processed collections
     *
     * @param db
     * @return number  of processed collection count
     */
    public static int countProcessed(SQLiteDatabase db) {
        Cursor c = db.query("collection",
                new String[]{"COUNT(1)"},
                "state = ?", new String[]{Integer.toString(50)},
                null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
                DatabaseFiles.closeQuietly(c);
        }
    }

    /**
     * Finds open collections
     *
     * @param db to current databases
     * @return cursor over open collections, oldest first
     */
    public static Cursor queryOpened(SQLiteDatabase db) {
        // Oldest first; all rows with state 10 are returned, not only the latest.
        return db.query("collection",
                CollectionOpenProjection.COLUMNS,
                "state = ?", new String[]{Integer.toString(10)},
                null, null, "opened_at ASC");

    }

    /**
     * Deletes a collection
     *
     * @param db
     * @param collectionId
     * @return true if exactly one collection was deleted from database
     */
    public static boolean deleteCollection(final SQLiteDatabase db, final String collectionId) {
        final int count = db.delete("collection",
                "cid = ?", new String[]{collectionId});
        // False both when no row matched and when more than one row was deleted.
        return count == 1;
    }

    public static void deleteAll(SQLiteDatabase db) {
        // Removes every collection regardless of state; rows in the "data" table are not touched
        // here.
        db.delete("collection", null, null);
    }
}

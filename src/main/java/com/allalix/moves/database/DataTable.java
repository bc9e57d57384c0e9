/*
 * Stores collected samples in the "data" table and reads them back by collection id and type tag.
 * Each batch insert turns its list items into JSON, joins them with commas (byte 44) into one byte
 * blob, and writes a single row tagged LOC, EVT, STP or TZ with the collection id. Hardware steps
 * are the exception: they get one HWS row per step. An empty list logs a warning and inserts
 * nothing. The blob holds bare comma-separated elements with no enclosing brackets, so readers
 * must add those before parsing it as a JSON array.
 */
package com.allalix.moves.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.collector.model.LocationSample;
import com.allalix.moves.collector.model.StepData;
import com.allalix.moves.collector.model.TimeZoneEvent;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.LocationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class DataTable {

    private static final String logTag = LogHelper.tagFor(DataTable.class);

    /**
     * Returns row id, type tag and blob for every row of one collection, newest row id first; the
     * caller must close the cursor.
     */
    public static Cursor queryByCollection(SQLiteDatabase db, String collectionId) {
        return db.query("data",
                DataTypeProjection.COLUMNS,
                "collection_id = ?",
                new String[]{collectionId},
                null, null,
                "_id DESC");

    }

    /**
     * COUNT(1) always yields exactly one row, so moveToFirst succeeds; the finally block closes
     * the cursor even if getInt throws.
     */
    public static int countRows(SQLiteDatabase db) {
        Cursor c = db.query("data",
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
     * Only the data column is selected, so the blob is at index 0, and rows come back in insertion
     * order (_id ASC).
     */
    public static Cursor queryByCollectionAndType(SQLiteDatabase db, String collectionId, String dataType) {
        return db.query("data",
                DataOnlyProjection.COLUMNS,
                "collection_id = ? AND data_type = ?",
                new String[]{collectionId, dataType},
                null, null,
                "_id ASC");
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public static long insertRow(SQLiteDatabase db, ContentValues values) {
        return db.insert("data", null, values);
    }

    /**
     * Returns the new row id, or 0 for an empty list without touching the database.
     */
    public static long insertLocations(SQLiteDatabase db, String collectionId,
                                        ArrayList<LocationSample> locations) throws IOException {
        int size = locations.size();
        if (locations.isEmpty()) {
            LogHelper.logWarning(logTag, "empty locations list, nothing to insert");
            return 0;
        } else {
            // 160 bytes per sample is only a starting capacity; the stream grows if the JSON is
            // longer.
            ByteArrayOutputStream os = new ByteArrayOutputStream(size * 160);
            LocationSample last = null;
            for (int i = 0; i < size; i++) {
                LocationSample loc = locations.get(i);
                if (LocationUtils.isSameLocation(loc, last)) {
                    // same location as the previous sample: write only the time delta in tenths of a second
                    long tenthOfSec = (last.location.getTime() - loc.location.getTime()) / 100;
                    // The delta is last minus current time, truncated toward zero: last at 10,000
                    // ms and current at 12,350 ms gives -2350 / 100 = -23.
                    os.write(Long.toString(tenthOfSec).getBytes());
                } else {
                    os.write(loc.toJson().getBytes());
                }
                // Writes a comma only between elements, so for three items the layout is a,b,c
                // with no trailing comma.
                if (i < size - 1)
                    os.write(44);
                // last moves forward on every sample, including repeated ones, so each sample in a
                // run is compared with its immediate predecessor.
                last = loc;
            }
            ContentValues values = new ContentValues(3);
            values.put("collection_id", collectionId);
            values.put("data_type", "LOC");
            values.put("data", os.toByteArray());
            return db.insert("data", null, values);
        }
    }

    /**
     * Same blob layout as locations, but every event is written in full as JSON, tagged EVT;
     * returns the row id, or 0 when empty.
     */
    public static long insertEvents(SQLiteDatabase db, String cid, ArrayList<Event> events) throws IOException {
        final int size = events.size();
        if (size == 0) {
            LogHelper.logWarning(logTag, "empty event list, nothing to insert");
            return 0;
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream(size * 32);
            for (int i = 0; i < size; i++) {
                os.write((events.get(i).toJson()).getBytes());
                if (i < size - 1)
                    os.write(44);
            }
            ContentValues values = new ContentValues();
            values.put("collection_id", cid);
            values.put("data_type", "EVT");
            values.put("data", os.toByteArray());
            return db.insert("data", null, values);
        }
    }

    /**
     * Same comma-joined layout, tagged STP; returns the row id, or 0 when empty.
     */
    public static long insertSteps(SQLiteDatabase db, String cid, ArrayList<StepData> steps) throws IOException {
        final int size = steps.size();
        if (size == 0) {
            LogHelper.logWarning(logTag, "empty steps list, nothing to insert");
            return 0;
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream(size * 32);
            for (int i = 0; i < size; i++) {
                os.write(steps.get(i).toJson().getBytes());
                if (i < size - 1)
                    os.write(44);
            }
            ContentValues values = new ContentValues();
            values.put("collection_id", cid);
            values.put("data_type", "STP");
            values.put("data", os.toByteArray());
            return db.insert("data", null, values);
        }
    }

    /**
     * Writes one HWS row per step, each holding a single JSON object with no comma.
     */
    public static long insertHardwareSteps(SQLiteDatabase db, String cid, ArrayList<StepData> steps) throws IOException {
        final int size = steps.size();
        if (size == 0) {
            LogHelper.logWarning(logTag, "empty hardware steps, nothing to insert");
        } else {
            ByteArrayOutputStream os;
            for (int i = 0; i < size; i++) {
                os = new ByteArrayOutputStream(size * 32);
                os.write(steps.get(i).toJson().getBytes());
                ContentValues values = new ContentValues();
                values.put("collection_id", cid);
                values.put("data_type", "HWS");
                values.put("data", os.toByteArray());
                db.insert("data", null, values);
            }
        }
        // Returns the number of steps handed in, not a row id, and does not look at the results of
        // the individual inserts.
        return size;
    }

    /**
     * Same comma-joined layout, tagged TZ; returns the row id, or 0 when empty.
     */
    public static long insertTimeZones(SQLiteDatabase db, String cid, ArrayList<TimeZoneEvent> timeZones) throws IOException {
        final int size = timeZones.size();
        if (size == 0) {
            LogHelper.logWarning(logTag, "empty timezone list, nothing to insert");
            return 0;
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream(size * 32);
            for (int i = 0; i < size; i++) {
                os.write(timeZones.get(i).toJson().getBytes());
                if (i < size - 1)
                    os.write(44);
            }
            ContentValues values = new ContentValues();
            values.put("collection_id", cid);
            values.put("data_type", "TZ");
            values.put("data", os.toByteArray());
            return db.insert("data", null, values);
        }
    }
}

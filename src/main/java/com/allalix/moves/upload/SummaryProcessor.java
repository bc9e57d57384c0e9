/*
 * Stores a fetched summary response for a date and keeps the collector's running and cycling flags
 * in step with the stored summaries. processSummaryJson splits the response into its summary
 * object and segments array, updates the flags, and writes both parts with the ETag to their
 * tables. It then passes the segments and the parsed date to NuxManager. While responses are
 * processed the flags can only turn on; refreshActivityFlags recomputes them from scratch over
 * every stored summary.
 */
package com.allalix.moves.upload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.NuxManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.util.DatabaseFiles;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * parse json response and cache the values in the database
 */
public class SummaryProcessor {

    private static final String TAG = LogHelper.tagFor(SummaryProcessor.class);

    /**
     * Flags are only set, never cleared here: if both are already true, parsing is skipped;
     * otherwise a run or cyc activity in this summary turns the matching flag on.
     */
    private static void updateActivityFlags(String jsonData) {
        CollectorState state = CollectorState.getInstance();

        boolean hasRunningEvent = state.hasRunningEvent();
        boolean hasCyclingEvent = state.hasCyclingEvent();
        if (hasRunningEvent && hasCyclingEvent) {
            return;
        }

        SummaryModel model = SummaryModel.parse(jsonData);
        if (model.getActivityByType("run") != null) {
            hasRunningEvent = true;
        }
        if (model.getActivityByType("cyc") != null) {
            hasCyclingEvent = true;
        }

        state.setHasRunningEvent(hasRunningEvent);
        state.setHasCyclingEvent(hasCyclingEvent);
    }

    public static void refreshActivityFlags() {
        boolean hasRunningEvent = false;
        boolean hasCyclingEvent = false;
        // Column 2 of each summary row is the summary JSON; the scan stops early once both flags
        // are found.
        Cursor cursor = SummaryTable.queryAll(DatabaseHelper.getInstance().getReadableDatabase());

        while (cursor.moveToNext()) {
            SummaryModel model = SummaryModel.parse(cursor.getString(2));

            if (model.getActivityByType("run") != null) {
                hasRunningEvent = true;
            }
            if (model.getActivityByType("cyc") != null) {
                hasCyclingEvent = true;
            }
            if (hasRunningEvent && hasCyclingEvent) {
                break;
            }
        }

        DatabaseFiles.closeQuietly(cursor);

        CollectorState state = CollectorState.getInstance();
        state.setHasRunningEvent(hasRunningEvent);
        state.setHasCyclingEvent(hasCyclingEvent);
    }

    public static void processSummaryJson(SQLiteDatabase db, String date, String jsonData, String eTag)
            throws IOException {

        String summaryData = null;
        JSONArray segmentsArray; // parse segments before saving to store

        // Both keys are required; a missing summary or segments key, or malformed JSON, becomes an
        // IOException, so callers handle it as they would a read failure.
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            summaryData = jsonObject.getJSONObject("summary").toString();
            segmentsArray = jsonObject.getJSONArray("segments");
        } catch (JSONException e) {
            LogHelper.logError(TAG, "JSON parsing error in processSummaryJson", e);
            throw new IOException("Json error in SC_OK");
        }

        // to preserve previous boolean flags
        updateActivityFlags(summaryData);

        // The summary row stores the summary JSON text and the ETag, which is null when the
        // response had no ETag header.
        ContentValues values = new ContentValues(3);
        values.put("data", summaryData);
        values.put("etag", eTag);

        SummaryTable.insertSummary(db, date, values);
        // Segments are saved with the same ETag and the current time in milliseconds.
        SegmentTable.insertSegment(db, date, eTag, System.currentTimeMillis(), segmentsArray.toString());

        // notify about the parsed storyline segments
        NuxManager.getInstance().onStorylineSegmentsParsed(
                segmentsArray, SummaryTable.parseDate(date)
            );
    }

}

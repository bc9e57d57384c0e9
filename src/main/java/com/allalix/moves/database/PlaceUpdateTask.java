/*
 * Runs on a background thread to rewrite one day's stored segments. It loads the segment row for
 * sdate, parses its second column as a JSON array, and passes the JSON of both places to
 * JsonUtils.updatePlace, which edits the array in place. Only when that reports a match is the
 * array serialized and stored through SegmentTable.updateSegment.
 */
package com.allalix.moves.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Replaces oldPlace with newPlace inside the stored segments JSON of one day (sdate). The row is
 * written back only when something matched.
 */
final class PlaceUpdateTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used from doInBackground, so the handle must stay open until the task finishes.
     */
    final SQLiteDatabase database;
    final String sdate;

    final PlaceModel oldPlace;
    final PlaceModel newPlace;

    PlaceUpdateTask(final SQLiteDatabase database,
                    final String sdate,
                    final PlaceModel oldPlace,
                    final PlaceModel newPlace) {
        this.database = database;
        this.sdate = sdate;
        this.oldPlace = oldPlace;
        this.newPlace = newPlace;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Cursor c = SegmentTable.queryBySdate(database, sdate);
        try {
            // No row for the day means there is nothing to rewrite, and the task ends without a
            // write.
            if (!c.moveToFirst()) {
                return null;
            }
            JSONArray segments = new JSONArray(c.getString(1));
            if (JsonUtils.updatePlace(segments, oldPlace.toJSON(), newPlace.toJSON())) {
                LogHelper.logDebug(SegmentTable.TAG, "some of segments were updated matching" +
                        ", oldPlace: " + oldPlace +
                        ", newPlace: " + newPlace);
                ContentValues values = new ContentValues();
                values.put("data", segments.toString());
                SegmentTable.updateSegment(database, sdate, values);
            }
        } catch (JSONException e) {
            LogHelper.logError(SegmentTable.TAG, "failed to update activity", e);
        } finally {
            // Runs on every path, including the early return, so the cursor is always closed.
            DatabaseFiles.closeQuietly(c);
        }
        return null;
    }
}

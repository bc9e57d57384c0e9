/*
 * Edits one stored activity inside a date's segment JSON, off the main thread. It reads the first
 * row for the date, parses its second column as a JSON array, and lets JsonUtils.replaceActivity
 * change the entry identified by the given Date. It then writes the whole array back through
 * SegmentTable.updateSegment, which also broadcasts that date's update. Nothing is written when no
 * row exists, no entry matches, or the JSON fails to parse.
 */
package com.allalix.moves.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.JsonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

final class SegmentUpdateTask extends AsyncTask<Void, Void, Void> {

    final SQLiteDatabase database;

    final String sdate;

    final Date date;

    final String activityType;

    final String activityMode;

    SegmentUpdateTask(SQLiteDatabase database,
                      String sdate,
                      Date date,
                      String activityType,
                      String activityMode) {
        this.database = database;
        this.sdate = sdate;
        this.date = date;
        this.activityType = activityType;
        this.activityMode = activityMode;
    }

    /**
     * Changes the activity in the stored segments of the date and stores the result.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        Cursor cursor = SegmentTable.queryBySdate(database, sdate);
        try {
            // If the date has no stored row, the task ends silently with no write and no
            // broadcast.
            if (cursor.moveToFirst()) {
                JSONArray data = new JSONArray(cursor.getString(1));
                if (JsonUtils.replaceActivity(data, date, activityType, activityMode)) {
                    LogHelper.logDebug(SegmentTable.TAG, "activity type updated, storing");
                    // Only the data column is put, so etag and last_sync_success keep their stored
                    // values.
                    ContentValues values = new ContentValues();
                    values.put("data", data.toString());
                    SegmentTable.updateSegment(database, sdate, values);
                } else {
                    LogHelper.logErrorMessage(SegmentTable.TAG,
                            "no matching activity found, change not stored");
                }
            }
        } catch (JSONException e) {
            // A parse failure is logged and swallowed; the finally block still closes the cursor.
            LogHelper.logError(SegmentTable.TAG, "failed to update activity", e);
        } finally {
            DatabaseFiles.closeQuietly(cursor);
        }
        return null;
    }
}

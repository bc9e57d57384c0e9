/*
 * Sends an activity edit to the Moves API and, when the operation's data carries a date, marks
 * that day's summary dirty in the local database. An IOException from the upload propagates before
 * any database change. The API response is returned unchanged.
 */
package com.allalix.moves.operations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.NetworkOperation;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the activity within a move.
 */
public class ActivityEditOperation extends NetworkOperation {
    private static final String logTag = LogHelper.tagFor(ActivityEditOperation.class);

    public ActivityEditOperation(JSONObject data) {
        super(data);
    }

    @Override public JSONObject execute(Context context) throws IOException {
        MovesApi api = MovesApiProvider.getApiInstance(context);
        JSONObject result = api.uploadActivityEdit(getPostData());

        // A JSONException while reading the date is logged and skipped; the upload result is still
        // returned.
        if (data.has("date")) {
            try {
                SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                String date = data.getString("date");

                SummaryTable.markDirty(db, date);
            } catch (JSONException e) {
                LogHelper.logError(logTag, "parsing summary uri failed", e);
            }
        }

        return result;
    }
}

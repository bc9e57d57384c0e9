/*
 * Sends one place create, update or delete request with the stored post data; the placeOperation
 * string in its data chooses which. After the API call returns, it marks every cached summary
 * dirty and, if the data carries a date, starts a download sync for that day.
 */
package com.allalix.moves.operations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.AppFlags;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.service.DownloadService;
import com.allalix.moves.util.NetworkOperation;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes a place create, update or delete operation.
 */
public class PlaceOperation extends NetworkOperation {
    private final static String logTag = LogHelper.tagFor(NetworkOperation.class);
    private final static boolean debugEnabled = AppFlags.debugMode;

    public PlaceOperation(JSONObject data) {
        super(data);
    }

    @Override public JSONObject execute(Context context) throws IOException {
        JSONObject postData = getPostData();
        if (debugEnabled) { LogHelper.logDebug(logTag, "executing create/update place: " + postData); }
        try {
            MovesApi api = MovesApiProvider.getApiInstance(context);
            String operation = data.getString("placeOperation");
            JSONObject result;
            // Any other value throws IllegalArgumentException before the database is touched. A
            // missing placeOperation key instead throws JSONException, rethrown below as
            // IllegalStateException.
            if ("create".equals(operation)) {
                result = api.createPlace(postData);
            } else if ("update".equals(operation)) {
                result = api.updatePlace(postData);
            } else if ("delete".equals(operation)) {
                result = api.deletePlace(postData);
            } else {
                throw new IllegalArgumentException("could not parse operation: " + operation);
            }

            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            // All summaries are marked dirty, not one day. This runs only after a successful API
            // call, since an IOException leaves the method earlier.
            SummaryTable.markAllDirty(db);
            if (data.has("date")) {
                DownloadService.startSync(context, data.getString("date"));
            }
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException("failed to parse place operation", e);
        }
    }
}

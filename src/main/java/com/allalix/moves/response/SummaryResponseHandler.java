/*
 * Handles the summary fetch for one date and returns whether that date's summary is still dirty,
 * writing cache state to the database along the way. The base check accepts any code, so
 * parseSummaryResponse branches on the stored status: 304 checks the cached segments against the
 * last upload range, 403 marks the date as attempted or clears its dirty flag, and 200 hands the
 * body and ETag to SummaryProcessor. The setters must be called before the handler runs, because
 * the flags and range they set feed that decision.
 */
package com.allalix.moves.response;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.HttpResponse;

import com.allalix.moves.AppFlags;
import com.allalix.moves.upload.SummaryProcessor;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.DatabaseFiles;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryResponseHandler extends BaseResponseHandler<Boolean> {

    private static final String TAG = LogHelper.tagFor(SummaryResponseHandler.class);
    private static final boolean logEnabled = AppFlags.debugMode;

    private SQLiteDatabase database;
    private String date;
    private boolean isUpdate;
    /**
     * Result of the last parse; it starts from wasDirty and only the 304 and 403 branches change
     * it.
     */
    private boolean isDirty;
    private boolean wasDirty = false;
    /**
     * Upload range in epoch milliseconds. With the default -1, -1 / 1000 is 0 in integer division,
     * so any segment ending after the epoch counts as covering it.
     */
    private long lastUploadFrom = -1;
    private long lastUploadUntil = -1;

    public SummaryResponseHandler(SQLiteDatabase database, String date) {
        // -1 lets every status past the base check, though 401 still throws there.
        super(-1);  // status check is done in parseBody
        this.date = date;
        this.database = database;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public void setWasDirty(boolean wasDirty) {
        this.wasDirty = wasDirty;
    }

    public void setUploadRange(long rangeStart, long rangeEnd) {
        lastUploadFrom = rangeStart;
        lastUploadUntil = rangeEnd;
    }

    @Override
    protected Boolean parseBody(HttpEntity entity, HttpResponse response) throws IOException {
        return parseSummaryResponse(entity, response);
    }

    /**
     * Processes an HTTP summary response.
     *
     * @return whether this summary is dirty or not that controls data update
     */
    protected Boolean parseSummaryResponse(HttpEntity entity, HttpResponse response) throws IOException {
        // For 200 and any other code the incoming dirty state is returned unchanged.
        isDirty = wasDirty;

        // Not modified: decide from the cached segments whether the last upload is covered; a
        // missing cached row or an empty array counts as dirty.
        if (statusCode == 304) {
            String latestData = readStoredSummary();
            try {
                JSONArray array = latestData == null ? null : new JSONArray(latestData);
                boolean updateComplete = isSyncComplete(array);
                isDirty = (latestData == null || !updateComplete);
            } catch (JSONException e) {
                throw new IOException("Cannot parse segments json when SC_NOT_MODIFIED");
            }

            // The stored flag is cleared only when the state goes from dirty to clean, so nothing
            // is written when it did not change.
            if (wasDirty && !isDirty) {
                SummaryTable.setDirty(database, date, false);
            }

        } else if (statusCode == 403) {
            // Forbidden: the date is treated as settled; a first fetch stores an empty summary
            // stamped with the current time, and an update only clears a stored dirty flag.
            isDirty = false;

            // insert empty summary to indicate that sync has attempted
            if (!isUpdate) {
                SummaryTable.insertEmptySummary(database, date, System.currentTimeMillis());
            } else if (wasDirty) {
                // remove dirty status
                SummaryTable.setDirty(database, date, false);
            }
        } else if (statusCode == 200) {
            // get ETag
            Header eTagHeader = response.getFirstHeader("ETag");
            String eTag = eTagHeader != null ? eTagHeader.getValue() : null;
            // A JSON error while processing this body is raised as an IOException by
            // SummaryProcessor.
            String jsonData = EntityUtils.toString(entity, Charset.forName("UTF-8"));

            SummaryProcessor.processSummaryJson(database, date, jsonData, eTag);
        }

        if (logEnabled) {
            LogHelper.logDebug(TAG, "process summary response done" +
                    ", statusCode: " + statusCode +
                    ", mWasDirty: " + wasDirty +
                    ", mLastUploadFrom: " + lastUploadFrom +
                    ", mLastUploadUntil: " + lastUploadUntil +
                    ", mDate: " + date +
                    ", mIsUpdate: " + isUpdate +
                    ", mIsDirty: " + isDirty
            );
        }

        return isDirty;
    }

    // cached segments json for the date
    private String readStoredSummary() {
        Cursor cursor = SegmentTable.queryBySdate(database, date);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column 1 of the segment row holds the segments JSON text; only the first matching
            // row is read.
            return cursor.getString(1);
        } finally {
            DatabaseFiles.closeQuietly(cursor);
        }
    }

    private boolean isSyncComplete(JSONArray segments) throws JSONException {
        int segmentCount = segments == null ? 0 : segments.length();
        if (segmentCount == 0) {
            LogHelper.logWarning(TAG, "empty segments, sync not completed");
            return false;
        }

        if (lastUploadFrom == 0) {
            LogHelper.logWarning(TAG, "zero upload timestamps, from: " + lastUploadFrom + ", until: " + lastUploadUntil);
            return true;
        }

        long lastSegmentEndMillis;

        JSONObject lastSegment = segments.getJSONObject(segmentCount - 1);
        Date lastSegmentEnd = DateHelper.parseIso(lastSegment.getString("endTime"));
        lastSegmentEndMillis = lastSegmentEnd.getTime();

        // check on the second scale
        if (lastSegmentEndMillis / 1000 >= lastUploadFrom / 1000) {
            if (logEnabled) {
                LogHelper.logDebug(TAG, "sync is completed" +
                        ", lastSegment.end: " + new Date(lastSegmentEndMillis) +
                        ", collection.from: " + new Date(lastUploadFrom) +
                        ", collection.until: " + new Date(lastUploadUntil));
            }
            return true;
        }

        if (logEnabled) {
            LogHelper.logDebug(TAG, "returned data did not cover upload: " +
                    ", segment type: " + lastSegment.getString("type") +
                    ", lastSegment.end: " + new Date(lastSegmentEndMillis) +
                    ", collection.start: " + new Date(lastUploadFrom) +
                    ", collection.end: " + new Date(lastUploadUntil));
        }
        return false;
    }

}

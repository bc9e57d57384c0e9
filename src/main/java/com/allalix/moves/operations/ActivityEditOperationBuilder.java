/*
 * Collects the fields of an activity edit through chained setters. build turns them into the post
 * data plus a date entry in the inherited request JSON, producing an ActivityEditOperation that
 * reads that date after upload.
 */
package com.allalix.moves.operations;

import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.RequestBuilder;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds activity edit operations.
 */
public class ActivityEditOperationBuilder extends RequestBuilder<ActivityEditOperation> {
    private String startTime;
    private String oldActivity;
    private String newActivity;
    /**
     * Defaults to 0 when setSeconds is never called, and 0 is then sent as is.
     */
    private double seconds;
    private String date;

    public ActivityEditOperationBuilder setStartTime(Date time) {
        startTime = DateHelper.formatIso(time);
        return this;
    }

    public ActivityEditOperationBuilder setOldActivity(String oldActivity) {
        this.oldActivity = oldActivity;
        return this;
    }

    public ActivityEditOperationBuilder setNewActivity(String newActivity) {
        this.newActivity = newActivity;
        return this;
    }

    public ActivityEditOperationBuilder setSeconds(double seconds) {
        this.seconds = seconds;
        return this;
    }

    public ActivityEditOperationBuilder setDate(String date) {
        this.date = date;
        return this;
    }

    public ActivityEditOperation build() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("startTime", startTime);
            postData.put("oldActivity", oldActivity);
            postData.put("newActivity", newActivity);
            // org.json rejects NaN and infinite numbers, so setSeconds(Double.NaN) makes this put
            // throw, and build reports it as IllegalStateException.
            postData.put("seconds", seconds);
            setPostData(postData);

            // operation setup
            setOperation(2);
            // If setDate was never called, date is null and put removes the key, so the operation
            // skips marking a summary dirty.
            json.put("date", date);
            return new ActivityEditOperation(json);
        } catch (JSONException e) {
            throw new IllegalStateException("building activity correct operation failed", e);
        }
    }
}

/*
 * Holds an activity's type and total time, built either directly or from one JSON summary object.
 */
package com.allalix.moves.ui.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityModel {
    public ActivityModel(String type, int totalTime) {
        this.type = type;
        this.totalTime = totalTime;
    }

    /**
     * Throws JSONException when "activity" or "totalTime" is missing or cannot be read as the
     * needed type, so no partial model is returned.
     */
    public static ActivityModel summaryFrom(JSONObject json) throws JSONException {
        String type = json.getString("activity");
        int totalTimeSec = json.getInt("totalTime");

        return new ActivityModel(type, totalTimeSec);
    }

    public String type;
    public int totalTime;

}

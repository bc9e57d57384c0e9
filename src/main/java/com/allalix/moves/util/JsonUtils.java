/*
 * JSON helpers over org.json, plus a shared Gson instance. They cover building and pretty-printing
 * JSON text, copying objects and reading loosely typed booleans. They also edit a segments array
 * in place. Each segment there has a "type" of "move" or "place". Moves carry startTime, endTime
 * and an activities list. Places carry a "place" object with id, name and type. The editing
 * methods return whether they changed anything.
 */
package com.allalix.moves.util;

import android.text.TextUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

public class JsonUtils {

    private static final String logTag = LogHelper.tagFor(JsonUtils.class);
    private static final boolean debug = AppFlags.debugMode;

    public final static JSONObject EMPTY_OBJECT = new JSONObject();
    public final static JSONArray EMPTY_ARRAY = new JSONArray();
    public static final com.google.gson.Gson gson = new com.google.gson.Gson();

    public static String jsonField(String key, String value) {
        // Concatenates without quoting or escaping: jsonField("a", "1") gives {"a":1}, so a string
        // value must already include its quotes.
        return "{" + "\"" + key + "\":" + value + "}";
    }

    public static String prettyPrintObject(String response) {

        String toReturn = null;

        if(!TextUtils.isEmpty(response)) {

            try {

                JSONObject rawJson = new JSONObject(response);

                // Indents nested levels by two spaces; a null or empty input, or text that is not
                // a JSON object, returns null.
                toReturn = rawJson.toString(2);

            } catch (JSONException ex) {
                // if we're not dealing with valid json, just return null
            }

        }

        return toReturn;
    }

    public static String prettyPrintArray(String response) {

        String toReturn = null;

        if(!TextUtils.isEmpty(response)) {

            try {

                // Same as prettyPrintObject but expects a top-level array.
                JSONArray rawJson = new JSONArray(response);

                toReturn = rawJson.toString(2);

            } catch (JSONException ex) {
                // if we're not dealing with valid json, just return null
            }

        }

        return toReturn;
    }

    /**
     * changes one kind of activity to another, if two are needed then care must be take to
     * replace them in the correct order, so the second activity does not match the first
     * replace rule for the same time
     */
    public static boolean replaceActivity(JSONArray segments, Date signature, String input_format, String output_format) throws JSONException {

        boolean toReturn = false;

        // The activity match below is exact string equality, so activity startTime values must use
        // this same ISO formatting.
        String date_time = DateHelper.formatIso(signature);

        for(int i = 0, len = segments.length(); i < len; ++i) {

            JSONObject outer = segments.getJSONObject(i);

            String type = outer.getString("type");

            if("move".equals(type)) {

                String outer_start_time = outer.getString("startTime");
                String outer_end_time = outer.getString("endTime");

                // The first move segment whose range contains the time, as DateHelper.isBetween
                // decides, is the only one edited.
                if(DateHelper.isBetween(date_time,outer_start_time,outer_end_time)) {

                    JSONArray activities = outer.getJSONArray("activities");

                    int count = activities.length();

                    for(int j = 0; j < count; ++j) {

                        JSONObject act = activities.getJSONObject(j);

                        String act_start_time = act.getString("startTime");

                        // Only an activity starting exactly at the given time is changed; one
                        // merely spanning it is not.
                        if(act_start_time.equals(date_time)) {

                            // this is the time that we need to assert we are modifying
                            // because it might refer to the correct item
                            String old_activity = act.getString("activity");

                            if(old_activity.equals(input_format)) {
                                // this should be fine, nothing much to do
                            } else {

                                // this is not likely to be fine but let's go ahead with the request
                                LogHelper.logWarning(logTag,"expected old activity: " + input_format
                                        + " did not match actual: " + old_activity + ", still overwriting");
                            }

                            // Overwritten even when the old activity differs from input_format;
                            // the mismatch is only logged.
                            act.put("activity",output_format);

                            toReturn = true;
                            break;

                        }

                    }

                    if(toReturn == false) {

                        LogHelper.logErrorMessage(logTag,"segment matched searched time range but could not find correct activity");
                    }

                    // Stops at the first matching segment even when no activity was found, so
                    // later segments are never searched.
                    break;

                }
            }
        }

        return toReturn;
    }

    /**
     * merges a given place attributes into the existing place attributes structure
     * @return whether the last matching place got updated
     */
    public static boolean updatePlace(JSONArray segments, JSONObject existing, JSONObject update_place) throws JSONException {

        boolean toReturn = false;

        for(int i = 0, len = segments.length(); i < len; ++i) {

            JSONObject outer = segments.getJSONObject(i);

            String type = outer.getString("type");

            if("place".equals(type)) {

                JSONObject segment_place = outer.getJSONObject("place");

                // Every place segment with the same id is merged, not just the first.
                if (isSamePlace(segment_place, existing)) {

                    boolean updated = mergePlaceFields(update_place, segment_place);

                    // Overwritten per match, so only the last matching place decides the result.
                    // If the first changes and the last was already equal, false comes back.
                    toReturn = updated;

                }
            }
        }

        return toReturn;
    }

    public static boolean isSamePlace(JSONObject a, JSONObject b) throws JSONException {

        boolean toReturn = false;

        if(a != null && b != null) {

            // Both objects need an "id"; if either lacks one, or is null, they count as different.
            // Ids are compared as longs.
            if (a.has("id") && b.has("id")) {

                long a_place_id = a.getLong("id");
                long b_place_id = b.getLong("id");

                toReturn = a_place_id == b_place_id;

            }
        }

        return toReturn;
    }

    public static boolean mergePlaceFields(JSONObject update, JSONObject existing) throws JSONException {

        boolean updated = false;

        if(update.has("name")) {

            String update_name = update.getString("name");

            // A missing existing name counts as different, so the update name is always written in
            // that case.
            String old_name = existing.has("name") ? existing.getString("name") : null;

            if (!update_name.equals(old_name)) {

                existing.put("name", update_name);
                updated = true;

            }
        }

        // Only the name and type keys are copied; other fields in update are ignored.
        if(update.has("type")) {

            String update_type = update.getString("type");

            String old_type = existing.getString("type");

            if (!update_type.equals(old_type)) {

                existing.put("type", update_type);
                updated = true;

            }
        }

        return updated;
    }

    public static JSONObject copyJson(JSONObject other) {

        JSONObject toReturn = null;

        try {

            if (other != null) {

                // Deep copy made by serialising and reparsing; a null input returns null.
                toReturn = new JSONObject(other.toString());

            }

        } catch (JSONException ex) {

            throw new IllegalStateException("failed to copy json object: " + other,ex);

        }

        return toReturn;

    }

    public static boolean getFlexibleBoolean(JSONObject jsonObject, String name) throws JSONException {

        boolean toReturn = true;

        try {

            // getBoolean accepts a boolean or the strings "true"/"false" and throws otherwise,
            // which leads to the numeric fallback.
            toReturn = jsonObject.getBoolean(name);

        } catch (JSONException ex) {

            // Throws JSONException, which propagates, if the value is not numeric either; 1 gives
            // true and any other number, e.g. 0 or 2, gives false.
            int num = jsonObject.getInt(name);

            if(1 == num) {

                toReturn = true;

            } else {

                toReturn = false;
            }
        }

        return toReturn;
    }


}

/*
 * Receives a Volley response for a places request, casts it to a JSON object and hands it to the
 * map screen. The showResult flag chosen when the request was made goes with it.
 */
package com.allalix.moves.ui.phone;

import com.android.volley.Response;
import com.allalix.moves.log.LogHelper;

import org.json.JSONObject;

class FacebookPlacesResponseListener implements Response.Listener {
    final MapActivity activity;
    final boolean showResult;

    FacebookPlacesResponseListener(MapActivity activity, boolean showResult) {
        this.activity = activity;
        this.showResult = showResult;
    }

    @Override
    public void onResponse(Object rawResponse) {
        // The raw listener type delivers an Object, so a response that is not a JSONObject throws
        // ClassCastException here.
        this.parseResponse((JSONObject) rawResponse);
    }


    public void parseResponse(JSONObject response) {
        if (MapActivity.DEBUG) {
            LogHelper.logWarning(MapActivity.TAG, "onResponse (facebook): " + response.toString());
        }
        this.activity.parseFbPlaces(response, this.showResult);
    }
}

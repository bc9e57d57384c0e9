/*
 * Logs a warning with a description of the Volley error for a failed Facebook places request, then
 * tells the fragment's place adapter to stop its spinner.
 */
package com.allalix.moves.ui.map;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.VolleyDebug;

/**
 * Handles errors when loading Facebook places.
 */
class FbPlacesErrorListener implements Response.ErrorListener {
    final PlaceEditingFragment fragment;

    FbPlacesErrorListener(PlaceEditingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogHelper.logWarning(PlaceEditingFragment.logTag, "loading FB places failed: " + VolleyDebug.describeError(error));
        // Stopping the spinner on failure keeps the list from showing a load that will never
        // finish.
        fragment.placeAdapter.stopFoursquareSpinner(1500L);
    }
}

/*
 * Logs a failed places request with Volley's error details and stops the place adapter's spinner,
 * passing it 1500. No retry is made here.
 */
package com.allalix.moves.ui.phone;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.VolleyDebug;

class FoursquareErrorListener implements Response.ErrorListener {
    final MapActivity activity;

    FoursquareErrorListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogHelper.logWarning(MapActivity.TAG, "loading FB places failed: " + VolleyDebug.describeError(error));
        this.activity.mPlaceAdapter.stopFoursquareSpinner(1500);
    }
}

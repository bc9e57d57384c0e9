/*
 * Looks up app info for a pin off the main thread. Back on the main thread, it routes the JSON to
 * the activity. An error field, or one that fails to parse, becomes an error code; a null lookup
 * becomes server_error; otherwise the approve dialog opens with the pin and the info. fetchAppInfo
 * keeps the pin in a field so that handleResult, which runs later, can pass it on.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Task to fetch app info from the API given a pin */
class FetchAppInfoTask extends AsyncTask<String, Void, JSONObject> {

    final BaseAppsActivity activity;

    private final MovesApi api;
    private String pin;

    public FetchAppInfoTask(BaseAppsActivity activity, Context context) {
        this.activity = activity;
        this.api = MovesApiProvider.getApiInstance(context);
    }

    protected JSONObject fetchAppInfo(String... pins) {
        // Only the first pin is used, and an empty array would throw here.
        pin = pins[0];
        JSONObject result = null;
        try {
            result = api.getAppInfoForCode(pin);
        } catch (IOException ioe) {
            // An I/O failure leaves result null, which handleResult reports as server_error.
            LogHelper.logError(BaseAppsActivity.TAG, "getting app info by pin failed", ioe);
        }
        return result;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return fetchAppInfo(params);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        handleResult(result);
    }

    protected void handleResult(JSONObject result) {
        if (BaseAppsActivity.DEBUG) LogHelper.logDebug(BaseAppsActivity.TAG, "onPostExecute, result: " + result);

        if (result != null) {
            // null indicates network error
            if (result.has("error")) {
                try {
                    String errorCode = result.getString("error");
                    activity.deliverError(errorCode);
                } catch (JSONException je) {
                    LogHelper.logError(BaseAppsActivity.TAG, "parsing app info error response failed", je);
                    // A malformed error field falls back to the same generic code as a null
                    // result.
                    activity.deliverError("server_error");
                }
            } else {
                // there's no error, show the app info
                activity.showApproveDialog(pin, result);
            }
        } else {
            activity.deliverError("server_error");
        }
    }

}

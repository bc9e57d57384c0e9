/*
 * Loads a Connected App's public details for a client id and asks the user to approve it. The
 * network call runs off the main thread in doInBackground, and onPostExecute passes the JSON to
 * onAppInfoLoaded on the main thread. An error reply, a failed request or a reply without name or
 * company goes to the activity's deliverError. Otherwise a PermissionsDialogFragment is shown,
 * carrying the original authorize parameters for the step after approval.
 */
package com.allalix.moves.ui.phone.apps;

import android.os.AsyncTask;
import android.os.Bundle;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.ui.apps.PermissionsDialogFragment;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class FetchClientAppInfoTask extends AsyncTask<Void, Void, JSONObject> {
    final BaseAppsActivity activity;
    final String clientId;
    final String redirectUri;
    final String scope;
    final String state;

    FetchClientAppInfoTask(BaseAppsActivity activity, String clientId, String redirectUri, String scope, String state) {
        super();
        this.activity = activity;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.state = state;
    }

    /**
     * An IOException becomes a null result, which onAppInfoLoaded reports as server_error.
     */
    @Override protected JSONObject doInBackground(Void... params) {
        MovesApi api = MovesApiProvider.getApiInstance(activity);
        JSONObject result = null;

        try {
            result = api.getAppInfo(clientId);
        } catch (IOException e) {
            result = null;
        }
        return result;
    }

    @Override protected void onPostExecute(JSONObject appInfo) {
        onAppInfoLoaded(appInfo);
    }

    protected void onAppInfoLoaded(JSONObject appInfo) {
        if (appInfo != null) {
            // A reply with an error key passes the server's own error value on unchanged, so the
            // caller sees why the lookup was refused.
            if (appInfo.has("error")) {
                activity.deliverError(appInfo.optString("error"));
            } else {
                try {
                    Bundle extras = new Bundle();
                    // NOTE! we need info to redirect authorize call after approval
                    extras.putString("clientId", clientId);
                    extras.putString("redirectUri", redirectUri);

                    extras.putString("scope", scope);
                    extras.putString("state", state);

                    // getString throws JSONException when name or company is absent, so such a
                    // reply ends as server_error and no dialog is shown.
                    PermissionsDialogFragment.newInstance(appInfo.getString("name"),
                            appInfo.getString("company"), scope, extras).
                            show(activity.getSupportFragmentManager(), "tagApproveDialog");
                } catch (JSONException e) {
                    activity.deliverError("server_error");
                }
            }
        } else {
            activity.deliverError("server_error");
        }
    }
}

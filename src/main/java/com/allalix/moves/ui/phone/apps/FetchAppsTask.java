/*
 * Fetches the user's connected apps as a JSON array off the UI thread for AppsActivity.
 * IOException and IllegalStateException are swallowed and give null, which subclasses treat as a
 * load failure; other exceptions still propagate.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;

import java.io.IOException;

import org.json.JSONArray;

class FetchAppsTask extends AsyncTask<Void, Void, JSONArray> {
    final AppsActivity activity;
    private final MovesApi api;

    public FetchAppsTask(final AppsActivity activity, final Context context) {
        super();
        this.api = MovesApiProvider.getApiInstance(context);
        this.activity = activity;
    }

    @Override protected JSONArray doInBackground(Void... params) {
        JSONArray result = null;

        try {
            result = api.getConnectedApps();
        } catch (IOException | IllegalStateException e) {
            // NOTE! return null on error
        }

        return result;
    }
}

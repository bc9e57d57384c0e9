package com.allalix.moves.ui.phone.apps;

import android.os.AsyncTask;
import android.os.Bundle;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask to authorize the user to access the services of a Connected App.
 *
 * On success the redirect uri returned by the server is delivered to the activity, otherwise
 * the returned error (or "server_error") is delivered.
 */
class AuthorizeClientAppTask extends AsyncTask<Void, Void, JSONObject> {
    final BaseAppsActivity activity;
    final String clientId;
    final String redirectUri;
    final String scope;
    final String state;
    final Bundle arguments;

    AuthorizeClientAppTask(BaseAppsActivity activity, String clientId, String redirectUri, String scope,
                      String state, Bundle arguments) {
        super();
        this.activity = activity;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.state = state;
        this.arguments = arguments;
    }

    @Override protected JSONObject doInBackground(Void... params) {
        return authorizeApp(params);
    }

    @Override protected void onPostExecute(JSONObject redirectUriOrError) {
        onAuthorizeResult(redirectUriOrError);
    }

    protected JSONObject authorizeApp(Void... params) {
        MovesApi api = MovesApiProvider.getApiInstance(activity);
        JSONObject result = null;
        try {
            result = api.authorizeApp("code", clientId, redirectUri, scope, state);
        } catch (JSONException e) {
            EventSender.send(Event.errorWithCause("other",
                    "parsing/formatting authorizeApp failed", e));
            result = null;
        } catch (IOException e) {
            // NOTE! ignore, result already null
        }
        return result;
    }

    protected void onAuthorizeResult(JSONObject result) {
        if (result != null) {
            try {
                if (!result.has("error")) {
                    String uri = result.getString("redirect_uri");
                    activity.deliverSuccess(uri, arguments);
                    return;
                } else {
                    String err = result.getString("error");
                    // redirect w/ error
                    activity.deliverError(err);
                    return;
                }
            } catch (JSONException e) {
                // NOTE! treat exceptions as server_error (handled below)
                EventSender.send(Event.errorWithCause("apps",
                        "parsing authorizeApp failed", e));
            }
        }

        // NOTE! err = server error
        activity.deliverError("server_error");
    }
}

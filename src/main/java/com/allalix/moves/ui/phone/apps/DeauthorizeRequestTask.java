/*
 * Revokes a connected app's access in the background. The first URI argument supplies the
 * client_id and token query parameters for MovesApi.deauthorizeApp, and the server's reply string
 * is the task result. Network and JSON failures both yield null, and only JSON failures are
 * reported as a service error event.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.io.IOException;

import org.json.JSONException;

class DeauthorizeRequestTask extends AsyncTask<Uri, Void, String> {
    final AppInfoActivity infoActivity;
    private final MovesApi api;

    public DeauthorizeRequestTask(AppInfoActivity infoActivity, Context context) {
        super();
        this.infoActivity = infoActivity;
        this.api = MovesApiProvider.getApiInstance(context);
    }

    @Override protected String doInBackground(Uri... params) {
        // NOTE! result is the server response, or null on error
        String result = null;
        // Only params[0] is read, so execute must be given at least one URI.
        Uri uri = params[0];

        String clientId = uri.getQueryParameter("client_id");
        String accessToken = uri.getQueryParameter("token");

        try {
            result = api.deauthorizeApp(clientId, accessToken);
        } catch (JSONException e) {
            EventSender.send(Event.serviceError("deauthorizing app failed", e));
        } catch (IOException e) {
            // ignore, null result
        }

        return result;
    }
}

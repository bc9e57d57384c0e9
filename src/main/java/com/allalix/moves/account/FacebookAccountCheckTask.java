package com.allalix.moves.account;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An async task for checking if a user's Facebook account has already been linked to an existing
 * Moves account.
 */
public abstract class FacebookAccountCheckTask extends AsyncTask<Void, Void, JSONObject> {

    private final AccessToken accessToken;

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Runs off the main thread. A null result means the request or the parsing failed.
        return checkAccountExists(params);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // AsyncTask calls this on the main thread, so the callbacks below can touch the UI.
        handleExistsResponse(result);
    }

    public FacebookAccountCheckTask(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    protected final JSONObject checkAccountExists(Void... params) {
        Context context = MovesApplication.getContext();
        try {
            return MovesApiProvider.getApiInstance(context).facebookAccountExists(accessToken.getUserId(),
                    accessToken.getToken());
        } catch (JSONException e) {
            EventSender.send(Event.errorWithCause("other",
                    "error parsing exists FB json", e));
        } catch (IOException e) {
            EventSender.send(Event.errorWithCause("other",
                    "i/o error checking FB account", e));
        }
        // Both error kinds are reported as events and become null, which handleExistsResponse
        // turns into onCheckFailed().
        return null;
    }

    protected final void handleExistsResponse(JSONObject result) {
        if (result == null) {
            onCheckFailed();
        } else if ("OK".equals(result.optString("status")) && result.has("exists")) {
            if (result.optBoolean("exists")) {
                onAccountExists();
            } else {
                onAccountNotExists();
            }
        } else {
            onCheckFailed();
        }
    }

    /**
     * Called when the user's Facebook account has been linked to an existing Moves account.
     */
    protected abstract void onAccountExists();

    /**
     * Called when the user's Facebook account has not been linked to an existing Moves account.
     */
    protected abstract void onAccountNotExists();

    /**
     * Called when the Facebook account could not be checked.
     */
    protected abstract void onCheckFailed();
}

/*
 * Sends a pin to the API on a background thread to authorize it. The task returns true when the
 * call completes and false when it throws. Each failure is sent as an error event with its own
 * category: network for I/O faults, and other for API or JSON faults.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.error.ApiException;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.io.IOException;

import org.json.JSONException;

/**
 * Task to authorize an app in the background
 */
class AuthorizeAppTask extends AsyncTask<Void, Void, Boolean> {

    final BaseAppsActivity activity;

    private final MovesApi api;
    private final String pin;

    public AuthorizeAppTask(BaseAppsActivity activity, Context context, String pin) {
        this.activity = activity;
        this.api = MovesApiProvider.getApiInstance(context);
        this.pin = pin;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            api.authorizeAppWithCode(pin);
            return true;
        } catch (ApiException ae) {
            EventSender.send(
                    Event.errorWithCause("other", "authorizeApp failed", ae));
        } catch (JSONException je) {
            EventSender.send(
                    Event.errorWithCause("other", "parsing/formatting authorizeApp failed", je));
        } catch (IOException ioe) {
            EventSender.send(
                    Event.errorWithCause("network", "I/O error while authorizeApp", ioe));
        }

        // Reached only after one of the three caught exceptions, each already reported; any other
        // exception propagates.
        return false;
    }
}

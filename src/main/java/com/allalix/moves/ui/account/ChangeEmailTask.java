/*
 * Sends an email change request off the main thread. onPreExecute disables the form and shows
 * progress. doInBackground calls the API and, on success, records the new email locally.
 * onPostExecute re-enables the form and then passes the result to the fragment's
 * handleChangeResponse. Every caught exception leaves the result null.
 */
package com.allalix.moves.ui.account;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.error.UnauthorizedException;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.io.IOException;

import org.json.JSONException;

class ChangeEmailTask extends AsyncTask<Void, Void, AuthResult> {
    final ChangeEmailFragment fragment;

    private final MovesApi api;
    private final String email;
    private final String password;

    public ChangeEmailTask(ChangeEmailFragment fragment, Context context, String email,
            String password) {
        this.fragment = fragment;
        // The API instance is fetched in the constructor, on the thread that creates the task,
        // rather than in the background.
        this.api = MovesApiProvider.getApiInstance(context);
        this.email = email;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        fragment.emailField.setEnabled(false);
        fragment.passwordField.setEnabled(false);
        fragment.setButtonsEnabled(false);
        fragment.showProgress();
    }

    @Override
    protected AuthResult doInBackground(final Void... params) {
        AuthResult result = null;
        try {
            result = api.changeEmail(email, password);
            if (result.success) {
                // This runs on the background thread, before onPostExecute hands the result to the
                // fragment.
                fragment.accountManager.registerEmail(email);
            }
        } catch (final JSONException e) {
            EventSender.send(Event.errorWithCause("other", "error parsing change email response", e));
        } catch(final UnauthorizedException e) {
            // The account is signed out here; because result stays null, the fragment then reports
            // this case as a network error.
            fragment.accountManager.signOut();
        } catch(final IOException e) {
            EventSender.send(Event.errorWithCause("other", "i/o error while changing email", e));
        }
        return result;
    }

    @Override
    protected void onPostExecute(final AuthResult result) {
        applyResult(result);
    }

    /**
     * The form is re-enabled before the response is dispatched, so any field error
     * handleChangeResponse shows lands on an editable field.
     */
    protected void applyResult(final AuthResult result) {
        fragment.emailField.setEnabled(true);
        fragment.passwordField.setEnabled(true);
        fragment.setButtonsEnabled(true);
        fragment.hideProgress();

        fragment.handleChangeResponse(result);
    }
}

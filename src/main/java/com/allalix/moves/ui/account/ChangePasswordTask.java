/*
 * Runs the password change off the main thread. onPreExecute disables the buttons, the three
 * password fields and the forgot-password link, then shows progress. doInBackground calls the API
 * with the current and new password. applyResult restores the same controls and then hands the
 * result to handleChangeResponse. JSON, I/O and authorization failures are caught and leave the
 * result null: the first two are sent as error events, and the last signs the account out.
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

class ChangePasswordTask extends AsyncTask<Void, Void, AuthResult> {
    final ChangePasswordFragment fragment;

    private final MovesApi api;
    private final String currentPassword;
    private final String newPassword;

    public ChangePasswordTask(ChangePasswordFragment fragment, Context context,
            String currentPassword, String newPassword) {
        this.fragment = fragment;
        // The API instance is fetched in the constructor, on the thread that creates the task.
        this.api = MovesApiProvider.getApiInstance(context);
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected void onPreExecute() {
        fragment.setButtonsEnabled(false);
        fragment.passwordField.setEnabled(false);
        fragment.newPasswordField.setEnabled(false);
        fragment.newPasswordAgainField.setEnabled(false);
        fragment.forgotPassword.setEnabled(false);
        fragment.showProgress();
    }

    @Override
    protected AuthResult doInBackground(final Void... params) {
        AuthResult result = null;
        try {
            result = api.changePassword(currentPassword, newPassword);
        } catch (final JSONException e) {
            EventSender.send(Event.errorWithCause("other", "error parsing change password response", e));
        } catch(final UnauthorizedException e) {
            // Sign-out happens on the background thread; the fragment then reports the resulting
            // null as a network error.
            fragment.accountManager.signOut();
        } catch(final IOException e) {
            EventSender.send(Event.errorWithCause("other", "i/o error while changing password", e));
        }
        return result;
    }

    @Override
    protected void onPostExecute(final AuthResult result) {
        applyResult(result);
    }

    /**
     * Re-enables exactly the controls that onPreExecute disabled, so the two lists must be changed
     * together.
     */
    protected void applyResult(final AuthResult result) {
        fragment.setButtonsEnabled(true);
        fragment.passwordField.setEnabled(true);
        fragment.newPasswordField.setEnabled(true);
        fragment.newPasswordAgainField.setEnabled(true);
        fragment.forgotPassword.setEnabled(true);
        fragment.hideProgress();

        fragment.handleChangeResponse(result);
    }
}

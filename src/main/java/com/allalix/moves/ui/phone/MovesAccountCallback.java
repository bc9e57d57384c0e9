/*
 * Finishes account creation on the Facebook account screen by reacting to the server's answer.
 * Success returns RESULT_OK and closes the screen. An already registered Facebook id shows an
 * error, and any other failure shows a long network toast. Each outcome records a timing step
 * under the screen's session name, and both error paths stop the progress indicator.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.account.AccountCreationTask;
import com.allalix.moves.account.CredentialsRequest;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.TimingTracker;

class MovesAccountCallback extends AccountCreationTask {

    // move account creation
    final CreateFbAccountActivity activity;

    MovesAccountCallback(CreateFbAccountActivity activity, CredentialsRequest credentials) {
        super(credentials);
        this.activity = activity;
    }

    @Override
    protected void onSuccess(AuthResult result) {
        TimingTracker.recordStep(activity.sessionName, "impression", "movesAccountSuccess");
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    protected void onFbidExists() {
        TimingTracker.recordStep(activity.sessionName, "impression", "fbidExists");
        activity.hideProgress();
        activity.showError(activity.getString(R.string.m_account_fb_fbid_already_exist_dialog_message));
    }

    @Override
    protected void onFailure() {
        TimingTracker.recordStep(activity.sessionName, "impression", "movesAccountServerError");
        Toast.makeText(activity, R.string.m_account_error_network, Toast.LENGTH_LONG).show();
        activity.hideProgress();
    }
}

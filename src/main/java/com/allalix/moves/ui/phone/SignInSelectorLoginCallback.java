/*
 * Handles the reply to a sign-in request made from the selector screen, keeping the token and
 * email so a conflict can be resolved by retrying. Each outcome records an impression step under
 * the selector's session name. Success starts a history sync and finishes with RESULT_OK. A
 * conflict shows the confirm-or-cancel dialog, and errors show a message and restore the options.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;

import com.facebook.AccessToken;
import com.allalix.moves.account.SignInRequest;
import com.allalix.moves.account.SignInTask;
import com.allalix.moves.log.TimingTracker;

import org.json.JSONObject;

class SignInSelectorLoginCallback extends SignInTask {
    final SignInSelectorActivity activity;
    final AccessToken accessToken;
    final String email;

    SignInSelectorLoginCallback(SignInSelectorActivity activity, Context context, SignInRequest request,
                                       AccessToken accessToken, String email) {
        super(context, request);
        this.activity = activity;
        this.accessToken = accessToken;
        this.email = email;
    }
    @Override
    protected void onSuccess(JSONObject response) {
        TimingTracker.recordStep(activity.sessionName, "impression", "loginSuccess");
        SignInDialogs.startSyncAndFinish(activity);
    }

    @Override
    protected void onConflict(JSONObject response) {
        TimingTracker.recordStep(activity.sessionName, "impression", "loginConflict");
        // Both dialog listeners read this callback's activity, token and email, so this object
        // stays referenced while the dialog is open.
        SignInDialogs.showSignInConflictDialog(
                activity, response, new LoginConflictConfirmListener(this), new LoginConflictCancelListener(this));
    }

    @Override
    protected void onFailure(JSONObject response) {
        TimingTracker.recordStep(activity.sessionName, "impression", "loginError");
        SignInDialogs.showSignInErrorDialog(activity, response);
        activity.showOptions();
    }

    @Override
    protected void onNetworkError() {
        TimingTracker.recordStep(activity.sessionName, "impression", "loginServerError");
        SignInDialogs.showNetworkError(activity);
        activity.showOptions();
    }
}

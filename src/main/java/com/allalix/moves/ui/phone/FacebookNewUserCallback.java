/*
 * Handles the reply to the sign-in request sent from the new-user Facebook screen. Each outcome
 * records a step under the fixed session name "newUser". Success opens the tutorial screen for a
 * result. Failures and network errors show a message and cancel the sign-in on that screen.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.content.Intent;

import com.allalix.moves.account.SignInRequest;
import com.allalix.moves.account.SignInTask;
import com.allalix.moves.log.TimingTracker;

import org.json.JSONObject;

class FacebookNewUserCallback extends SignInTask {
    final SignInFbAccountActivity activity;

    FacebookNewUserCallback(SignInFbAccountActivity activity, Context context, SignInRequest request) {
        super(context, request);
        this.activity = activity;
    }

    @Override
    protected void onSuccess(JSONObject response) {
        TimingTracker.recordStep("newUser", "impression", "fbLoginSuccess");
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, null, activity, MiniTutorialActivity.class), 1);
    }

    @Override
    protected void onConflict(JSONObject response) {
        TimingTracker.recordStep("newUser", "impression", "fbLoginConflict");
        // A conflict is handled as a network error, so both the conflict step and the server-error
        // step are recorded before the sign-in is cancelled.
        onNetworkError();
    }

    @Override
    protected void onFailure(JSONObject response) {
        TimingTracker.recordStep("newUser", "impression", "fbLoginError");
        SignInDialogs.showSignInErrorDialog(activity, response);
        activity.cancelSignIn();
    }

    @Override
    protected void onNetworkError() {
        TimingTracker.recordStep("newUser", "impression", "fbLoginServerError");
        SignInDialogs.showNetworkError(activity);
        activity.cancelSignIn();
    }
}

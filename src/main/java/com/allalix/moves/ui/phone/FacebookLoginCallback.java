/*
 * Handles the outcome of the Facebook login started from the account screen. Success moves on to
 * fetching the user's profile, while cancel and error stop the progress indicator. Every outcome
 * is recorded under the screen's session name.
 */
package com.allalix.moves.ui.phone;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.allalix.moves.log.TimingTracker;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final CreateFbAccountActivity activity;

    FacebookLoginCallback(CreateFbAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult result) {
        // Progress is not hidden here, because the profile request that continues the flow is
        // still running.
        this.activity.requestUserInfo();
        TimingTracker.recordStep(this.activity.sessionName, "impression", "fbLoggedIn");
    }

    @Override
    public void onCancel() {
        this.activity.hideProgress();
        TimingTracker.recordStep(this.activity.sessionName, "impression", "cancel");
    }

    @Override
    public void onError(FacebookException error) {
        // On error the message is shown before progress is hidden.
        this.activity.showError(error.getMessage());
        this.activity.hideProgress();
        TimingTracker.recordStep(this.activity.sessionName, "impression", "error");
    }
}

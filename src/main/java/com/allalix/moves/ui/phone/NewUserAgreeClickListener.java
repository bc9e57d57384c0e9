/*
 * Agree button on the new-user Facebook screen: it records the click and, when the fetched name is
 * present, creates the account with the current Facebook token and then shows progress.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.view.View;

import com.facebook.AccessToken;
import com.allalix.moves.log.TimingTracker;

class NewUserAgreeClickListener implements View.OnClickListener {
    final SignInFbAccountActivity activity;

    NewUserAgreeClickListener(SignInFbAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep("newUser", "click", "agree");
        // With no name fetched, the screen shows a network error and closes as cancelled instead.
        if (activity.fbUsername == null) {
            SignInDialogs.showNetworkError(activity);
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return;
        }

        activity.createAccount(AccessToken.getCurrentAccessToken(), activity.fbUsername, false);
        activity.showProgress();
    }
}

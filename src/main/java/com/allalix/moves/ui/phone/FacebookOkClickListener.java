/*
 * Handles the OK button on the Facebook account screen. It shows progress, then either starts a
 * Facebook login or, when a username is already known, creates the account straight away.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.allalix.moves.log.TimingTracker;

import java.util.ArrayList;

final class FacebookOkClickListener implements View.OnClickListener {
    final CreateFbAccountActivity activity;
    final LoginManager loginManager;

    FacebookOkClickListener(CreateFbAccountActivity activity, LoginManager loginManager) {
        this.activity = activity;
        this.loginManager = loginManager;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep(this.activity.sessionName, "click", "ok");
        this.activity.showProgress();
        // With no username, the login asks for no extra read permissions, and its callback
        // continues to the profile request.
        if (this.activity.fbUsername == null) {
            this.loginManager.logInWithReadPermissions(this.activity, new ArrayList<String>());
        }
        else {
            // The token is read from the SDK's current session when the button is clicked, not
            // stored on the screen.
            this.activity.createAccount(AccessToken.getCurrentAccessToken(), this.activity.fbUsername);
        }
    }
}

/*
 * Starts a Facebook login from the selector's button, after recording a click step and showing
 * progress.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

import com.allalix.moves.log.TimingTracker;

import java.util.ArrayList;

class FacebookLoginClickListener implements View.OnClickListener {
    final SignInSelectorActivity activity;
    final com.facebook.login.LoginManager loginManager;

    FacebookLoginClickListener(SignInSelectorActivity activity, com.facebook.login.LoginManager loginManager) {
        this.activity = activity;
        this.loginManager = loginManager;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep(activity.sessionName, "click", "fbLogin");
        activity.showProgress();
        // The empty list names no read permissions for this login.
        loginManager.logInWithReadPermissions(activity, new ArrayList<String>());
    }
}

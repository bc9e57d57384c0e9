/*
 * Sign-in button on the start screen: it records a click and opens the sign-in selector with the
 * mini-tutorial create action and session "newUser", using request code 1.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

import com.allalix.moves.log.TimingTracker;

class StartSignInClickListener implements View.OnClickListener {
    final StartActivity activity;

    StartSignInClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep("newUser", "click", "signin");
        activity.startActivityForResult(SignInSelectorActivity.createIntent(
                "ACTION_FB_CREATE_WITH_MINI_TUTORIAL", "newUser"), 1);
    }
}

/*
 * Handles the email sign-in button. It records a click step under the selector's session name,
 * then opens the email sign-in screen for a result with request code 1.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.view.View;

import com.allalix.moves.log.TimingTracker;

class EmailLoginClickListener implements View.OnClickListener {
    final SignInSelectorActivity activity;

    EmailLoginClickListener(SignInSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep(activity.sessionName, "click", "emailLogin");
        activity.startActivityForResult(new Intent(activity, SignInActivity.class), 1);
    }
}

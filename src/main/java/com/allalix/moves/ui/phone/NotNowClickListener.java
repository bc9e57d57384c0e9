/*
 * Lets the user skip Facebook sign-up. It records the click, returns RESULT_CANCELED to the caller
 * and closes the screen, with no account request made.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.view.View;

import com.allalix.moves.log.TimingTracker;

class NotNowClickListener implements View.OnClickListener {
    final CreateFbAccountActivity activity;

    NotNowClickListener(CreateFbAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep(this.activity.sessionName, "click", "notNow");
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
    }
}

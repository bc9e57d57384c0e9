/*
 * Cancel button on the new-user Facebook screen: it records the click under "newUser" and closes
 * the screen with RESULT_CANCELED, so its caller receives a cancelled result.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.view.View;

import com.allalix.moves.log.TimingTracker;

class NewUserCancelClickListener implements View.OnClickListener {
    final SignInFbAccountActivity activity;

    NewUserCancelClickListener(SignInFbAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep("newUser", "click", "cancel");
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}

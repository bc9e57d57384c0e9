/*
 * Getting-started button on the start screen: it records a click under "newUser" and opens the
 * tutorial screen for a result with request code 2.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.view.View;

import com.allalix.moves.log.TimingTracker;

class StartGettingStartedClickListener implements View.OnClickListener {
    final StartActivity activity;

    StartGettingStartedClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep("newUser", "click", "getting_started");
        activity.startActivityForResult(new Intent(activity, MiniTutorialActivity.class), 2);
    }
}

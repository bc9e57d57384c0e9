/*
 * A dialog button handler that records a "positive" click step for appRating. It then opens
 * FeedbackActivity, built from the stored context and the value which, through the controller
 * fragment.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.content.DialogInterface;

import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.phone.FeedbackActivity;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class AppRatingPositiveListener implements DialogInterface.OnClickListener {
    final AppRatingPrompt owner;
    final PromptControllerFragment controller;
    final Context context;
    final int which;

    AppRatingPositiveListener(
            AppRatingPrompt owner, PromptControllerFragment controller, Context context, int which) {
        this.owner = owner;
        this.controller = controller;
        this.context = context;
        this.which = which;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        TimingTracker.recordStep("appRating", "click", "positive");
        // Request code 1 comes back to the controller fragment with the activity result; the Wi-Fi
        // scan request in this package uses 5.
        controller.startActivityForResult(FeedbackActivity.createIntent(context, which), 1);
    }
}

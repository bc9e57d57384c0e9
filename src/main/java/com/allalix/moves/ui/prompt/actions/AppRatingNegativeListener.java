/*
 * A dialog button handler that records a "negative" click step for appRating. It then posts
 * feedback through the owner, using the value which, fixed when the listener was built, and a null
 * last argument.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.content.DialogInterface;

import com.allalix.moves.log.TimingTracker;

class AppRatingNegativeListener implements DialogInterface.OnClickListener {
    final AppRatingPrompt owner;
    final Context context;
    final int which;

    AppRatingNegativeListener(AppRatingPrompt owner, Context context, int which) {
        this.owner = owner;
        this.context = context;
        this.which = which;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        TimingTracker.recordStep("appRating", "click", "negative");

        AppRatingPrompt.callPostFeedback(owner, context, which, null);
    }
}

/*
 * A dialog button handler whose only effect is to record a "negative" click step for appRating,
 * whichever dialog or button triggered it.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.DialogInterface;

import com.allalix.moves.log.TimingTracker;

class AppRatingDismissListener implements DialogInterface.OnClickListener {
    final AppRatingPrompt owner;

    AppRatingDismissListener(AppRatingPrompt owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        TimingTracker.recordStep("appRating", "click", "negative");
    }
}

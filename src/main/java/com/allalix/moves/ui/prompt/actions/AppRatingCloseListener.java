/*
 * Closes the app rating prompt without a rating. It hands the four buttons to
 * AppRatingPrompt.callDisableButtons, marks the campaign promptID as seen in the owner's user
 * settings and saves that asynchronously. It then records a "close" click step for appRating and
 * dismisses the prompt through the controller.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.ImageButton;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class AppRatingCloseListener implements View.OnClickListener {
    final AppRatingPrompt owner;
    final ImageButton b1, b2, b3, b4;
    final String promptID;
    final PromptControllerFragment controller;
    final Alert prompt;

    AppRatingCloseListener(
            AppRatingPrompt owner, ImageButton b1, ImageButton b2, ImageButton b3, ImageButton b4,
            String promptID, PromptControllerFragment controller, Alert prompt) {
        this.owner = owner;
        this.b1 = b1;
        this.b2 = b2;
        this.b3 = b3;
        this.b4 = b4;

        this.promptID = promptID;
        this.controller = controller;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View v) {
        AppRatingPrompt.callDisableButtons(owner, b1, b2, b3, b4);
        // No rating is submitted on this path, so the seen mark on promptID is its only stored
        // effect.
        owner.userSettings.markCampaignSeen(promptID).saveAsync();
        TimingTracker.recordStep("appRating", "click", "close");
        controller.dismissPrompt(prompt);
    }
}

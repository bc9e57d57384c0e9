/*
 * Handles the meh choice of the app rating prompt, in the same order as the angry listener. The
 * four buttons go to AppRatingPrompt.callDisableButtons, the rating "meh" is submitted under
 * promptID, and the owner's feedback dialog opens with the value 1.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.ImageButton;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class AppRatingMehListener implements View.OnClickListener {
    final AppRatingPrompt owner;
    final ImageButton b1, b2, b3, b4;
    final PromptControllerFragment controller;
    final Alert prompt;
    final String promptID;

    AppRatingMehListener(
            AppRatingPrompt owner, ImageButton b1, ImageButton b2, ImageButton b3, ImageButton b4,
            PromptControllerFragment controller, Alert prompt, String promptID) {
        this.owner = owner;
        this.b1 = b1;
        this.b2 = b2;
        this.b3 = b3;
        this.b4 = b4;
        this.controller = controller;
        this.prompt = prompt;
        this.promptID = promptID;
    }

    @Override
    public void onClick(View v) {
        AppRatingPrompt.callDisableButtons(owner, b1, b2, b3, b4);
        AppRatingPrompt.callSubmitRating(owner, controller, prompt, promptID, "meh");
        // The value 1 is what separates this path from the angry one, which passes 0.
        owner.showFeedbackDialog(controller, 1);
    }
}

/*
 * Handles the happy choice of the app rating prompt. It hands the four buttons to
 * AppRatingPrompt.callDisableButtons, submits the rating "happy" under promptID, posts feedback
 * and then shows the rating dialog. Unlike the angry and meh listeners, it does not open the
 * feedback dialog.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.ImageButton;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class AppRatingHappyListener implements View.OnClickListener {
    final AppRatingPrompt owner;
    final ImageButton b1, b2, b3, b4;
    final PromptControllerFragment controller;
    final Alert prompt;
    final String promptID;

    AppRatingHappyListener(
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
        AppRatingPrompt.callSubmitRating(owner, controller, prompt, promptID, "happy");
        // The value 2 continues the series in which the sibling listeners pass 0 for angry and 1
        // for meh to showFeedbackDialog; the last argument is null.
        AppRatingPrompt.callPostFeedback(owner, controller.getContext(), 2, null);
        AppRatingPrompt.callShowRatingDialog(owner, controller);
    }
}

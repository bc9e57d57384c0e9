/*
 * Not-now handler for the use-of-time nux prompt. It records a "notNow" click in the useOfTimeNux
 * timing session, marks the nux as shown in the UseOfTimeManager singleton, and dismisses the
 * prompt. It changes no other use-of-time setting.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;

import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class UseOfTimeNuxNotNowListener implements View.OnClickListener {
    final UseOfTimeNuxPrompt owner;
    final PromptControllerFragment controller;
    final Alert prompt;

    UseOfTimeNuxNotNowListener(UseOfTimeNuxPrompt owner, PromptControllerFragment controller, Alert prompt) {
        this.owner = owner;
        this.controller = controller;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep("useOfTimeNux", "click", "notNow");
        UseOfTimeManager.getInstance().markNuxShown();
        controller.dismissPrompt(prompt);
    }
}

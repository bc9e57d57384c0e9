/*
 * Turn-on handler for the use-of-time nux prompt. It records a "turnOn" click, marks the nux as
 * shown and posts a UseOfTimeEnableRunnable to the application handler. It then replaces the nux
 * prompt with the use-of-time tutorial alert.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class UseOfTimeTurnOnListener implements View.OnClickListener {
    final UseOfTimeNuxPrompt owner;
    final PromptControllerFragment controller;
    final Alert prompt;

    UseOfTimeTurnOnListener(UseOfTimeNuxPrompt owner, PromptControllerFragment controller, Alert prompt) {
        this.owner = owner;
        this.controller = controller;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View v) {
        TimingTracker.recordStep("useOfTimeNux", "click", "turnOn");
        UseOfTimeManager manager = UseOfTimeManager.getInstance();
        manager.markNuxShown();
        // Posting makes the analysis and flag changes run later on the handler's thread, not
        // inside this click.
        MovesApplication.getHandler().post(
                new UseOfTimeEnableRunnable(this, manager));
        controller.dismissPrompt(prompt);
        controller.addPrompt(AlertFactory.useOfTimeTutorialAlert());
    }
}
